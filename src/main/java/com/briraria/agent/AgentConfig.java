/*
 * Keeps a license key between runs by encrypting it with AES-256-GCM under a random key held in a
 * separate file, and writes the last group beside it as JSON. save gets or creates the key,
 * encrypts with a fresh nonce and overwrites the JSON file. load only reads the JSON fields back,
 * and decryptLicense later reads the same key file to reverse the encryption. Both files share one
 * directory, so if the key file is replaced, ciphertext saved earlier can no longer be decrypted
 * and decryptLicense returns null.
 */
package com.briraria.agent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Persists the encrypted license key so the node only prompts for it once.
 *
 * Storage layout under ~/.mealissa/:
 *   .agent_key   — 32-byte random AES-256 key (generated on first run)
 *   agent.json   — { "license_enc": "<b64>", "license_iv": "<b64>", "last_group": "<uuid>" }
 *                   license_enc = AES-256-GCM ciphertext (includes appended 16-byte tag)
 *                   license_iv  = 12-byte GCM nonce
 */
public final class AgentConfig {

    private static final Path CONFIG_DIR   = Paths.get(System.getProperty("user.home"), ".mealissa");
    private static final Path KEY_FILE     = CONFIG_DIR.resolve(".agent_key");
    private static final Path CONFIG_FILE  = CONFIG_DIR.resolve("agent.json");

    private static final String AES_GCM  = "AES/GCM/NoPadding";
    /**
     * GCM nonce length; save draws a new random nonce of this size on every call and stores it
     * next to the ciphertext, because decryption needs the same value.
     */
    private static final int    GCM_IV_LEN   = 12;  // bytes
    /**
     * Authentication tag size; doFinal appends the tag to the ciphertext on encrypt and checks it
     * on decrypt, so any change to the stored bytes makes decryption throw.
     */
    private static final int    GCM_TAG_LEN  = 128; // bits

    /**
     * Each of these is null when the matching JSON key is absent or the file could not be read.
     */
    public final String licenseEnc;   // base64 ciphertext (with appended GCM tag)
    public final String licenseIv;    // base64 nonce
    public final String lastGroup;

    private AgentConfig(String licenseEnc, String licenseIv, String lastGroup) {
        this.licenseEnc = licenseEnc;
        this.licenseIv  = licenseIv;
        this.lastGroup  = lastGroup;
    }

    // -------------------------------------------------------------------------
    // Load / Save
    // -------------------------------------------------------------------------

    public static AgentConfig load() {
        // Any failure, such as an unreadable file, invalid JSON, a non-object root or a non-string
        // field, yields an all-null config instead of an exception, so callers need only null
        // checks.
        try {
            if (!Files.exists(CONFIG_FILE)) return empty();
            String json = new String(Files.readAllBytes(CONFIG_FILE));
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // Missing keys become null one by one, so a file holding only last_group still
            // supplies a group.
            String enc = obj.has("license_enc") ? obj.get("license_enc").getAsString() : null;
            String iv  = obj.has("license_iv")  ? obj.get("license_iv").getAsString()  : null;
            String grp = obj.has("last_group")   ? obj.get("last_group").getAsString()  : null;
            return new AgentConfig(enc, iv, grp);
        } catch (Exception e) {
            return empty();
        }
    }

    /** Decrypts and returns the stored license key, or null if not stored / decryption fails. */
    public String decryptLicense() {
        // Both the ciphertext and the nonce are needed; if either is missing there is nothing to
        // decrypt.
        if (licenseEnc == null || licenseIv == null) return null;
        try {
            // This may create a new key if the key file is gone or is not 32 bytes; the stored
            // ciphertext then fails tag verification and the catch returns null.
            SecretKey key = loadOrCreateKey();
            if (key == null) return null;
            byte[] iv         = Base64.getDecoder().decode(licenseIv);
            byte[] ciphertext = Base64.getDecoder().decode(licenseEnc);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LEN, iv));
            // Bytes are decoded with the platform default charset, the same one getBytes() uses in
            // save.
            return new String(cipher.doFinal(ciphertext));
        } catch (Exception e) {
            return null;
        }
    }

    /** Encrypts licenseKey and persists it along with the chosen group. */
    public static void save(String licenseKey, String group) {
        try {
            // The directory must exist before the JSON file is written; loadOrCreateKey creates it
            // only on its key-generation path.
            Files.createDirectories(CONFIG_DIR);
            SecretKey key = loadOrCreateKey();
            if (key == null) return;

            // A fresh random nonce is drawn on every save and never taken from the previous file,
            // because reusing a nonce under the same GCM key breaks its security.
            byte[] iv = new byte[GCM_IV_LEN];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LEN, iv));
            byte[] ciphertext = cipher.doFinal(licenseKey.getBytes());

            JsonObject obj = new JsonObject();
            obj.addProperty("license_enc", Base64.getEncoder().encodeToString(ciphertext));
            obj.addProperty("license_iv",  Base64.getEncoder().encodeToString(iv));
            // A null group leaves out last_group, and since the whole file is rewritten, any group
            // saved earlier is dropped.
            if (group != null) obj.addProperty("last_group", group);

            Files.write(CONFIG_FILE, new Gson().toJson(obj).getBytes());
        } catch (Exception e) {
            // non-fatal — warn but don't abort
            System.out.println("  [warn] Could not save agent config: " + e.getMessage());
        }
    }

    private static AgentConfig empty() {
        return new AgentConfig(null, null, null);
    }

    // -------------------------------------------------------------------------
    // Key management
    // -------------------------------------------------------------------------

    private static SecretKey loadOrCreateKey() throws IOException {
        // An existing key is reused only if it is exactly 32 bytes (AES-256); any other length
        // falls through, and the file is overwritten with a new key.
        if (Files.exists(KEY_FILE)) {
            byte[] raw = Files.readAllBytes(KEY_FILE);
            if (raw.length == 32) return new SecretKeySpec(raw, "AES");
        }
        // Generate a new key and persist it
        Files.createDirectories(CONFIG_DIR);
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        Files.write(KEY_FILE, raw);
        return new SecretKeySpec(raw, "AES");
    }
}
