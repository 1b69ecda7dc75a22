package com.zenritec.rave.ife.logging;

import android.text.TextUtils;
import android.util.Log;

/**
 * The app's log tree: writes each line to android.util.Log under the tag set at start-up
 * (BaseApp), with the stack trace of a given throwable.
 */
public class LogTree extends a.a.a_2.a {

    @Override
    protected void log(int priority, String message, Throwable t) {
        String tag = com.axinom.axdroid.library.b.a_2.a;
        if (TextUtils.isEmpty(tag)) {
            tag = "rave";
        }
        if (t != null) {
            message = message + "\n" + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, message);
    }
}
