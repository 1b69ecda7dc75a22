/*
 * Glide image target that shows an optional progress bar while an image loads and hides it when
 * the load succeeds or fails. An optional callback hears the same three events. The callback is
 * dropped after success or failure, so each setListener call gets at most one outcome. It must be
 * set before the load starts to also receive onLoading.
 */
package com.zenritec.rave.ife.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

public class ProgressImageTarget extends GlideDrawableImageViewTarget {

    private ProgressBar progressBar;

    private ImageLoadCallback listener;


    public ProgressImageTarget(ImageView view, ProgressBar progressBar) {
        super(view);
        this.progressBar = progressBar;
    }

    @Override
    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {

        // The superclass sets the drawable on the view first, so the image is in place before the
        // bar hides and the listener runs.
        super.onResourceReady(resource, glideAnimation);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onSuccess(resource);
        }
        // Cleared so a later load on this target does not notify a stale listener.
        listener = null;
    }

    public void setListener(ImageLoadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        super.onLoadFailed(e, errorDrawable);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onFailure();
        }
        // Cleared here as on success; a retry needs setListener again to be reported.
        listener = null;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        // The listener is not cleared here, because a success or failure callback must still
        // follow.
        super.onLoadStarted(placeholder);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (listener != null) {
            listener.onLoading();
        }
    }

    public interface ImageLoadCallback {

        void onLoading();

        void onSuccess(Drawable resource);

        void onFailure();

    }

}
