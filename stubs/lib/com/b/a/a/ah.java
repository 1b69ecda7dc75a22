// Stand-in for a WebSocket client library's socket (obfuscated name com.b.a.a.ah). Hands on to
// com.neovisionaries.ws.client.WebSocket. Listener callbacks (ai) are delivered on the main thread,
// in the order the socket raised them.
package com.b.a.a;

import android.os.Handler;
import android.os.Looper;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ah {

    private final WebSocket socket;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ai, WebSocketAdapter> bridges = new HashMap<>();

    ah(WebSocket socket) {
        this.socket = socket;
    }

    /** isOpen */
    public boolean a() {
        return socket.isOpen();
    }

    /** sendText */
    public ah a(String text) {
        socket.sendText(text);
        return this;
    }

    /** addListener */
    public ah a(ai listener) {
        WebSocketAdapter bridge = new Bridge(listener);
        synchronized (bridges) {
            bridges.put(listener, bridge);
        }
        socket.addListener(bridge);
        return this;
    }

    /** removeListener */
    public ah b(ai listener) {
        WebSocketAdapter bridge;
        synchronized (bridges) {
            bridge = bridges.remove(listener);
        }
        if (bridge != null) {
            socket.removeListener(bridge);
        }
        return this;
    }

    /** connectAsynchronously */
    public ah h() {
        socket.connectAsynchronously();
        return this;
    }

    /** disconnect */
    public ah i() {
        socket.disconnect();
        return this;
    }

    /** Passes the socket's events to an ai on the main thread, while that ai is still added. */
    private class Bridge extends WebSocketAdapter {
        private final ai listener;

        Bridge(ai listener) {
            this.listener = listener;
        }

        private void post(Runnable event) {
            mainHandler.post(event);
        }

        private boolean added() {
            synchronized (bridges) {
                return bridges.get(listener) == this;
            }
        }

        @Override
        public void onTextMessage(WebSocket websocket, final String text) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (added()) {
                        listener.a(ah.this, text);
                    }
                }
            });
        }

        @Override
        public void onConnected(WebSocket websocket, final Map<String, List<String>> headers) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (added()) {
                        listener.a(ah.this, headers);
                    }
                }
            });
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, final byte[] binary) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (added()) {
                        listener.a(ah.this, binary);
                    }
                }
            });
        }

        @Override
        public void onDisconnected(WebSocket websocket, final WebSocketFrame serverCloseFrame,
                                   final WebSocketFrame clientCloseFrame, final boolean closedByServer) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (added()) {
                        listener.a(ah.this, an.of(serverCloseFrame), an.of(clientCloseFrame), closedByServer);
                    }
                }
            });
        }

        @Override
        public void onConnectError(WebSocket websocket, final WebSocketException exception) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (added()) {
                        listener.a(ah.this, new ak(exception));
                    }
                }
            });
        }

        @Override
        public void onError(WebSocket websocket, final WebSocketException cause) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (added()) {
                        listener.b(ah.this, new ak(cause));
                    }
                }
            });
        }
    }
}
