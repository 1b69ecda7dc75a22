// Stand-in for a small Android utility library's random ids
// (com.axinom.axdroid.library.util.RandomUtils). Plain java.util.Random.
package com.axinom.axdroid.library.util;

import java.util.Locale;
import java.util.Random;

public class RandomUtils {

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random random = new Random();

    /** length random characters from a-z and 0-9. */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }

    /** A SockJS server id: three digits, "000" to "999". */
    public static String randomServerId() {
        return String.format(Locale.US, "%03d", random.nextInt(1000));
    }
}
