package com.zenritec.rave.ife.request.retry;

import com.android.volley.DefaultRetryPolicy;

/**
 * The default retries with a timeout of its own.
 */
public class RetryPolicy extends DefaultRetryPolicy {

    public RetryPolicy(int timeoutMs) {
        super(timeoutMs, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
    }
}
