// Stand-in for a small Android utility library's settings holder
// (com.axinom.axdroid.library.util.AppInfo): the app's name, set at start-up and used as the log tag.
package com.axinom.axdroid.library.util;

public class AppInfo {

    public static String appName;
}
