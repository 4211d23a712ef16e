package com.briraria.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudClientTest {

    private TestSupport.Relay relay;
    private TestSupport.Output out;
    private CloudClient client;
    private JsonObject present;

    @BeforeEach
    void register() throws Exception {
        relay = new TestSupport.Relay();
        // Capture starts before connect, so lines the client prints for the first relay messages
        // are seen by await.
        out = new TestSupport.Output();
        // These are the values the present payload must echo back field by field in the first
        // test.
        NodeConfig config = new NodeConfig("node-1", "team-a", "10.0.0.5", TestSupport.ollamaPort(),
                List.of(relay.url()), true, "tiny:1m", 1_500_000L, "KEY-1234");
        client = new CloudClient(config, relay.url());
        client.connect();
        // expect blocks up to 10 s for the first message and fails unless it is present, so every
        // test starts after the node has introduced itself.
        present = relay.expect("present");
    }

    @AfterEach
    void stop() throws Exception {
        // The client is closed before the relay stops, because a connection dropped from the relay
        // side triggers a reconnect attempt.
        client.close();
        out.close();
        relay.stop(1000);
    }

    @Test
    void registersReconnectsAndStopsOnClose() throws Exception {
        // The licence travels twice: as a Bearer header in the handshake and as license_key in the
        // present payload.
        assertEquals("Bearer KEY-1234", relay.authorization);
        assertEquals("KEY-1234", present.get("license_key").getAsString());
        assertEquals("node-1", present.get("node_id").getAsString());
        assertEquals("team-a", present.get("group").getAsString());
        assertEquals("10.0.0.5", present.get("local_ip").getAsString());
        assertEquals(TestSupport.ollamaPort(), present.get("local_port").getAsInt());
        assertTrue(present.get("is_default").getAsBoolean());
        assertEquals("tiny:1m", present.get("model").getAsString());
        assertEquals(1_500_000L, present.get("param_count").getAsLong());

        relay.send("welcome", "{\"node_id\":\"node-1\",\"public_ip\":\"203.0.113.7\",\"public_port\":40001}");
        out.await("[registered] node_id=node-1  public=203.0.113.7:40001");

        // Dropping the connection from the relay side makes the client retry; the first attempt
        // waits 2 s and then sends present again.
        relay.conn.close();
        out.await("[reconnect] Retrying in 2s (attempt 1)...");
        relay.expect("present");

        client.close();
        assertFalse(client.isOpen());
        // Waiting 3 s, longer than the 2 s first retry delay, would catch a reconnect still
        // pending after close().
        assertNull(relay.received.poll(3, TimeUnit.SECONDS), "reconnected after close()");
    }

    @Test
    void listsPeers() throws Exception {
        // The list request carries the node's own group, team-a from the NodeConfig.
        client.requestServerList();
        assertEquals("team-a", relay.expect("list_servers").get("group").getAsString());

        relay.send("server_list", "{\"servers\":["
                + "{\"node_id\":\"peer-1\",\"public_ip\":\"203.0.113.1\",\"public_port\":5001,\"local_ip\":\"10.0.0.1\",\"local_port\":11434},"
                + "{\"node_id\":\"peer-2\",\"public_ip\":\"203.0.113.2\",\"public_port\":5002,\"local_ip\":\"10.0.0.2\",\"local_port\":11435}]}");
        // Each peer is printed with its public and local endpoints; an empty list prints a
        // separate message instead of a count of 0.
        out.await("2 node(s) in group 'team-a'",
                "- peer-1  public=203.0.113.1:5001  local=10.0.0.1:11434",
                "- peer-2  public=203.0.113.2:5002  local=10.0.0.2:11435");

        relay.send("server_list", "{\"servers\":[]}");
        out.await("No other nodes in group 'team-a'");
    }

    @Test
    void asksForHolePunch() throws Exception {
        client.requestConnection("peer-2");
        // The client only asks the relay; the punch reply carries the peer's endpoints, which the
        // client prints.
        assertEquals("peer-2", relay.expect("request_connection").get("peer_id").getAsString());

        relay.send("punch", "{\"session_id\":\"s-77\",\"peer_id\":\"peer-2\",\"peer_public_ip\":\"203.0.113.2\","
                + "\"peer_public_port\":5002,\"peer_local_ip\":\"10.0.0.2\",\"peer_local_port\":11435}");
        out.await("session : s-77",
                "peer_id : peer-2",
                "public  : 203.0.113.2:5002",
                "local   : 10.0.0.2:11435");

        relay.send("error", "{\"detail\":\"peer not found\"}");
        out.await("[error] peer not found");
    }

    @Test
    void answersQueriesThroughOllama() throws Exception {
        // Getting back the words in reverse proves the prompt reached the stub under tiny:1m and
        // the reply kept query_id q-1.
        relay.send("query", "{\"query_id\":\"q-1\",\"model\":\"tiny:1m\",\"prompt\":\"one two three\"}");
        JsonObject result = relay.expect("query_result");
        assertEquals("q-1", result.get("query_id").getAsString());
        assertEquals("three two one", result.get("response").getAsString());

        // An unknown model makes the stub answer 404, and the failure still comes back as a
        // query_result for q-2 with an [error] text.
        relay.send("query", "{\"query_id\":\"q-2\",\"model\":\"nosuch\",\"prompt\":\"hello\"}");
        result = relay.expect("query_result");
        assertEquals("q-2", result.get("query_id").getAsString());
        assertTrue(result.get("response").getAsString().startsWith("[error] Ollama returned HTTP 404"), result.toString());
    }
}
