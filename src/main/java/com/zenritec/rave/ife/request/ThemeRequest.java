/*
 * Replaces the installed theme with a downloaded zip. On Volley's network thread,
 * parseNetworkResponse clears the theme directory, unpacks the archive into it, and then loads the
 * manifest and the home pager through ThemeHelper. Only the manifest decides success; the home
 * pager's load is not checked. The error listener goes straight to Volley, so errors here bypass
 * AppCore's handling.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.utils.ThemeHelper;

import timber.log.Timber;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the branding zip, unpacks it into the theme directory in place of the old theme and
 * parses its manifest and home pager. Delivers TRUE once the manifest is loaded.
 */
public class ThemeRequest extends Request<Boolean> {

    private final Response.Listener<Boolean> listener;

    public ThemeRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener error) {
        super(Method.GET, url, error);
        this.listener = listener;
        // With caching off, each call downloads the current archive rather than a stored copy.
        setShouldCache(false);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        File themeDir = new File(AppCore.getInstance().getThemeDirectory());
        // Deleting first keeps files of the old theme from mixing with the new one.
        com.axinom.axdroid.library.io.FileUtils.deleteDirectory(themeDir);

        try {
            unzip(networkResponse.data, themeDir);
        } catch (IOException e) {
            Timber.d(e, "Theme could not be unpacked");
            return Response.error(new VolleyError("Theme could not be unpacked: " + e.getMessage()));
        }

        if (!ThemeHelper.loadManifest()) {
            return Response.error(new VolleyError("Theme manifest could not be parsed"));
        }
        ThemeHelper.loadHomePager();
        return Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    private static void unzip(byte[] zip, File targetDir) throws IOException {
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // getNextEntry moves the stream to the next entry's data. read returns -1 at the end
            // of that entry, not at the end of the archive.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(targetDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are created here for files whose directory entries come later
                // in the archive or are absent.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Closing in finally releases each file even when a write fails.
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    @Override
    protected void deliverResponse(Boolean response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
