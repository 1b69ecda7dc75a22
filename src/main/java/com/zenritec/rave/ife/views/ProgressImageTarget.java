package com.zenritec.rave.ife.views;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Pairs an ImageView with an optional ProgressBar and an optional one-shot callback.
 */
public class ProgressImageTarget extends com.bumptech.glide.g.b.c {

    private ProgressBar progressBar;

    private ImageLoadCallback listener;


    public ProgressImageTarget(ImageView view, ProgressBar progressBar) {
        super(view);
        this.progressBar = progressBar;
    }

    @Override
    public void a(Drawable resource, com.bumptech.glide.g.a.c<? super Drawable> glideAnimation) {

        super.a(resource, glideAnimation);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onSuccess(resource);
        }
        listener = null;
    }

    public void setListener(ImageLoadCallback listener) {
        this.listener = listener;
    }

    @Override
    public void a(Exception e, Drawable errorDrawable) {
        super.a(e, errorDrawable);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (listener != null) {
            listener.onFailure();
        }
        listener = null;
    }

    @Override
    public void c(Drawable placeholder) {
        super.c(placeholder);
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
