// Stand-in for a WebSocket client library's exception (obfuscated name com.b.a.a.ak): wraps a
// com.neovisionaries.ws.client.WebSocketException (its cause).
package com.b.a.a;

import com.neovisionaries.ws.client.WebSocketException;

public class ak extends Exception {

    ak(WebSocketException cause) {
        super(cause.getMessage(), cause);
    }
}
