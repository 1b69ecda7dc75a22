// Stand-in for an image loader's entry object (obfuscated name com.bumptech.glide.e_2). Hands on to
// Glide 3 (com.bumptech.glide.Glide).
package com.bumptech.glide;

import android.content.Context;

public class e_2 {

    private final Glide glide;

    private e_2(Glide glide) {
        this.glide = glide;
    }

    /** Glide.get */
    public static e_2 a(Context context) {
        return new e_2(Glide.get(context));
    }

    /** clearMemory (main thread only) */
    public void e() {
        glide.clearMemory();
    }
}
