// Stand-in for a small Android utility library's time text (obfuscated name
// com.axinom.axdroid.library.e.a_2). Plain Java.
package com.axinom.axdroid.library.e;

import java.util.Locale;

public class a_2 {

    /**
     * Time to destination in minutes as hours and minutes, e.g. 125 gives "2:05" and 45 gives
     * "0:45".
     */
    public static String c(int minutes) {
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }
}
