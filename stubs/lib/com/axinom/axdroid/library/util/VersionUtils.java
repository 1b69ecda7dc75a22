// Stand-in for a small Android utility library's version comparison
// (com.axinom.axdroid.library.util.VersionUtils). Plain Java.
package com.axinom.axdroid.library.util;

import android.text.TextUtils;

public class VersionUtils {

    /**
     * True when serverVersion is newer than appVersion. Versions are compared part by part as
     * numbers ("2.0.81.1" < "2.0.82" < "2.1"); a missing part counts as 0, and only the leading
     * digits of a part count. A null or empty server version is never newer.
     */
    public static boolean isNewerVersion(String appVersion, String serverVersion) {
        if (TextUtils.isEmpty(serverVersion)) {
            return false;
        }
        String[] app = appVersion == null ? new String[0] : appVersion.trim().split("\\.");
        String[] server = serverVersion.trim().split("\\.");
        for (int i = 0; i < Math.max(app.length, server.length); i++) {
            long appPart = i < app.length ? number(app[i]) : 0;
            long serverPart = i < server.length ? number(server[i]) : 0;
            if (serverPart != appPart) {
                return serverPart > appPart;
            }
        }
        return false;
    }

    private static long number(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
