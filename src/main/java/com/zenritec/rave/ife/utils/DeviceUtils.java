package com.zenritec.rave.ife.utils;

import android.os.Build;

import com.zenritec.rave.ife.application.AppCore;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * JSON bodies that describe this device to the servers.
 */
public class DeviceUtils {

    /**
     * The device description sent with the configuration request; null if it cannot be built.
     */
    public static String getDeviceJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", AppCore.getInstance().getClientId());
            json.put("deviceType", AppCore.getInstance().isTablet() ? "Tablet" : "Phone");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            return json.toString();
        } catch (JSONException e) {
            Timber.w("Json Fail: " + e.getMessage());
            return null;
        }
    }

    /**
     * {"deviceId", "pairingCode"}; a null code leaves pairingCode out, which unpairs the device.
     */
    public static String getPairingJson(String pairingCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("deviceId", AppCore.getInstance().getClientId());
            json.put("pairingCode", pairingCode);
            return json.toString();
        } catch (JSONException e) {
            Timber.w("Json Fail: " + e.getMessage());
            return null;
        }
    }
}
