// Stand-in for one passenger connection to the aircraft media server's broadcast channel
// (SockJS raw WebSocket carrying STOMP). Public because Jetty calls the listener methods reflectively.
package standin.server;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends "o" on open, answers CONNECT with CONNECTED, keeps SUBSCRIBE ids and destinations, drops
 * them on UNSUBSCRIBE/DISCONNECT and hands SENDs to /pa/receipt to the Broadcaster. As a STOMP
 * broker does, it answers any other frame before CONNECT with an ERROR and ignores it.
 */
public final class StompSession extends Session.Listener.AbstractAutoDemanding {

    private final Broadcaster broadcaster;
    /** subscription id -> destination, in SUBSCRIBE order; guarded by this */
    final Map<String, String> subscriptions = new LinkedHashMap<>();
    private boolean connected;

    StompSession(Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Override
    public void onWebSocketOpen(Session session) {
        super.onWebSocketOpen(session);
        broadcaster.opened(this);
        sendRaw("o");
    }

    @Override
    public void onWebSocketText(String text) {
        for (String frame : Broadcaster.clientFrames(text)) {
            if (frame != null) {
                handleFrame(frame);
            }
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        broadcaster.closed(this);
    }

    @Override
    public void onWebSocketError(Throwable cause) {
        broadcaster.closed(this);
    }

    private void handleFrame(String frame) {
        int end = frame.indexOf('\u0000');
        if (end >= 0) {
            frame = frame.substring(0, end);
        }
        // STOMP heart-beats are bare end-of-lines
        while (frame.startsWith("\n") || frame.startsWith("\r")) {
            frame = frame.substring(1);
        }
        if (frame.isEmpty()) {
            return;
        }
        int headerEnd = frame.indexOf("\n\n");
        String head = headerEnd >= 0 ? frame.substring(0, headerEnd) : frame;
        String body = headerEnd >= 0 ? frame.substring(headerEnd + 2) : "";
        String[] lines = head.split("\r?\n");
        String command = lines[0].trim();
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // the first of repeated headers counts (STOMP 1.2)
            if (colon > 0 && !headers.containsKey(lines[i].substring(0, colon))) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }

        if (!connected && !"CONNECT".equals(command)) {
            sendFrame("ERROR\nmessage:" + command + " before CONNECT\n\n\u0000");
            return;
        }
        switch (command) {
            case "CONNECT":
                connected = true;
                sendFrame("CONNECTED\nversion:1.2\nheart-beat:25000,25000\nserver:stand-in\n\n\u0000");
                break;
            case "SUBSCRIBE":
                synchronized (this) {
                    subscriptions.put(headers.get("id"), headers.get("destination"));
                }
                break;
            case "UNSUBSCRIBE":
                synchronized (this) {
                    subscriptions.remove(headers.get("id"));
                }
                break;
            case "SEND":
                if ("/pa/receipt".equals(headers.get("destination"))) {
                    broadcaster.paReceipt(body);
                }
                break;
            case "DISCONNECT":
                synchronized (this) {
                    subscriptions.clear();
                }
                break;
            default:
                sendFrame("ERROR\nmessage:unknown command " + command + "\n\n\u0000");
                break;
        }
    }

    void sendFrame(String stompFrame) {
        sendRaw(Broadcaster.dataFrame(stompFrame));
    }

    synchronized void sendRaw(String text) {
        Session session = getSession();
        if (session != null && session.isOpen()) {
            session.sendText(text, Callback.NOOP);
        }
    }
}
