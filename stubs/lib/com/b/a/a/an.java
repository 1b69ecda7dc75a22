// Stand-in for a WebSocket client library's frame (obfuscated name com.b.a.a.an). Hands on to
// com.neovisionaries.ws.client.WebSocketFrame.
package com.b.a.a;

import com.neovisionaries.ws.client.WebSocketFrame;

public class an {

    private final WebSocketFrame frame;

    private an(WebSocketFrame frame) {
        this.frame = frame;
    }

    static an of(WebSocketFrame frame) {
        return frame == null ? null : new an(frame);
    }

    /** getCloseCode */
    public int q() {
        return frame.getCloseCode();
    }

    /** getCloseReason */
    public String r() {
        return frame.getCloseReason();
    }
}
