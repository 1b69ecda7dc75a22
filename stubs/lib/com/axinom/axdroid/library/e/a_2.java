// Stand-in for a small Android utility library's time text (obfuscated name
// com.axinom.axdroid.library.e.a_2). Plain Java.
package com.axinom.axdroid.library.e;

import java.util.Locale;

public class a_2 {

    /**
     * Time to destination in seconds as hours and minutes, e.g. 7500 gives "2:05" and 2700 gives
     * "0:45".
     */
    public static String c(int seconds) {
        return String.format(Locale.US, "%d:%02d", seconds / 3600, seconds % 3600 / 60);
    }
}
