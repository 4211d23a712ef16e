/*
 * Provides the tests' shared fixtures: capture of System.out and System.err, runs of Main.main
 * with a scripted System.in, and one Ollama stub per JVM. It also provides a WebSocket server that
 * plays the relay for CloudClientTest. Relay queues each JSON message from the node for expect to
 * take in order, and it remembers the latest connection, which is where send writes. Output swaps
 * the process-wide streams, so it must be closed to put them back, and two captures open at once
 * would collect the same output.
 */
package com.briraria.agent;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** Shared pieces of the tests: console capture, the Ollama stand-in, and the relay's side played by a test. */
final class TestSupport {

    /**
     * This is where the tests expect AgentConfig to keep agent.json and .agent_key, under this
     * JVM's user.home, which MainTest passes on to its child JVM.
     */
    static final Path CONFIG_DIR = Paths.get(System.getProperty("user.home"), ".mealissa");

    /**
     * Zero means the stub has not started yet; only the synchronized ollamaPort() reads or writes
     * it.
     */
    private static int ollamaPort;

    /** A port nothing listens on. */
    static int freePort() throws IOException {
        // Binding port 0 lets the system choose an unused port, and the socket is closed again
        // before returning.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Starts stubs/OllamaStub.java once, in this JVM, and returns its port. */
    static synchronized int ollamaPort() throws Exception {
        if (ollamaPort == 0) {
            int port = freePort();
            String[] args = {String.valueOf(port), "qwen2.5:4b=4020000000", "tiny:1m=1500000"};
            // The stub class has no package, so it is loaded by simple name through reflection;
            // the cast to Object passes args as the single String[] argument instead of spreading
            // it as varargs.
            Class.forName("OllamaStub").getMethod("main", String[].class).invoke(null, (Object) args);
            // The port is stored only after main returns, so a failed start leaves it 0 and the
            // next call tries again.
            ollamaPort = port;
        }
        return ollamaPort;
    }

    static void assertPrinted(String out, String... expected) {
        // Each string is a plain substring check; neither order nor position is checked.
        for (String e : expected) assertTrue(out.contains(e), "no \"" + e + "\" in:\n" + out);
    }

    static void clearStoredConfig() throws IOException {
        // deleteIfExists treats a missing file as no error, so this also works when nothing was
        // saved.
        Files.deleteIfExists(CONFIG_DIR.resolve("agent.json"));
        Files.deleteIfExists(CONFIG_DIR.resolve(".agent_key"));
    }

    /** Runs Main.main with {@code input} as its console, returning what it printed. */
    static String runMain(String input, String... args) throws Exception {
        // Each call replaces System.in with its own input, which ends after the last line.
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try (Output out = new Output()) {
            Main.main(args);
            // The text is read before close restores the streams.
            return out.text();
        }
    }

    /** Captures System.out and System.err until closed. */
    static final class Output implements AutoCloseable {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        /**
         * The streams in place at construction are kept so that close can restore them.
         */
        private final PrintStream oldOut = System.out, oldErr = System.err;

        Output() {
            // Autoflush sends each println straight into buf, so text() sees it at once.
            PrintStream p = new PrintStream(buf, true, StandardCharsets.UTF_8);
            System.setOut(p);
            System.setErr(p);
        }

        String text() { return buf.toString(StandardCharsets.UTF_8); }

        /** Waits up to 10 s for each of {@code expected} to be printed. */
        void await(String... expected) throws InterruptedException {
            for (String e : expected) {
                // Polls every 100 ms, at most 100 times per string, so each missing string costs
                // up to 10 s.
                for (int i = 0; i < 100 && !text().contains(e); i++) Thread.sleep(100);
            }
            // Checks everything once more, so a timeout fails with the whole captured text.
            assertPrinted(text(), expected);
        }

        @Override
        public void close() {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
    }

    /** The relay's side after an accepted licence, played on localhost over plain ws://. */
    static final class Relay extends WebSocketServer {
        /**
         * Messages arrive here from the server's thread and are taken by expect on the test
         * thread.
         */
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        /**
         * onStart releases this latch, so the constructor returns once the server listens, or
         * after 10 s if it never does.
         */
        private final CountDownLatch started = new CountDownLatch(1);
        /**
         * Holds the latest accepted connection, so after a reconnect send writes to the new one.
         */
        volatile WebSocket conn;
        volatile String authorization;

        Relay() throws InterruptedException {
            // Port 0 on loopback gets a free port, which url() reads back through getPort().
            super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            start();
            started.await(10, TimeUnit.SECONDS);
        }

        String url() { return "ws://localhost:" + getPort(); }

        /** Waits for the next message from the node, which must be of {@code type}; returns its payload. */
        JsonObject expect(String type) throws InterruptedException {
            // The oldest unread message is consumed even when its type is wrong, and the test
            // fails.
            JsonObject msg = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(msg, "no " + type + " from the node");
            if (!type.equals(msg.get("type").getAsString())) fail("expected " + type + ", got " + msg);
            return msg.getAsJsonObject("payload");
        }

        void send(String type, String payloadJson) {
            // payloadJson is inserted as raw text, so it must be a valid JSON object literal.
            conn.send("{\"type\":\"" + type + "\",\"payload\":" + payloadJson + "}");
        }

        @Override public void onStart() { started.countDown(); }

        @Override
        public void onOpen(WebSocket c, ClientHandshake handshake) {
            conn = c;
            authorization = handshake.getFieldValue("Authorization");
        }

        @Override
        public void onMessage(WebSocket c, String message) {
            // A text message that is not a JSON object throws here and is not queued.
            received.add(JsonParser.parseString(message).getAsJsonObject());
        }

        /**
         * Closes and errors are ignored, so a test notices them only when expect times out.
         */
        @Override public void onClose(WebSocket c, int code, String reason, boolean remote) {}
        @Override public void onError(WebSocket c, Exception ex) {}
    }

    private TestSupport() {}
}
