// Stand-in for an HTTP request library's queue factory (obfuscated name com.a.a.a.k). Builds and
// starts a Volley com.android.volley.RequestQueue over the given stack, with Volley's disk cache
// in <cache dir>/volley, as Volley.newRequestQueue does (without its path for old platforms).
package com.a.a.a;

import android.content.Context;

import com.a.a.o;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class k {

    /** newRequestQueue */
    public static o a(Context context, g stack) {
        RequestQueue queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")), new BasicNetwork(stack));
        queue.start();
        return new o(queue);
    }
}
