// Stand-in for a small Android utility library's view helpers
// (com.axinom.axdroid.library.views.ViewUtils). Hands on to android.view.View and Drawable.
package com.axinom.axdroid.library.views;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {

    /** Sets a view's background drawable. */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Tints the drawable in place with color, keeping its shape (its alpha). */
    public static void tint(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
