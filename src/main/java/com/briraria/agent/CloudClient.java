/*
 * Keeps one WebSocket session to a relay endpoint alive for a node and sends JSON envelopes of the
 * form {type, payload}. connect builds a socket whose callbacks register the node on open, start a
 * 30-second ping, pass incoming text to a MessageHandler and, on an unexpected close, schedule a
 * rebuilt socket after a growing delay. The socket and heartbeat executor are replaced on each
 * reconnect, so they are volatile and read into locals before use. close sets a flag first so that
 * the onClose it causes does not reconnect. All outgoing messages go through send, which drops
 * them while the socket is not open.
 */
package com.briraria.agent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client that connects to the Mealissa cloud relay.
 *
 * Lifecycle:
 *   1. connect()       → opens WS, sends "present" on open, starts heartbeat
 *   2. onClose         → schedules exponential-backoff reconnect
 *   3. requestConnection(peerId) → sends "request_connection"
 */
public class CloudClient {

    /**
     * Reconnect delays start at this base and double with each attempt up to the cap below; see
     * scheduleReconnect for the numbers.
     */
    private static final int RECONNECT_BASE_DELAY_SECONDS = 2;
    private static final int RECONNECT_MAX_DELAY_SECONDS  = 30;

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static String ts() { return LocalDateTime.now().format(TS_FMT); }

    private final NodeConfig            config;
    private final URI                   uri;
    private final Gson                  gson = new Gson();

    /**
     * A single thread that runs the delayed reconnect tasks.
     */
    private final ScheduledExecutorService reconnectScheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Set only by close; onClose checks it to tell a deliberate shutdown from a dropped
     * connection.
     */
    private final AtomicBoolean intentionalClose = new AtomicBoolean(false);
    /**
     * Counts consecutive reconnects. It is reset to 0 when a socket opens, so backoff starts over
     * after any successful session.
     */
    private final AtomicInteger reconnectAttempts = new AtomicInteger(0);

    /**
     * Replaced by every reconnect; volatile so that send, isOpen and close running on other
     * threads see the newest socket.
     */
    private volatile WebSocketClient       ws;
    /**
     * Each open creates its own executor, and onClose shuts it down.
     */
    private volatile ScheduledExecutorService heartbeat;

    public CloudClient(NodeConfig config, String url) throws Exception {
        this.config = config;
        this.uri    = new URI(url);
    }

    // -------------------------------------------------------------------------

    public void connect() {
        ws = buildSocket();
        ws.connect();
    }

    private WebSocketClient buildSocket() {
        // A new handler is made for each socket. Its reply callback is send, which always writes
        // to the current socket held in ws.
        MessageHandler h = new MessageHandler(config, this::send);

        Map<String, String> headers = new HashMap<>();
        // The license key goes out twice: as a bearer header in the handshake and again in the
        // present payload.
        headers.put("Authorization", "Bearer " + config.licenseKey);

        return new WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                // A successful open resets the backoff counter.
                reconnectAttempts.set(0);
                System.out.printf("[%s][connected] Registering node...%n", ts());
                sendPresent();
                // The heartbeat starts only after present has been sent, so the first ping goes
                // out 30 seconds after open.
                heartbeat = Executors.newSingleThreadScheduledExecutor();
                heartbeat.scheduleAtFixedRate(CloudClient.this::sendHeartbeat, 30, 30, TimeUnit.SECONDS);
            }

            @Override
            public void onMessage(String message) {
                h.handle(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Read once into a local because each new socket's onOpen reassigns heartbeat.
                ScheduledExecutorService hb = heartbeat;
                if (hb != null) hb.shutdownNow();
                System.out.printf("[%s][disconnected] code=%d reason=%s%n", ts(), code, reason);
                // A close started by close() is not retried. Every other close schedules a new
                // attempt and raises the attempt count, so a run of failures keeps lengthening the
                // delay.
                if (!intentionalClose.get()) {
                    scheduleReconnect();
                }
            }

            @Override
            public void onError(Exception ex) {
                // Errors are only logged; reconnection is driven by onClose.
                System.err.printf("[%s][ws-error] %s%n", ts(), ex.getMessage());
            }
        };
    }

    private void scheduleReconnect() {
        // Example with base 2 and cap 30: attempt 1 gives 2·2^0 = 2 s, attempt 2 gives 4 s, 3
        // gives 8 s, 4 gives 16 s, and 5 or later caps the shift at 4, giving 32, which is clamped
        // to 30 s. Capping the shift also stops 1L << n from overflowing however many attempts
        // pile up.
        int attempt = reconnectAttempts.incrementAndGet();
        long delay  = Math.min(
                RECONNECT_BASE_DELAY_SECONDS * (1L << Math.min(attempt - 1, 4)),
                RECONNECT_MAX_DELAY_SECONDS);
        System.out.printf("[%s][reconnect] Retrying in %ds (attempt %d)...%n", ts(), delay, attempt);
        // A new socket with its own handler is built and assigned to ws before connecting, so send
        // and isOpen pick it up as soon as it opens.
        reconnectScheduler.schedule(() -> {
            ws = buildSocket();
            ws.connect();
        }, delay, TimeUnit.SECONDS);
    }

    /**
     * True only while the current socket is open; between reconnect attempts this reports false.
     */
    public boolean isOpen() {
        WebSocketClient w = ws;
        return w != null && w.isOpen();
    }

    public URI getURI() { return uri; }

    public void close() {
        // The flag must be set before the socket closes so the resulting onClose skips
        // scheduleReconnect. Shutting down the scheduler also drops a reconnect that is already
        // queued.
        intentionalClose.set(true);
        reconnectScheduler.shutdownNow();
        ScheduledExecutorService hb = heartbeat;
        if (hb != null) hb.shutdownNow();
        WebSocketClient w = ws;
        if (w != null) w.close();
    }

    private void send(String message) {
        WebSocketClient w = ws;
        // A message sent while disconnected is dropped, with no error and no queueing.
        if (w != null && w.isOpen()) w.send(message);
    }

    // -------------------------------------------------------------------------
    // Message builders
    // -------------------------------------------------------------------------

    private void sendPresent() {
        // The registration message is sent on every open, including after reconnects.
        JsonObject payload = new JsonObject();
        payload.addProperty("license_key",  config.licenseKey);
        payload.addProperty("node_id",    config.nodeId);
        payload.addProperty("group",      config.group);
        payload.addProperty("local_ip",   config.localIp);
        payload.addProperty("local_port", config.localPort);
        payload.addProperty("is_default", config.isDefault);
        // model is sent only when non-empty and param_count only when known; absent values are
        // left out of the JSON rather than sent as null.
        if (config.model != null && !config.model.isEmpty()) {
            payload.addProperty("model", config.model);
        }
        if (config.paramCount != null) {
            payload.addProperty("param_count", config.paramCount);
        }
        send(wrap("present", payload));
    }

    public void requestServerList() {
        JsonObject payload = new JsonObject();
        payload.addProperty("group", config.group);
        send(wrap("list_servers", payload));
    }

    public void requestConnection(String peerId) {
        JsonObject payload = new JsonObject();
        payload.addProperty("peer_id", peerId);
        send(wrap("request_connection", payload));
    }

    private void sendHeartbeat() {
        send(wrap("ping", new JsonObject()));
    }

    /**
     * For example, a ping becomes {"type":"ping","payload":{}}.
     */
    private String wrap(String type, JsonObject payload) {
        JsonObject msg = new JsonObject();
        msg.addProperty("type", type);
        msg.add("payload", payload);
        return gson.toJson(msg);
    }
}
