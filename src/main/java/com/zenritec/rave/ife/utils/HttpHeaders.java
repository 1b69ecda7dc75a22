package com.zenritec.rave.ife.utils;

import com.zenritec.rave.ife.application.AppCore;

import java.util.HashMap;
import java.util.Map;

/**
 * Request headers for the media server and the pairing server.
 */
public class HttpHeaders {

    /**
     * What every call to the media server carries, media streams included: the user's opaque id,
     * once the configuration has given one.
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        String opaqueUserId = AppCore.getInstance().getOpaqueUserId();
        if (opaqueUserId != null) {
            headers.put("X-Opaque-User-Id", opaqueUserId);
        }
        return headers;
    }

    /**
     * The media server's API calls: getHeaders() and a JSON answer.
     */
    public static Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = getHeaders();
        headers.put("Accept", "application/json");
        return headers;
    }

    /**
     * The pairing server's calls, which name the device.
     */
    public static Map<String, String> getPairingHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("X-Device-Id", AppCore.getInstance().getClientId());
        return headers;
    }
}
