// Stand-in for an image loader's ImageView target (obfuscated name com.bumptech.glide.g.b.c): a Glide
// 3 ImageViewTarget<GlideDrawable>, so Glide.with(ctx).load(url).into(target) loads through it. Glide's
// callbacks reach the overridable members a(Drawable, animation) (resource ready), a(Exception,
// Drawable) (load failed) and c(Drawable) (load started).
package com.bumptech.glide.g.b;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ImageViewTarget;

public class c extends ImageViewTarget<GlideDrawable> {

    public c(ImageView view) {
        super(view);
    }

    /** onResourceReady: shows the drawable, through the animation when there is one. */
    public void a(Drawable resource, com.bumptech.glide.g.a.c<? super Drawable> animation) {
        if (animation == null || !animation.a(resource, this)) {
            view.setImageDrawable(resource);
        }
    }

    /** onLoadFailed: shows the error drawable. */
    public void a(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
    }

    /** onLoadStarted: shows the placeholder. */
    public void c(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public void onResourceReady(GlideDrawable resource, final GlideAnimation<? super GlideDrawable> glideAnimation) {
        com.bumptech.glide.g.a.c<Drawable> animation = null;
        if (glideAnimation != null) {
            animation = new com.bumptech.glide.g.a.c<Drawable>() {
                @Override
                public boolean a(Drawable current, GlideAnimation.ViewAdapter adapter) {
                    return glideAnimation.animate((GlideDrawable) current, adapter);
                }
            };
        }
        a(resource, animation);
        // An animated image (GIF) plays as soon as it is shown.
        resource.start();
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        a(e, errorDrawable);
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        c(placeholder);
    }

    @Override
    protected void setResource(GlideDrawable resource) {
        view.setImageDrawable(resource);
    }
}
