// Stand-in for an HTTP request library's "no connection" error (obfuscated name com.a.a.k): made
// from Volley's com.android.volley.NoConnectionError.
package com.a.a;

import com.android.volley.VolleyError;

public class k extends u {

    k(VolleyError cause) {
        super(cause);
    }
}
