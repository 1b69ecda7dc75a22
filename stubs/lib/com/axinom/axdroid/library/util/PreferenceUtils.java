// Stand-in for a small Android utility library's preference helper
// (com.axinom.axdroid.library.util.PreferenceUtils). Hands on to the default android.content.SharedPreferences.
package com.axinom.axdroid.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtils {

    /** The app's default shared preferences. */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Stores a boolean preference. */
    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
