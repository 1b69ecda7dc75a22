package com.zenritec.rave.ife.request;

import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a.a.u;
import com.zenritec.rave.ife.request.retry.RetryPolicy;

import timber.log.Timber;

import java.util.concurrent.TimeUnit;

/**
 * A timed HEAD request to the server. Used to check the connection to the server and log the response time.
 *
 */
public class TimedHeadRequest extends n {
    private p.b<Boolean> listener;
    private long startTimeNanos;

    public TimedHeadRequest(String url, p.b<Boolean> listener, p.a_2 error) {
        // Uses method 4. The start time is taken at construction, so the logged duration includes
        // queueing and retries, not only the round trip.
        super(4, url, error);
        this.listener = listener;
        startTimeNanos = System.nanoTime();
        a(false);
        a(new RetryPolicy(2500));
    }

    @Override
    protected p<Boolean> a(j networkResponse) {
        p<Boolean> result;

        // Logged before the status check, so failed probes are timed too. The conversion
        // truncates: 2,999,999 ns logs as 2.
        Timber.d("Head request completed in: " + String.valueOf(
                TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTimeNanos, TimeUnit.NANOSECONDS))
                + " milliseconds");

        if (networkResponse != null && (networkResponse.a == 200 || networkResponse.a == 304)) {

            result = p.a(Boolean.TRUE, com.a.a.a.e.a(networkResponse));

        } else {
            result = p.a(new u("Head request returns non 200 status"));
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
}
