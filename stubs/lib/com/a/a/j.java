// Stand-in for an HTTP request library's network response (obfuscated name com.a.a.j): a
// com.android.volley.NetworkResponse with the short field names the app reads.
package com.a.a;

import com.android.volley.NetworkResponse;

import java.util.Map;

public class j extends NetworkResponse {

    /** HTTP status code. */
    public final int a;
    /** Response body. */
    public final byte[] b;
    /** Response headers. */
    public final Map<String, String> c;

    j(NetworkResponse response) {
        super(response.statusCode, response.data, response.notModified, response.networkTimeMs, response.allHeaders);
        a = response.statusCode;
        b = response.data;
        c = response.headers;
    }
}
