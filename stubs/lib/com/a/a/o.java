// Stand-in for an HTTP request library's request queue (obfuscated name com.a.a.o). Hands on to a
// com.android.volley.RequestQueue; replies are delivered on the main thread.
package com.a.a;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class o {

    private final RequestQueue queue;

    public o(RequestQueue queue) {
        this.queue = queue;
    }

    /** add */
    public <T> n<T> a(n<T> request) {
        queue.add(request);
        return request;
    }

    /** cancelAll with a filter */
    public void a(final a_2 filter) {
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request instanceof n && filter.a((n<?>) request);
            }
        });
    }

    /** RequestFilter */
    public interface a_2 {
        boolean a(n<?> request);
    }
}
