// Stand-in for a small Android utility library's time conversion
// (com.axinom.axdroid.library.util.TimeUtils). Plain Java.
package com.axinom.axdroid.library.util;

public class TimeUtils {

    /** Whole minutes in a duration in ms, e.g. 5400000 gives 90. */
    public static long millisToMinutes(long millis) {
        return millis / 60000;
    }
}
