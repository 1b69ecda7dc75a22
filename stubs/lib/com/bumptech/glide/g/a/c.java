// Stand-in for an image loader's animation type (obfuscated name com.bumptech.glide.g.a.c). The
// target g.b.c wraps Glide 3's com.bumptech.glide.request.animation.GlideAnimation in it.
package com.bumptech.glide.g.a;

import com.bumptech.glide.request.animation.GlideAnimation;

public interface c<R> {

    /**
     * Animates the change to current on the view behind adapter; false when it did not set the
     * drawable, so the caller sets it.
     */
    boolean a(R current, GlideAnimation.ViewAdapter adapter);
}
