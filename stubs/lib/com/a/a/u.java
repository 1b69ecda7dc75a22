// Stand-in for an HTTP request library's error class (obfuscated name com.a.a.u). It is a
// com.android.volley.VolleyError, so a parse result p.a(u) goes through Volley unchanged; errors
// Volley raises itself are wrapped (see of()).
package com.a.a;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

public class u extends VolleyError {

    /** The network response, or null when there was none. */
    public final j a;

    private final long networkTimeMs;

    public u(String message) {
        super(message);
        a = null;
        networkTimeMs = 0;
    }

    u(VolleyError cause) {
        super(cause.getMessage(), cause);
        a = cause.networkResponse == null ? null : new j(cause.networkResponse);
        networkTimeMs = cause.getNetworkTimeMs();
    }

    /** Network time in ms. */
    public long a() {
        return networkTimeMs > 0 ? networkTimeMs : getNetworkTimeMs();
    }

    static u of(VolleyError error) {
        if (error instanceof u) {
            return (u) error;
        } else if (error instanceof NoConnectionError) {
            return new k(error);
        } else if (error instanceof AuthFailureError) {
            return new a_2(error);
        }
        return new u(error);
    }
}
