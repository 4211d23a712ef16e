/*
 * Stand-in for the local Ollama LLM server, which these machines can't run: not a rebuild.
 * It lists the models given on its command line and answers each prompt with the prompt's
 * words in reverse order, so a run sees its own input come back.
 *
 *   java -cp target/mealissa-agent.jar stubs/OllamaStub.java <port> <model>=<parameter count> [...]
 */
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OllamaStub {

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static String ts() { return LocalDateTime.now().format(TS_FMT); }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Map<String, Long> models = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].lastIndexOf('=');
            models.put(args[i].substring(0, eq), Long.parseLong(args[i].substring(eq + 1)));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Lists only each model's name, where Ollama's /api/tags also gives size, digest and
        // details, and it accepts any HTTP method.
        server.createContext("/api/tags", ex -> {
            JsonArray list = new JsonArray();
            for (String name : models.keySet()) {
                JsonObject m = new JsonObject();
                m.addProperty("name", name);
                list.add(m);
            }
            JsonObject body = new JsonObject();
            body.add("models", list);
            reply(ex, 200, body);
        });
        server.createContext("/api/show", ex -> {
            String name = requestBody(ex).get("model").getAsString();
            if (!models.containsKey(name)) { notFound(ex, name); return; }
            JsonObject info = new JsonObject();
            info.addProperty("general.parameter_count", models.get(name));
            JsonObject body = new JsonObject();
            body.add("model_info", info);
            reply(ex, 200, body);
        });
        // Answers with one JSON object and ignores the request's stream flag, whereas Ollama
        // streams newline-delimited chunks unless stream is false.
        server.createContext("/api/generate", ex -> {
            JsonObject req = requestBody(ex);
            String name = req.get("model").getAsString();
            if (!models.containsKey(name)) { notFound(ex, name); return; }
            List<String> words = Arrays.asList(req.get("prompt").getAsString().trim().split("\\s+"));
            Collections.reverse(words);
            JsonObject body = new JsonObject();
            body.addProperty("response", String.join(" ", words));
            reply(ex, 200, body);
        });
        server.start();
        System.out.printf("[%s][ollama-stub] listening on localhost:%d with %s%n", ts(), port, models.keySet());
    }

    private static JsonObject requestBody(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void notFound(HttpExchange ex, String name) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("error", "model '" + name + "' not found");
        reply(ex, 404, body);
    }

    private static void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
