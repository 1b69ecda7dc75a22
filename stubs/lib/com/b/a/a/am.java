// Stand-in for a WebSocket client library's socket factory (obfuscated name com.b.a.a.am). Hands on
// to com.neovisionaries.ws.client.WebSocketFactory.
package com.b.a.a;

import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;

public class am {

    private final WebSocketFactory factory = new WebSocketFactory();

    /** setConnectionTimeout (ms) */
    public am a(int timeoutMs) {
        factory.setConnectionTimeout(timeoutMs);
        return this;
    }

    /** createSocket(uri, timeout); the socket is not connected yet. */
    public ah a(String uri, int timeoutMs) throws IOException {
        return new ah(factory.createSocket(uri, timeoutMs));
    }
}
