/*
 * Probes a URL and reports true when the server answers 200 or 304. Any other status, or a null
 * response, becomes a VolleyError. The request is sent as a GET with default headers. Its body is
 * the device JSON from DeviceUtils in UTF-8, and its content type carries ServerUrls.apiVersion.
 * Caching is off and a custom RetryPolicy is set.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.request.retry.RetryPolicy;
import com.zenritec.rave.ife.utils.DeviceUtils;
import com.zenritec.rave.ife.utils.HttpHeaders;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HeadRequest extends Request {
    private Response.Listener<Boolean> listener;

    public HeadRequest(String url, Response.Listener<Boolean> listener, Response.ErrorListener error) {
        super(Method.GET, url, error);
        this.listener = listener;
        setShouldCache(false);
        // Replaces Volley's default retry policy with the project's RetryPolicy, built with 2500.
        setRetryPolicy(new RetryPolicy(2500));
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<Boolean> result;

        // A 304 counts as success as well, so a not-modified answer still reports the server as
        // reachable.
        if (networkResponse != null && (networkResponse.statusCode == 200 || networkResponse.statusCode == 304)) {

            result = Response.success(Boolean.TRUE, HttpHeaderParser.parseCacheHeaders(networkResponse));

        } else {
            result = Response.error(new VolleyError("Head request returns non 200 status"));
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
        return HttpHeaders.getDefaultHeaders();
    }

    @Override
    public String getBodyContentType() {
        // The version is read from ServerUrls.apiVersion on each call, e.g. a value of 3 gives
        // application/vnd.sampleife-v3hal+json;charset=UTF-8.
        return String.format("application/vnd.sampleife-v%shal+json;charset=UTF-8", ServerUrls.apiVersion);
    }

    @Override
    public byte[] getBody() {
        byte[] data = null;
        try {
            // getDeviceJson is called twice, once for the null check and once for the bytes. A
            // null result means no body, and an encoding failure is printed and also leaves the
            // body null.
            data = DeviceUtils.getDeviceJson() == null ? null : DeviceUtils.getDeviceJson().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }
}
