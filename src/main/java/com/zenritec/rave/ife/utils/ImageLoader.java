/*
 * Wraps Glide so that each load goes into a new ProgressImageTarget, built from the image view, an
 * optional progress bar and an optional callback.
 */
package com.zenritec.rave.ife.utils;

import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.zenritec.rave.ife.views.ProgressImageTarget;

/**
 * Loads images from URLs into image views, showing an optional progress bar meanwhile.
 */
public class ImageLoader {

    /**
     * This overload passes null as the callback; the next one passes null as the progress bar.
     */
    public static void load(String url, ImageView imageView, ProgressBar progressBar) {
        load(url, imageView, progressBar, null);
    }

    public static void load(ImageView imageView, String url, ProgressImageTarget.ImageLoadCallback callback) {
        load(url, imageView, null, callback);
    }

    public static void load(String url, ImageView imageView, ProgressBar progressBar, ProgressImageTarget.ImageLoadCallback callback) {
        ProgressImageTarget target = new ProgressImageTarget(imageView, progressBar);
        target.setListener(callback);
        // Glide is bound to the image view's context.
        Glide.with(imageView.getContext()).load(url).into(target);
    }
}
