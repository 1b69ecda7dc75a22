// Stand-in for an HTTP request library's response class (obfuscated name com.a.a.p) with its
// listener types. Hands on to com.android.volley.Response.
package com.a.a;

import com.android.volley.Cache;
import com.android.volley.Response;

public class p<T> {

    final Response<T> response;

    private p(Response<T> response) {
        this.response = response;
    }

    /** Response.success */
    public static <T> p<T> a(T result, Cache.Entry cacheEntry) {
        return new p<>(Response.success(result, cacheEntry));
    }

    /** Response.error */
    public static <T> p<T> a(u error) {
        return new p<>(Response.<T>error(error));
    }

    /** Response.Listener */
    public interface b<T> {
        void a(T response);
    }

    /** Response.ErrorListener */
    public interface a_2 {
        void a(u error);
    }
}
