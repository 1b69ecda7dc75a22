// Stand-in for a small Android utility library's duration and time texts
// (com.axinom.axdroid.library.time.TimeFormatter). Plain Java.
package com.axinom.axdroid.library.time;

import java.util.Locale;

public class TimeFormatter {

    /** A duration in ms as two-digit hours, minutes and seconds, e.g. 205000 gives "00:03:25". */
    public static String formatDuration(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * A time in seconds as hours and minutes, e.g. 7500 gives "2:05" and 2700 gives "0:45".
     */
    public static String formatHoursMinutes(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 3600, seconds % 3600 / 60);
    }
}
