/*
 * GETs a plain-text version string from ServerUrls.getVersionCheckUrl() and compares it in
 * checkVersion with the app version written as a literal. A true result from
 * VersionUtils.isNewerVersion is delivered as success. A false result is reported as a VolleyError
 * reading "Application is up to date". A null response, or any status other than 200 or 304,
 * becomes an error that names the status.
 */
package com.zenritec.rave.ife.request;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.config.ServerUrls;

import timber.log.Timber;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class VersionCheckRequest extends Request {
    private Response.Listener<Boolean> listener;

    public VersionCheckRequest(Response.Listener<Boolean> listener, Response.ErrorListener error) {
        super(Method.GET, ServerUrls.getVersionCheckUrl(), error);
        this.listener = listener;
        // Caching is off, so each check asks the server again.
        setShouldCache(false);
    }

    private Boolean checkVersion(String serverVersion) {
        if (!TextUtils.isEmpty(serverVersion)) {
            // Trimming removes surrounding whitespace such as a trailing newline before comparing.
            // A null or empty string is passed on untouched.
            serverVersion = serverVersion.trim();
        }
        Timber.d("version check: server(" + serverVersion + ") vs app(2.0.81.1)");
        // The app version is this literal, not read from the installed package. Whatever
        // isNewerVersion returns alone decides success or error in parseNetworkResponse.
        return com.axinom.axdroid.library.util.VersionUtils.isNewerVersion("2.0.81.1", serverVersion);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        String data;
        Response<Boolean> result;

        if (networkResponse != null && (networkResponse.statusCode == 200 || networkResponse.statusCode == 304)) {

            try {
                // Decodes with the charset named in the response headers. If that name is
                // unsupported, it falls back to the platform default.
                data = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers));
            } catch (UnsupportedEncodingException e) {
                data = new String(networkResponse.data);
            }

            result = checkVersion(data) ? Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(networkResponse))
                    : Response.error(new VolleyError("Application is up to date"));

        } else {
            // A 404 gives "Request returns 404 status"; a null response gives "Request returns
            // response is null status".
            result = Response.error(new VolleyError("Request returns " + (networkResponse != null ? networkResponse.statusCode : "response is null") + " status"));
        }

        return result;
    }

    /**
     * Delivery is skipped when no listener was supplied.
     */
    protected void notifyListener(Boolean response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        notifyListener((Boolean) response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Only this single Content-Type entry is sent. No default or pairing headers are added.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain");
        return headers;
    }
}
