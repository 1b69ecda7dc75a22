// Stand-in for a small Android utility library's duration text
// (com.axinom.axdroid.library.time.TimeFormatter). Plain Java.
package com.axinom.axdroid.library.time;

import java.util.Locale;

public class TimeFormatter {

    /** A duration in ms as two-digit hours, minutes and seconds, e.g. 205000 gives "00:03:25". */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
