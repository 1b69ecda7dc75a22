package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.request.retry.RetryPolicy;

import timber.log.Timber;

import java.util.concurrent.TimeUnit;

/**
 * A timed HEAD request to the server. Used to check the connection to the server and log the response time.
 *
 */
public class TimedHeadRequest extends Request {
    private Response.Listener<Boolean> listener;
    private long startTimeNanos;

    public TimedHeadRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener error) {
        // Uses HEAD. The start time is taken at construction, so the logged duration includes
        // queueing and retries, not only the round trip.
        super(Method.HEAD, url, error);
        this.listener = listener;
        startTimeNanos = System.nanoTime();
        setShouldCache(false);
        setRetryPolicy(new RetryPolicy(2500));
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<Boolean> result;

        // Logged before the status check, so failed probes are timed too. The conversion
        // truncates: 2,999,999 ns logs as 2.
        Timber.d("Head request completed in: " + String.valueOf(
                TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTimeNanos, TimeUnit.NANOSECONDS))
                + " milliseconds");

        if (networkResponse != null && (networkResponse.statusCode == 200 || networkResponse.statusCode == 304)) {

            result = Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(networkResponse));

        } else {
            result = Response.error(new VolleyError("Head request returns non 200 status"));
        }

        return result;
    }
    protected void notifyListener(Boolean response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        notifyListener((Boolean) response);
    }
}
