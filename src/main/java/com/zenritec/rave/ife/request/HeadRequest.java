package com.zenritec.rave.ife.request;

import com.a.a.j;
import com.a.a.n;
import com.a.a.p;
import com.a.a.u;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.request.retry.RetryPolicy;
import com.zenritec.rave.ife.utils.DeviceUtils;
import com.zenritec.rave.ife.utils.HttpHeaders;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Connectivity probe. A 200 or 304 reply yields TRUE, and any other status or a null response
 * becomes an error.
 */
public class HeadRequest extends n {
    private p.b<Boolean> listener;

    public HeadRequest(String url, p.b<Boolean> listener, p.a_2 error) {
        super(0, url, error);
        this.listener = listener;
        a(false);
        // Replaces the inherited retry policy with one built from 2500.
        a(new RetryPolicy(2500));
    }

    @Override
    protected p<Boolean> a(j networkResponse) {
        p<Boolean> result;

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
        // The cast holds because parsing only ever produces Boolean results.
        notifyListener((Boolean) response);
    }

    @Override
    public Map<String, String> k() {
        return HttpHeaders.getDefaultHeaders();
    }

    @Override
    public String r() {
        return String.format("application/vnd.sampleife-v%shal+json;charset=UTF-8", ServerUrls.apiVersion);
    }

    @Override
    public byte[] s() {
        // The body is the device JSON encoded as UTF-8. It stays null when there is no device JSON
        // or when encoding fails.
        byte[] data = null;
        try {
            data = DeviceUtils.getDeviceJson() == null ? null : DeviceUtils.getDeviceJson().getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return data;
    }
}
