/*
 * Saves the downloaded bytes as splash.json in a splash folder under the app's theme directory,
 * then has ThemeHelper.loadSplash() parse it. It reports true only if that parse succeeds. All the
 * work runs in parseNetworkResponse: the old folder is deleted, the folder and file are recreated,
 * the data is written, and the time since construction is logged. If the file cannot be created,
 * the result is a VolleyError; write failures are only printed, and parsing still runs.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.utils.ThemeHelper;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.TimeUnit;

/**
 * Downloads and saves the splash.json. Then the json is parsed.
 *
 */
public class SplashDownloadRequest extends Request {
    private final Response.Listener<Boolean> listener;
    /**
     * Set in the constructor, so the logged total includes time spent queued as well as download,
     * write and parse.
     */
    private long startTimeNanos;

    public SplashDownloadRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener error) {
        super(Method.GET, url, error);
        this.listener = listener;
        startTimeNanos = System.nanoTime();
    }


    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        // getThemeDirectory() must end with a path separator, since "splash/" is appended
        // directly.
        final String themeDir = AppCore.getInstance().getThemeDirectory() + "splash/";
        final String splashLocalPath = themeDir + "splash.json";

        Timber.w("splashJsonPath: " + splashLocalPath);

        // STEP 0. Old splash needs to be deleted
        File splashDir = new File(themeDir);

        // Removes the whole previous splash folder so files from an earlier download do not
        // remain. The outcome is only logged.
        if (splashDir.exists()) {
            boolean success = com.axinom.axdroid.library.io.FileUtils.deleteDirectory(splashDir);
            Timber.d("Splash directory " + (success ? "successfully" : "was not") + " deleted");
        }

        // STEP 1. Create destination folder.
        boolean success = splashDir.mkdirs();

        // A false from mkdirs is logged here. Whether a usable file exists is decided by the
        // exists() check further down.
        Timber.d("Splash directory " + ((success) ? "successfully" : "was not") + " created");

        if (!success) {
            // the error response is not returned, so the download goes on
            Response.error(new VolleyError("Splash directory was not created"));
        }

        // STEP 2. Create destination file
        File destinationFile = new File(splashLocalPath);

        // A createNewFile failure is only printed; the following exists() check decides between
        // writing and the error result.
        if (!destinationFile.exists()) {
            try {
                destinationFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (destinationFile.exists()) {

            Timber.d("Splash file successfully created");

            // STEP 3. Write data to the file
            try {
                // "rw" mode writes from offset 0. The folder was just recreated, so the file
                // starts empty and holds exactly the response bytes.
                RandomAccessFile ramFile = new RandomAccessFile(destinationFile, "rw");
                try {
                    ramFile.write(networkResponse.data);
                } finally {
                    // The finally closes the file even when write throws. Any IOException is
                    // printed, and parsing goes ahead on whatever was written.
                    ramFile.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Timber.i("Splash loading complete");

            // STEP 4. Parse the splash file
            boolean parseSuccess = ThemeHelper.loadSplash();
            // Elapsed nanoseconds are truncated to whole milliseconds, e.g. 1,999,999 ns logs as
            // 1.
            long totalInMillis = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTimeNanos, TimeUnit.NANOSECONDS);

            Timber.d("Splash parsing complete (" + parseSuccess + ").");
            Timber.d("Total time spent: " + String.valueOf(totalInMillis) + " milliseconds");

            // Success carries getCacheEntry() rather than cache headers parsed from this response.
            return (parseSuccess ? Response.success(true, getCacheEntry()) :
                    Response.error(new VolleyError("Error while splash file parsing.")));
        } else {
            Timber.w("Unable to create splash file");
            return Response.error(new VolleyError("Unable to create splash file"));
        }
    }

    protected void notifyListener(Boolean response) {
        // The listener is called without a null check, so one must be supplied to the constructor.
        listener.onResponse(response);
    }

    @Override
    protected void deliverResponse(Object response) {
        notifyListener((Boolean) response);
    }
}
