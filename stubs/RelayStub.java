/*
 * Stand-in for the Mealissa cloud relay: the relay's side of registration only, over TLS
 * on localhost. It has issued no licence, so it refuses every licence, always: each
 * "present" is answered with a "license rejected" error and the connection is closed.
 * Peers, hole-punches and queries need the real relay.
 *
 *   java -cp target/mealissa-agent.jar stubs/RelayStub.java <port> <keystore.p12> <password>
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RelayStub extends WebSocketServer {

    private static final DateTimeFormatter TS_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static String ts() { return LocalDateTime.now().format(TS_FMT); }

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { keyStore.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        RelayStub relay = new RelayStub(Integer.parseInt(args[0]));
        relay.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        relay.start();
    }

    RelayStub(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    @Override
    public void onStart() {
        System.out.printf("[%s][relay-stub] listening on wss://localhost:%d (refuses every licence)%n", ts(), getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {}

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        if (!"present".equals(msg.get("type").getAsString())) return;
        // No licence was issued by this stand-in: every one is rejected
        JsonObject payload = new JsonObject();
        payload.addProperty("detail", "license rejected");
        JsonObject reply = new JsonObject();
        reply.addProperty("type", "error");
        reply.add("payload", payload);
        conn.send(reply.toString());
        conn.close(1008, "license rejected");
        System.out.printf("[%s][relay-stub] license rejected for %s%n", ts(), conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.printf("[%s][relay-stub] %s%n", ts(), ex.getMessage());
    }
}
