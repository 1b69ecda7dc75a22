/*
 * Turns server text that may hold simple HTML into styled text, and for single labels also trims
 * whitespace left at its end.
 */
package com.zenritec.rave.ife.utils;

import android.text.Html;
import android.text.Spanned;

/**
 * Server texts, which may hold simple HTML, as styled text for views.
 */
public class TextFormatter {

    /**
     * Null gives empty text.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }

    /**
     * fromHtml without the trailing line breaks that block tags leave, for single labels.
     */
    public static CharSequence format(String text) {
        Spanned spanned = fromHtml(text);
        int end = spanned.length();
        // Walks end back over trailing whitespace only, so leading spaces stay and all-whitespace
        // input gives an empty sequence.
        while (end > 0 && Character.isWhitespace(spanned.charAt(end - 1))) {
            end--;
        }
        return spanned.subSequence(0, end);
    }
}
