// Stand-in for a small Android utility library's API level checks
// (com.axinom.axdroid.library.util.ApiLevel). Reads android.os.Build.VERSION.
package com.axinom.axdroid.library.util;

import android.os.Build;

public class ApiLevel {

    /** Android 4.1 (API 16) or later. */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
