/*
 * Sends every Timber log line to the platform log at the priority Timber gives, under one tag for
 * the whole app.
 */
package com.zenritec.rave.ife.logging;

import android.text.TextUtils;
import android.util.Log;

import timber.log.Timber;

/**
 * The app's log tree: writes each line to android.util.Log under the tag set at start-up
 * (BaseApp); Timber has already added the stack trace of a given throwable to the message.
 */
public class LogTree extends Timber.Tree {

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // The tag Timber passes in is always replaced, and the throwable is not printed on its
        // own.
        tag = com.axinom.axdroid.library.util.AppInfo.appName;
        // When the app name is null or empty, "rave" is used as the tag.
        if (TextUtils.isEmpty(tag)) {
            tag = "rave";
        }
        Log.println(priority, tag, message);
    }
}
