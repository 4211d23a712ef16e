/*
 * Runs Main.main in this JVM with scripted console input and checks what it prints. This covers
 * option handling, prompts for values left out, choosing a model from the Ollama stub, and the
 * console's commands. Each test feeds one answer per line. The URLs point at free ports where
 * nothing listens. Only the insecure-URL test starts a separate JVM, because it checks the exit
 * status.
 */
package com.briraria.agent;

import static com.briraria.agent.TestSupport.assertPrinted;
import static com.briraria.agent.TestSupport.clearStoredConfig;
import static com.briraria.agent.TestSupport.freePort;
import static com.briraria.agent.TestSupport.ollamaPort;
import static com.briraria.agent.TestSupport.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startUpTakesOptionsDefaultsAndAModelFromOllama() throws Exception {
        clearStoredConfig();
        String url = "wss://localhost:" + freePort();
        // blank licence (asked again), licence, blank node id, blank group, blank default flag, model 2
        String out = runMain("\nKEY-1234\n\n\n\n2\n",
                "--port", String.valueOf(ollamaPort()), "--group", "team-a", "--url", url);

        // The stub reports 1,500,000 parameters for tiny:1m, shown as 2M, and 4,020,000,000 for
        // qwen2.5:4b, shown as 4.0B; a blank default flag reads as no.
        assertPrinted(out,
                "License key is required.",
                "1. qwen2.5:4b  (4.0B params)",
                "2. tiny:1m  (2M params)",
                "License  : ***1234",
                "Group    : team-a",
                "Default  : no",
                "Model    : tiny:1m  (2M params)",
                "Server   : " + url);
        // A blank node id is replaced by a 36-character id of lowercase hex digits and dashes.
        assertTrue(out.matches("(?s).*Node ID  : [0-9a-f-]{36}\n.*"), out);
    }

    @Test
    void unreachableOllamaTakesTheTypedModel() throws Exception {
        // The licence comes from --license, so the input answers node id, group and default flag
        // with blanks and then types the model, because no model list can be fetched from a port
        // with no listener.
        String out = runMain("\n\n\nmy-model\n", "--license", "KEY-5678", "--port", String.valueOf(freePort()),
                "--url", "wss://localhost:" + freePort());

        assertPrinted(out,
                "unreachable.",
                "Model    : my-model");
    }

    @Test
    void insecureUrlEndsWithStatus1() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child gets the same user.home and class path, so it reads the same config directory
        // and classes.
        Process p = new ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName(), "--url", "ws://localhost:9")
                .redirectErrorStream(true).start();
        // Closing stdin at once means a prompt would meet end of input instead of blocking the
        // test.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(1, p.waitFor(), out);
        assertTrue(out.contains("Insecure URL rejected: ws://localhost:9"), out);
        assertFalse(out.contains("License"), out);
    }

    @Test
    void consoleCommands() throws Exception {
        // Input runs out after list with no exit command, and no Goodbye. may be printed in that
        // case.
        String out = runMain("\n\nstatus\nhelp\nfrobnicate\nconnect\nlist\n",
                "--license", "KEY-5678", "--model", "tiny:1m", "--port", String.valueOf(ollamaPort()),
                "--group", "team-b", "--default", "--url", "wss://localhost:" + freePort());
        // Only output from Connecting... onward is checked, so the startup summary, whose labels
        // have different spacing, cannot satisfy these strings.
        String console = out.substring(out.indexOf("Connecting..."));

        // A bare connect prints its usage, and list while not connected reports an error.
        assertPrinted(console,
                "Group     : team-b",
                "Default   : yes",
                "Model     : tiny:1m  (2M params)",
                " : disconnected",
                "connect <peer_id>     — request hole-punch with a peer",
                "Unknown command. Type 'help' for available commands.",
                "Usage: connect <peer_id>",
                "[error] Not connected to any server.");
        assertFalse(console.contains("Goodbye."), console);
    }
}
