/*
 * Checks that a licence and group saved through AgentConfig come back on load and are offered as
 * defaults when Main runs again with blank answers. It also checks that a replaced key file or an
 * unparsable agent.json makes load give null values instead of failing.
 */
package com.briraria.agent;

import static com.briraria.agent.TestSupport.CONFIG_DIR;
import static com.briraria.agent.TestSupport.assertPrinted;
import static com.briraria.agent.TestSupport.clearStoredConfig;
import static com.briraria.agent.TestSupport.freePort;
import static com.briraria.agent.TestSupport.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class AgentConfigTest {

    @Test
    void storedLicenceAndGroupAreOfferedOnTheNextStart() throws Exception {
        clearStoredConfig();
        AgentConfig.save("KEY-abcd", "grp-1");
        AgentConfig saved = AgentConfig.load();
        assertEquals("KEY-abcd", saved.decryptLicense());
        assertEquals("grp-1", saved.lastGroup);

        // blank licence, node id, group and default flag
        String out = runMain("\n\n\n\n", "--model", "m", "--port", String.valueOf(freePort()),
                "--url", "wss://localhost:" + freePort());
        // The stored licence shows only its last four characters, both in the prompt and in the
        // summary, and blank answers keep the stored values.
        assertPrinted(out,
                "License  [***abcd]",
                "Group    [grp-1]",
                "License  : ***abcd");
    }

    @Test
    void damagedConfigOrChangedKeyGivesNull() throws Exception {
        clearStoredConfig();
        AgentConfig.save("KEY-abcd", "grp-1");
        // Replacing the key file after saving leaves the stored ciphertext without its key, so
        // decryptLicense must give null rather than throw.
        Files.write(CONFIG_DIR.resolve(".agent_key"), new byte[32]);
        assertNull(AgentConfig.load().decryptLicense());

        // An unparsable agent.json still loads, with licence and group both null.
        Files.writeString(CONFIG_DIR.resolve("agent.json"), "{not json");
        AgentConfig damaged = AgentConfig.load();
        assertNull(damaged.decryptLicense());
        assertNull(damaged.lastGroup);
    }
}
