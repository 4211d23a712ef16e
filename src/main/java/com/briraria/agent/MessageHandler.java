/*
 * Parses each JSON text message from the cloud connection, branches on its "type" field and prints
 * timestamped lines to standard output or error. Most types only log fields read from the
 * "payload" object. A "query" starts a new thread that posts the prompt to a local HTTP generate
 * endpoint and returns the answer through the sender callback as a "query_result" message. The
 * config supplies the group name for peer logs and the port of the local endpoint, and exceptions
 * raised inside handle are caught and logged rather than passed to the caller.
 */
package com.briraria.agent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Consumer;

/**
 * Handles a single inbound message from the Cloud Node.
 *
 * All output uses [yyyy-MM-dd HH:mm:ss] timestamp prefix.
 *
 * Supported message types:
 *   welcome       — registration ACK
 *   server_list   — peer list (log only, no TCP connects)
 *   query         — run Ollama inference, wrap result in query_result, send back
 *   pong          — heartbeat ACK (ignored)
 *   error         — server-side error
 *   punch         — hole punch signal (logged only)
 */
public class MessageHandler {

    /**
     * DateTimeFormatter is immutable and thread-safe, so query threads and the reader thread can
     * share this one instance.
     */
    private static final DateTimeFormatter TS_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Uses the system default time zone through LocalDateTime.now().
     */
    private static String ts() { return LocalDateTime.now().format(TS_FMT); }

    private final NodeConfig config;
    private final Gson gson = new Gson();
    /**
     * One client serves every local call, including concurrent calls from separate query threads,
     * which HttpClient supports.
     */
    private final HttpClient http = HttpClient.newHttpClient();

    // Callback to send messages back to the Cloud Node
    private final Consumer<String> sender;

    /**
     * The sender is invoked from query threads rather than from the thread calling handle, so it
     * must accept calls from other threads.
     */
    public MessageHandler(NodeConfig config, Consumer<String> sender) {
        this.config = config;
        this.sender  = sender;
    }

    public void handle(String raw) {
        try {
            // Text that is not a JSON object makes fromJson throw, and the input "null" yields a
            // null msg; that, or a missing "type", throws on the next line, and all of these reach
            // the catch below.
            JsonObject msg  = gson.fromJson(raw, JsonObject.class);
            String type     = msg.get("type").getAsString();
            // A missing or JSON-null payload becomes an empty object, so "pong" still works; types
            // that read fields then throw on a null lookup and are logged as parse errors.
            JsonObject payload = msg.has("payload") && !msg.get("payload").isJsonNull()
                    ? msg.getAsJsonObject("payload")
                    : new JsonObject();

            switch (type) {
                case "welcome" -> {
                    System.out.printf("[%s][registered] node_id=%s  public=%s:%d%n",
                            ts(),
                            payload.get("node_id").getAsString(),
                            payload.get("public_ip").getAsString(),
                            payload.get("public_port").getAsInt());
                    System.out.println("Commands: list | connect <peer_id> | status | quit");
                }

                case "server_list" -> {
                    JsonArray servers = payload.getAsJsonArray("servers");
                    // Example: an empty "servers" array prints the no-nodes line, and break leaves
                    // the switch so the count header is skipped; a missing "servers" key throws
                    // here instead.
                    if (servers.size() == 0) {
                        System.out.printf("[%s][peers] No other nodes in group '%s'%n",
                                ts(), config.group);
                        break;
                    }
                    System.out.printf("[%s][peers] %d node(s) in group '%s':%n",
                            ts(), servers.size(), config.group);
                    // Each element must be an object with all five fields; one missing field stops
                    // the loop after earlier peers were printed, and the catch then logs the raw
                    // message.
                    for (JsonElement el : servers) {
                        JsonObject s = el.getAsJsonObject();
                        System.out.printf("  - %s  public=%s:%d  local=%s:%d%n",
                                s.get("node_id").getAsString(),
                                s.get("public_ip").getAsString(),
                                s.get("public_port").getAsInt(),
                                s.get("local_ip").getAsString(),
                                s.get("local_port").getAsInt());
                    }
                    // NO TCP connects — log only
                }

                case "query" -> {
                    // Run inference in a background thread so we don't block the message reader
                    Thread t = new Thread(() -> handleQuery(payload));
                    // Each query gets its own new thread with no cap on their number, and
                    // exceptions thrown in it are not caught by handle.
                    t.start();
                }

                case "punch" -> {
                    System.out.printf("[%s][punch] Hole-punch signal received:%n", ts());
                    System.out.printf("  session : %s%n", payload.get("session_id").getAsString());
                    System.out.printf("  peer_id : %s%n", payload.get("peer_id").getAsString());
                    System.out.printf("  public  : %s:%d%n",
                            payload.get("peer_public_ip").getAsString(),
                            payload.get("peer_public_port").getAsInt());
                    System.out.printf("  local   : %s:%d%n",
                            payload.get("peer_local_ip").getAsString(),
                            payload.get("peer_local_port").getAsInt());
                    // The action line is only printed; no connection is opened here.
                    System.out.println("  [action] Initiate TCP connection to peer's public endpoint.");
                }

                case "pong" -> {
                    // Server-to-client pong — silently ignore
                }

                case "error" -> {
                    System.err.printf("[%s][error] %s%n",
                            ts(), payload.get("detail").getAsString());
                }

                // Unrecognized types are echoed with the full raw text on standard output, not as
                // errors.
                default -> System.out.printf("[%s][unknown] %s%n", ts(), raw);
            }

        } catch (Exception e) {
            // getMessage() can be null, which prints as "null".
            System.err.printf("[%s][parse-error] %s | raw=%s%n", ts(), e.getMessage(), raw);
        }
    }

    // -------------------------------------------------------------------------
    // Query handling — POST to local Ollama, send result back via sender
    // -------------------------------------------------------------------------

    private void handleQuery(JsonObject payload) {
        // A missing query_id or prompt throws here, outside any catch, ending the thread without
        // sending any result.
        String queryId = payload.get("query_id").getAsString();
        String prompt  = payload.get("prompt").getAsString();
        // Used when "model" is absent or JSON null.
        String model   = payload.has("model") && !payload.get("model").isJsonNull()
                ? payload.get("model").getAsString() : "qwen2.5:4b";

        System.out.printf("[%s][query] id=%s model=%s query=%s%n", ts(), queryId, model, prompt);

        String response;
        // Any failure of the call, including a non-200 status, becomes "[error] " plus the
        // message, so the cloud still receives a query_result for this id.
        try {
            response = callOllama(model, prompt);
        } catch (Exception e) {
            response = "[error] " + e.getMessage();
            System.err.printf("[%s][query-error] %s%n", ts(), e.getMessage());
        }

        // Send query_result back
        JsonObject resultPayload = new JsonObject();
        // Echoing query_id lets the receiver match this result to its query.
        resultPayload.addProperty("query_id", queryId);
        resultPayload.addProperty("response", response);

        JsonObject msg = new JsonObject();
        msg.addProperty("type", "query_result");
        msg.add("payload", resultPayload);

        // The serialized message is handed to the sender on this query thread.
        sender.accept(gson.toJson(msg));
        System.out.printf("[%s][query] done id=%s response=%s%n",
                ts(), queryId, response);
    }

    // -------------------------------------------------------------------------
    // Ollama HTTP call
    // -------------------------------------------------------------------------

    private String callOllama(String model, String prompt) throws Exception {
        // The host is always localhost; only the port comes from the config.
        String url = "http://localhost:" + config.localPort + "/api/generate";

        JsonObject body = new JsonObject();
        body.addProperty("model",  model);
        body.addProperty("prompt", prompt);
        // With streaming off the server replies with a single JSON object, so one parse below gets
        // the whole answer.
        body.addProperty("stream", false);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body)))
                .build();

        // send blocks this query thread until the full body has arrived.
        HttpResponse<String> resp = http.send(request, HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) {
            throw new RuntimeException("Ollama returned HTTP " + resp.statusCode() + ": " + resp.body());
        }

        JsonObject json = gson.fromJson(resp.body(), JsonObject.class);
        // A reply without a "response" field throws here, and handleQuery turns that into an error
        // response.
        return json.get("response").getAsString();
    }
}
