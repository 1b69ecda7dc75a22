/*
 * Small view helpers: asset fonts cached by file name, short toasts, and a separator appended to
 * text being built.
 */
package com.zenritec.rave.ife.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Fonts from the assets, toasts and text separators.
 */
public class ViewUtils {

    /**
     * Filled on the first request for each name and never cleared, so every loaded Typeface stays
     * referenced from then on.
     */
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static void setFont(TextView view, String fontName) {
        view.setTypeface(getTypeface(fontName, view.getContext()));
    }

    /**
     * The font file of that name in the assets, loaded once.
     */
    public static synchronized Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = typefaces.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            typefaces.put(fontName, typeface);
        }
        return typeface;
    }

    public static void showToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void appendSeparator(SpannableStringBuilder builder) {
        builder.append(" | ");
    }
}
