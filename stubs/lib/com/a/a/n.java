// Stand-in for an HTTP request library's request class (obfuscated name com.a.a.n).
// Hands the work to Volley: n<T> is a com.android.volley.Request<T> whose Volley hooks call the
// members the app overrides (a(j) parse, b(T) deliver, k() headers, r() content type, s() body).
package com.a.a;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

public abstract class n<T> extends Request<T> {

    /**
     * Volley's errors reach errorListener as u, or as its subtypes k (no connection) and a_2
     * (authentication failure, HTTP 401 or 403).
     */
    public n(int method, String url, p.a_2 errorListener) {
        super(method, url, toVolleyListener(errorListener));
    }

    private static Response.ErrorListener toVolleyListener(final p.a_2 errorListener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorListener != null) {
                    errorListener.a(u.of(error));
                }
            }
        };
    }

    /** setShouldCache */
    public n<T> a(boolean shouldCache) {
        setShouldCache(shouldCache);
        return this;
    }

    /** setRetryPolicy */
    public n<T> a(RetryPolicy retryPolicy) {
        setRetryPolicy(retryPolicy);
        return this;
    }

    /** setTag */
    public n<T> a(Object tag) {
        setTag(tag);
        return this;
    }

    /** getTag */
    public Object b() {
        return getTag();
    }

    /** Parses the network response; runs on a Volley worker thread. */
    protected abstract p<T> a(j response);

    /** Delivers a parsed result; runs on the main thread. */
    protected abstract void b(T response);

    /** Request headers. */
    public Map<String, String> k() {
        return Collections.emptyMap();
    }

    /** Content type of the body. */
    public String r() {
        return super.getBodyContentType();
    }

    /** Request body, or null for none. */
    public byte[] s() {
        return null;
    }

    /** getCacheEntry */
    public Cache.Entry h() {
        return getCacheEntry();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        p<T> result = a(new j(response));
        return result == null ? null : result.response;
    }

    @Override
    protected void deliverResponse(T response) {
        b(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        return k();
    }

    @Override
    public String getBodyContentType() {
        return r();
    }

    @Override
    public byte[] getBody() {
        return s();
    }
}
