// Stand-in for a small Android utility library's screen helper
// (com.axinom.axdroid.library.util.DisplayUtils). Plain Java.
package com.axinom.axdroid.library.util;

public class DisplayUtils {

    /**
     * The density bucket for a display density (DisplayMetrics.density): up to 0.75 "ldpi", 1
     * "mdpi", 1.5 "hdpi", 2 "xhdpi", 3 "xxhdpi", above "xxxhdpi".
     */
    public static String getDensityName(float density) {
        if (density <= 0.75f) {
            return "ldpi";
        } else if (density <= 1.0f) {
            return "mdpi";
        } else if (density <= 1.5f) {
            return "hdpi";
        } else if (density <= 2.0f) {
            return "xhdpi";
        } else if (density <= 3.0f) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }
}
