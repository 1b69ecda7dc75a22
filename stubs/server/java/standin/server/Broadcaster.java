// Stand-in for the aircraft media server's broadcast channel: a SockJS raw-WebSocket transport
// carrying STOMP text frames (ws://<host>/api/broadcast/<serverId>/<sessionId>/websocket).
package standin.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Keeps the open broadcast sessions and their STOMP subscriptions and pushes MESSAGE frames.
 * SockJS framing: the server sends "o" on open, "h" as heartbeat and {@code a["<frame>"]} for data;
 * the client sends each STOMP frame as a JSON array holding strings.
 */
final class Broadcaster {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final Set<StompSession> sessions = ConcurrentHashMap.newKeySet();
    private final AtomicLong messageIds = new AtomicLong();
    private final Consumer<String> receiptSink;

    /** @param receiptSink receives the body of every SEND to /pa/receipt */
    Broadcaster(Consumer<String> receiptSink) {
        this.receiptSink = receiptSink;
    }

    StompSession newSession() {
        return new StompSession(this);
    }

    void opened(StompSession s) {
        sessions.add(s);
    }

    void closed(StompSession s) {
        sessions.remove(s);
    }

    void paReceipt(String body) {
        receiptSink.accept(body);
    }

    /** A SockJS data frame: "a" and a JSON array holding the STOMP frame. */
    static String dataFrame(String stompFrame) {
        try {
            return "a" + JSON.writeValueAsString(new String[]{stompFrame});
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String[] clientFrames(String text) {
        try {
            return JSON.readValue(text, String[].class);
        } catch (Exception e) {
            return new String[0];
        }
    }

    /** Destinations subscribed by all open sessions. */
    List<Map<String, String>> subscriptions() {
        List<Map<String, String>> all = new ArrayList<>();
        for (StompSession s : sessions) {
            synchronized (s) {
                all.add(new LinkedHashMap<>(s.subscriptions));
            }
        }
        return all;
    }

    void heartbeat() {
        for (StompSession s : sessions) {
            s.sendRaw("h");
        }
    }

    /**
     * Sends one MESSAGE frame with the JSON body to every session that subscribed one of the
     * topics; a session gets it once, on the first of the topics (in the given order) it
     * subscribed. Returns how many sessions got it.
     */
    int push(List<String> topics, String jsonBody) {
        int delivered = 0;
        for (StompSession s : sessions) {
            String subscriptionId = null;
            String destination = null;
            synchronized (s) {
                for (String topic : topics) {
                    if (topic == null || topic.isEmpty()) {
                        continue;
                    }
                    for (Map.Entry<String, String> e : s.subscriptions.entrySet()) {
                        if (topic.equals(e.getValue())) {
                            subscriptionId = e.getKey();
                            destination = topic;
                            break;
                        }
                    }
                    if (destination != null) {
                        break;
                    }
                }
            }
            if (destination != null) {
                int length = jsonBody.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
                s.sendFrame("MESSAGE\ndestination:" + destination
                        + "\ncontent-type:application/json;charset=UTF-8"
                        + "\nsubscription:" + subscriptionId
                        + "\nmessage-id:" + messageIds.incrementAndGet()
                        + "\ncontent-length:" + length
                        + "\n\n" + jsonBody + "\u0000");
                delivered++;
            }
        }
        return delivered;
    }

    void closeAll() {
        for (StompSession s : sessions) {
            s.sendRaw("c[3000,\"Go away!\"]");
            s.getSession().close();
        }
        sessions.clear();
    }
}
