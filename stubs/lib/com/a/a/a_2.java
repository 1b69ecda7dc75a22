// Stand-in for an HTTP request library's authentication error (obfuscated name com.a.a.a_2): made
// from Volley's com.android.volley.AuthFailureError (HTTP 401 or 403); a.a holds the response.
package com.a.a;

import com.android.volley.VolleyError;

public class a_2 extends u {

    a_2(VolleyError cause) {
        super(cause);
    }
}
