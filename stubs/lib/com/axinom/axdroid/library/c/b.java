// Stand-in for a small Android utility library's preference helper (obfuscated name
// com.axinom.axdroid.library.c.b). Hands on to the default android.content.SharedPreferences.
package com.axinom.axdroid.library.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class b {

    /** The app's default shared preferences. */
    public static SharedPreferences a(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Stores a boolean preference. */
    public static void a(Context context, String key, boolean value) {
        a(context).edit().putBoolean(key, value).apply();
    }
}
