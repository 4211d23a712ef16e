/*
 * Starts an agent node from the command line. It parses flags, fills in the remaining settings
 * from saved state and console prompts, and asks a model server on localhost for its models and
 * parameter counts. It then saves the license and group, opens one relay client per endpoint and
 * reads console commands. All settings go into one NodeConfig shared by every CloudClient, and
 * broadcast sends list and connect requests only through clients whose sockets are open. One
 * Scanner serves both the prompts and the command loop, so every prompt is read before the loop
 * starts.
 */
package com.briraria.agent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Entry point for the Mealissa Distributed LLM Local Agent.
 *
 * Options:
 *   --url  <wss://...>        Cloud relay endpoint (default: wss://relay.example/cloud/ws/node)
 *   --group <name>            Group this node belongs to (prompted if omitted)
 *   --port <port>             Local LLM port (default: 11434, Ollama default)
 *   --model <name>            Model name (chosen from local Ollama models or prompted if omitted)
 *   --license <key>          License key (decrypted from ~/.mealissa/agent.json if omitted)
 *   --default                 Mark this node as the default server for its group
 */
public class Main {

    private static final String DEFAULT_WS_URL = "wss://relay.example/cloud/ws/node";
    /**
     * Local model server port, used both for the /api/tags and /api/show queries and as the
     * advertised local_port.
     */
    private static final int    DEFAULT_PORT    = 11434;

    public static void main(String[] args) throws Exception {
        System.out.println("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        System.out.println("\u2551  Mealissa Distributed LLM Local Agent     \u2551");
        System.out.println("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        System.out.println();

        // ---- Parse CLI args ----
        List<String> cloudUrls = new ArrayList<>();
        String       group   = null;
        String       modelArg   = null;
        String       licenseArg = null;
        int          localPort  = DEFAULT_PORT;
        // Boxed so that null can mean "not given", in which case the user is asked; no flag sets
        // it to false.
        Boolean      isDefaultArg = null; // null = prompt

        // A flag with no value after it at the end of args is ignored, and --url may repeat, each
        // use adding an endpoint. An unparsable --port value leaves localPort as it was.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--url":
                    if (i + 1 < args.length) { cloudUrls.add(args[++i]); }
                    break;
                case "--port":
                    if (i + 1 < args.length) {
                        try { localPort = Integer.parseInt(args[++i]); }
                        catch (NumberFormatException e) { System.out.println("  Invalid --port value, using " + DEFAULT_PORT + "."); }
                    }
                    break;
                case "--group":
                    if (i + 1 < args.length) group = args[++i];
                    break;
                case "--model":
                    if (i + 1 < args.length) modelArg = args[++i];
                    break;
                case "--license":
                    if (i + 1 < args.length) licenseArg = args[++i];
                    break;
                case "--default":
                    isDefaultArg = true;
                    break;
                default:
                    // Unknown arguments are reported and skipped, and the scan goes on; a value
                    // that follows an unknown flag is reported as unknown too.
                    System.out.println("  Unknown argument: " + args[i]);
            }
        }

        if (cloudUrls.isEmpty()) cloudUrls.add(DEFAULT_WS_URL);

        // ---- Load saved config (last group, encrypted license) ----
        AgentConfig saved = AgentConfig.load();
        // Group precedence is --group, then the saved last group, then a random UUID; the result
        // is offered as the default at the group prompt.
        if (group == null) group = saved.lastGroup != null ? saved.lastGroup : UUID.randomUUID().toString();

        // ---- Enforce secure connections ----
        for (String url : cloudUrls) {
            if (!url.startsWith("wss://")) {
                System.err.println("[error] Insecure URL rejected: " + url);
                System.err.println("        Only wss:// connections are allowed.");
                System.exit(1);
            }
        }

        // ---- Prompt / default values ----
        String localIp   = InetAddress.getLocalHost().getHostAddress();
        // A new node ID is offered on every run and is not saved, so a node whose user presses
        // Enter gets a different ID at each start.
        String defaultId = UUID.randomUUID().toString();
        String defaultGroup = group != null ? group : UUID.randomUUID().toString();

        // One Scanner over System.in is shared by every prompt and the command loop; a second
        // Scanner could buffer input ahead and take lines meant for the first.
        Scanner scanner = new Scanner(System.in);

        // License key — first run: prompt; subsequent runs: default to stored key, blank = keep
        String licenseKey;
        // License precedence is a non-empty --license, then the decrypted saved key (Enter keeps
        // it), then a prompt that repeats until it gets input.
        if (licenseArg != null && !licenseArg.isEmpty()) {
            licenseKey = licenseArg;
        } else {
            String storedLicense = saved.decryptLicense();
            if (storedLicense != null) {
                // Only the last four characters are shown; a key shorter than four is shown whole,
                // e.g. "ab" gives ***ab.
                String tail = storedLicense.substring(Math.max(0, storedLicense.length() - 4));
                System.out.print("  License  [***" + tail + "]: ");
                String input = scanner.nextLine().trim();
                licenseKey = input.isEmpty() ? storedLicense : input;
            } else {
                // No stored key — require one
                do {
                    System.out.print("  License  []: Enter your license key: ");
                    // Input is trimmed, so whitespace-only input counts as empty and the prompt
                    // repeats.
                    licenseKey = scanner.nextLine().trim();
                    if (licenseKey.isEmpty()) System.out.println("  License key is required.");
                } while (licenseKey.isEmpty());
            }
        }

        System.out.print("  Node ID  [" + defaultId + "]: ");
        String nodeIdInput = scanner.nextLine().trim();
        String nodeId = nodeIdInput.isEmpty() ? defaultId : nodeIdInput;

        System.out.print("  Group    [" + defaultGroup + "]: ");
        String groupInput = scanner.nextLine().trim();
        group = groupInput.isEmpty() ? defaultGroup : groupInput;

        // Default flag
        boolean isDefault;
        if (isDefaultArg != null) {
            isDefault = isDefaultArg;
        } else {
            System.out.print("  Default  [N]: Is this the default server for the group? [y/N]: ");
            String defaultInput = scanner.nextLine().trim();
            // Only "y" or "yes", in any letter case, sets the flag; anything else, including a
            // blank line, means no.
            isDefault = defaultInput.equalsIgnoreCase("y") || defaultInput.equalsIgnoreCase("yes");
        }

        // Model — use CLI arg, or query Ollama for available models + param counts
        Long paramCount = null;
        String model;
        // A --model value is used as given, and its parameter count is fetched further down.
        if (modelArg != null) {
            model = modelArg;
        } else {
            System.out.print("  Querying Ollama at http://localhost:" + localPort + "... ");
            List<ModelEntry> available = fetchOllamaModels(localPort);
            // An empty list covers both an unreachable or unreadable server and a server with no
            // models; either way the user types a name.
            if (!available.isEmpty()) {
                System.out.println("found " + available.size() + " model(s).");
                System.out.println("  Available models:");
                for (int i = 0; i < available.size(); i++) {
                    System.out.printf("    %d. %s%n", i + 1, available.get(i).displayLabel());
                }
                System.out.print("  Model    [1]: ");
                String modelInput = scanner.nextLine().trim();
                ModelEntry selected = null;
                // A blank line picks the first entry and a number 1..n picks that entry, e.g. with
                // 3 models, "2" gives index 1. Out-of-range numbers and non-numeric text are kept
                // as a custom model name, so "9" with 3 models sets model to "9".
                if (modelInput.isEmpty()) {
                    selected = available.get(0);
                } else {
                    try {
                        int idx = Integer.parseInt(modelInput) - 1;
                        if (idx >= 0 && idx < available.size()) selected = available.get(idx);
                    } catch (NumberFormatException ignored) {}
                }
                if (selected != null) {
                    model = selected.name;
                    paramCount = selected.paramCount;
                } else {
                    model = modelInput; // typed a custom name not in the list
                }
            } else {
                System.out.println("unreachable.");
                System.out.print("  Model    []: ");
                model = scanner.nextLine().trim();
            }
        }

        // param_count
        if (paramCount == null && model != null && !model.isEmpty()) {
            HttpClient paramHttp = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
            paramCount = fetchParamCount(paramHttp, localPort, model);
            if (paramCount == null) {
                // Nothing stops the run at this point; present just leaves out param_count.
                System.out.println("  [warn] Could not retrieve param_count for '" + model + "' — cloud registration will be rejected.");
            }
        }

        System.out.println();
        // The summary masks the license the same way as the prompt does.
        System.out.println("  License  : ***" + licenseKey.substring(Math.max(0, licenseKey.length() - 4)));
        System.out.println("  Node ID  : " + nodeId);
        System.out.println("  Group    : " + group);
        System.out.println("  Default  : " + (isDefault ? "yes" : "no"));
        // model is never null here, because every branch assigns it a string. A blank name shows
        // as (none) and is still registered, with model left out of present.
        String modelDisplay = model.isEmpty() ? "(none)"
                : (paramCount != null ? new ModelEntry(model, paramCount).displayLabel() : model);
        System.out.println("  Model    : " + modelDisplay);
        System.out.println("  Local    : " + localIp + ":" + localPort);
        for (String url : cloudUrls) {
            System.out.println("  Server   : " + url);
        }
        System.out.println();

        // Persist encrypted license + group for next run
        AgentConfig.save(licenseKey, group);

        NodeConfig config = new NodeConfig(nodeId, group, localIp, localPort, cloudUrls, isDefault, model, paramCount, licenseKey);

        // ---- Connect ----
        List<CloudClient> clients = new ArrayList<>();
        // Each endpoint gets its own client, all sharing one config; connect does not wait for the
        // handshake, so the command loop starts while sockets are still opening.
        for (String url : cloudUrls) {
            CloudClient client = new CloudClient(config, url);
            clients.add(client);
            client.connect();
        }

        // Ensure clean shutdown on JVM exit
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (CloudClient c : clients) if (c.isOpen()) c.close();
        }));

        System.out.println("Connecting... (type 'help' for commands)");

        // ---- Interactive loop ----
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine().trim();
            if (line.isEmpty()) continue;

            // The line is split at most once, so "connect abc def" gives the command "connect" and
            // the peer id "abc def".
            String[] parts = line.split("\\s+", 2);
            String cmd = parts[0].toLowerCase();

            switch (cmd) {
                case "list":
                    broadcast(clients, CloudClient::requestServerList);
                    break;
                case "connect":
                    if (parts.length < 2) {
                        System.out.println("Usage: connect <peer_id>");
                        // continue moves on to the next input line, which here has the same effect
                        // as break.
                        continue;
                    }
                    final String peerId = parts[1].trim();
                    broadcast(clients, c -> c.requestConnection(peerId));
                    break;
                case "status":
                    // Shows the values settled at startup plus each client's current socket state.
                    System.out.println("Node ID   : " + nodeId);
                    System.out.println("Group     : " + group);
                    System.out.println("Default   : " + (isDefault ? "yes" : "no"));
                    System.out.println("Model     : " + modelDisplay);
                    System.out.println("Local     : " + localIp + ":" + localPort);
                    for (CloudClient c : clients) {
                        System.out.println("  " + c.getURI() + " : " + (c.isOpen() ? "connected" : "disconnected"));
                    }
                    break;
                case "help":
                    System.out.println("Commands:");
                    System.out.println("  list                  — list other nodes in the group");
                    System.out.println("  connect <peer_id>     — request hole-punch with a peer");
                    System.out.println("  status                — show connection info");
                    System.out.println("  quit                  — disconnect and exit");
                    break;
                case "quit":
                case "exit":
                    // Closes each open client before exiting.
                    clients.forEach(c -> { if (c.isOpen()) c.close(); });
                    System.out.println("Goodbye.");
                    System.exit(0);
                    break;
                default:
                    System.out.println("Unknown command. Type 'help' for available commands.");
            }
        }
    }

    // -------------------------------------------------------------------------
    // Ollama introspection
    // -------------------------------------------------------------------------

    /** A model available in Ollama, with an optional parameter count. */
    static final class ModelEntry {
        final String name;
        final Long   paramCount; // null if unavailable

        ModelEntry(String name, Long paramCount) {
            this.name = name;
            this.paramCount = paramCount;
        }

        /** Human-readable label: "name  (16.4B params)" or just "name". */
        String displayLabel() {
            // Examples: 16_400_000_000 gives "name  (16.4B params)", 7_000_000 gives "(7M
            // params)", and counts under a million print exactly, e.g. "(500 params)".
            if (paramCount == null) return name;
            if (paramCount >= 1_000_000_000L) {
                return String.format("%s  (%.1fB params)", name, paramCount / 1_000_000_000.0);
            }
            // %.0f rounds, so 999_999_999, which falls just below the B branch, prints as "(1000M
            // params)".
            if (paramCount >= 1_000_000L) {
                return String.format("%s  (%.0fM params)", name, paramCount / 1_000_000.0);
            }
            return String.format("%s  (%d params)", name, paramCount);
        }
    }

    /** Returns all models available in Ollama with their parameter counts, or empty list on failure. */
    private static List<ModelEntry> fetchOllamaModels(int port) {
        // Connects with a 3 s timeout and allows 5 s per request; each listed model then costs one
        // more /api/show call, made one after another, so n models take up to n+1 round trips.
        try {
            HttpClient http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3))
                    .build();

            HttpRequest tagsReq = HttpRequest.newBuilder()
                    .uri(URI.create("http://localhost:" + port + "/api/tags"))
                    .timeout(Duration.ofSeconds(5))
                    .GET().build();
            HttpResponse<String> tagsResp = http.send(tagsReq, HttpResponse.BodyHandlers.ofString());
            // A missing "models" array or an entry without "name" throws, and the catch then
            // returns an empty list for the whole call.
            JsonObject obj = new Gson().fromJson(tagsResp.body(), JsonObject.class);

            List<ModelEntry> models = new ArrayList<>();
            for (JsonElement e : obj.getAsJsonArray("models")) {
                String name = e.getAsJsonObject().get("name").getAsString();
                // A model whose count lookup fails is still listed, with a null count.
                Long paramCount = fetchParamCount(http, port, name);
                models.add(new ModelEntry(name, paramCount));
            }
            return models;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Calls Ollama POST /api/show and extracts {@code model_info["general.parameter_count"]}.
     * Returns {@code null} if unavailable or parsing fails.
     */
    private static Long fetchParamCount(HttpClient http, int port, String modelName) {
        // The request body is {"model": name}; a reply containing
        // {"model_info":{"general.parameter_count":7000000000}} yields 7000000000.
        try {
            JsonObject bodyJson = new JsonObject();
            bodyJson.addProperty("model", modelName);
            String body = bodyJson.toString();
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create("http://localhost:" + port + "/api/show"))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            JsonObject root = new Gson()
                    .fromJson(resp.body(), JsonObject.class);
            // The HTTP status is not checked; any reply without these keys, including an error
            // body, gives null.
            if (!root.has("model_info")) return null;
            JsonObject info = root.getAsJsonObject("model_info");
            if (!info.has("general.parameter_count")) return null;
            // A non-numeric value makes getAsLong throw, which the catch turns into null.
            return info.get("general.parameter_count").getAsLong();
        } catch (Exception e) {
            return null;
        }
    }

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static String ts() { return LocalDateTime.now().format(TS_FMT); }

    /** Broadcasts {@code action} to every connected client; warns only if none are connected. */
    private static void broadcast(List<CloudClient> clients, Consumer<CloudClient> action) {
        // The action runs only on open clients and closed ones are skipped without notice. For
        // example, with two relays and one down, the request goes to the other and no error
        // prints; the error appears only when none are open.
        boolean any = false;
        for (CloudClient c : clients) {
            if (c.isOpen()) { action.accept(c); any = true; }
        }
        if (!any) System.out.printf("[%s][error] Not connected to any server.%n", ts());
    }
}
