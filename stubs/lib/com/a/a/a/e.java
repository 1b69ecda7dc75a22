// Stand-in for an HTTP request library's header parser (obfuscated name com.a.a.a.e). Hands on to
// com.android.volley.toolbox.HttpHeaderParser.
package com.a.a.a;

import com.a.a.j;
import com.android.volley.Cache;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

public class e {

    /** parseCacheHeaders */
    public static Cache.Entry a(j response) {
        return HttpHeaderParser.parseCacheHeaders(response);
    }

    /** parseCharset (ISO-8859-1 when the Content-Type names none) */
    public static String a(Map<String, String> headers) {
        return HttpHeaderParser.parseCharset(headers);
    }
}
