package com.zenritec.rave.ife.request;

import android.text.TextUtils;

import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a.a.u;
import com.zenritec.rave.ife.config.ServerUrls;

import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the server's version string and reports TRUE only when the comparison against the
 * built-in app version succeeds. Any other outcome reaches the error listener.
 */
public class VersionCheckRequest extends n {
    private p.b<Boolean> listener;

    public VersionCheckRequest(p.b<Boolean> listener, p.a_2 error) {
        super(0, ServerUrls.getVersionCheckUrl(), error);
        this.listener = listener;
        a(false);
    }

    /**
     * Null or empty input is passed on untrimmed. Otherwise surrounding whitespace, such as a
     * trailing newline, is stripped before the comparison.
     */
    private Boolean checkVersion(String serverVersion) {
        if (!TextUtils.isEmpty(serverVersion)) {
            serverVersion = serverVersion.trim();
        }
        Timber.d("version check: server(" + serverVersion + ") vs app(2.0.81.1)");
        return com.axinom.axdroid.library.util.VersionUtils.isNewerVersion("2.0.81.1", serverVersion);
    }

    @Override
    protected p<Boolean> a(j networkResponse) {
        String data;
        p<Boolean> result;

        // 304 counts as success alongside 200. A null response falls into the error branch.
        if (networkResponse != null && (networkResponse.a == 200 || networkResponse.a == 304)) {

            try {
                data = new String(networkResponse.b, com.a.a.a.e.a(networkResponse.c));
            } catch (UnsupportedEncodingException e) {
                // If the response charset is unsupported, the body is decoded with the platform
                // default charset.
                data = new String(networkResponse.b);
            }

            // A false comparison is delivered as an error carrying "Application is up to date", so
            // the success listener only ever sees TRUE.
            result = checkVersion(data) ? p.a(Boolean.TRUE, com.a.a.a.e.a(networkResponse))
                    : p.a(new u("Application is up to date"));

        } else {
            result = p.a(new u("Request returns " + (networkResponse != null ? networkResponse.a : "response is null") + " status"));
        }

        return result;
    }

    protected void notifyListener(Boolean response) {
        if (listener != null) {
            listener.a(response);
        }
    }

    @Override
    protected void b(Object response) {
        notifyListener((Boolean) response);
    }

    @Override
    public Map<String, String> k() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        return headers;
    }
}
