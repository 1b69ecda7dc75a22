// Stand-in for a WebSocket client library's listener adapter (obfuscated name com.b.a.a.ai): empty
// callbacks to override. ah bridges com.neovisionaries.ws.client.WebSocketAdapter events to them.
package com.b.a.a;

import java.util.List;
import java.util.Map;

public class ai {

    /** onTextMessage */
    public void a(ah websocket, String text) {
    }

    /** onConnected */
    public void a(ah websocket, Map<String, List<String>> headers) {
    }

    /** onBinaryMessage */
    public void a(ah websocket, byte[] binary) {
    }

    /** onDisconnected; a frame is null when none was exchanged. */
    public void a(ah websocket, an serverCloseFrame, an clientCloseFrame, boolean closedByServer) {
    }

    /** onConnectError: the connection could not be opened. */
    public void a(ah websocket, ak exception) {
    }

    /** onError: any error on an open connection. */
    public void b(ah websocket, ak exception) {
    }
}
