/*
 * Keeps this device's pairing state in one singleton whose callbacks run on the main thread.
 * submit sends a pair or unpair request and refreshStatus asks for the current state; both go
 * through AppCore's pairing request queue. Their answers reach update, which stores paired, seat
 * and page and, while paired, schedules statusPoll to refresh again after 1000 ms. requestPending
 * stays set during a submit so that status answers arriving meanwhile are ignored. reset cancels
 * any scheduled poll.
 */
package com.zenritec.rave.ife.managers;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.request.PairingStatusRequest;
import com.zenritec.rave.ife.request.PairingSubmitRequest;

import timber.log.Timber;

/**
 * Pairing of this device with a seat through the pairing server: whether pairing is enabled and
 * reachable, the pair and unpair requests, and the paired state, which is polled once a second
 * while the device is paired.
 */
public class PairingManager {

    private static final PairingManager instance = new PairingManager();

    /**
     * Bound to the main looper, so statusPoll always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a poll that is already
     * scheduled.
     */
    private final Runnable statusPoll = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
        }
    };

    private boolean pairingEnabled;
    /**
     * Starts true, so pairing is offered as soon as it is enabled, until the server is reported
     * missing.
     */
    private boolean pairingServerAvailable = true;
    private boolean requestPending;
    private boolean paired;
    private String seatNumber;
    private String currentPageName;

    public static PairingManager getInstance() {
        return instance;
    }

    public static String getPairingUrl() {
        // For example, a device pair URL of base gives base/pairing, base/pairing/pair,
        // base/pairing/status/ plus the client id, and base/pairing/legacy/ plus the client id.
        return ServerUrls.getDevicePairUrl() + "/pairing";
    }

    public static String getPairingSubmitUrl() {
        return getPairingUrl() + "/pair";
    }

    public String getPairingStatusUrl() {
        return getPairingUrl() + "/status/" + AppCore.getInstance().getClientId();
    }

    public String getLegacyPairingUrl() {
        return getPairingUrl() + "/legacy/" + AppCore.getInstance().getClientId();
    }

    public void setPairingEnabled(boolean enabled) {
        pairingEnabled = enabled;
    }

    public boolean isPairingEnabled() {
        return pairingEnabled;
    }

    /**
     * Pairing is offered while it is enabled and the pairing server has not been found missing.
     */
    public boolean isPairingAllowed() {
        return pairingEnabled && pairingServerAvailable;
    }

    /**
     * A reachable pairing server also refreshes the paired state, which the server keeps.
     */
    public void setPairingServerAvailable(boolean available) {
        pairingServerAvailable = available;
        if (available) {
            refreshStatus();
        }
    }

    /**
     * Forgets the pairing state; whether pairing is enabled stays as set at start-up.
     */
    public void reset() {
        // Cancels the poll before clearing the state, so a waiting run does not ask for the status
        // of a reset device.
        handler.removeCallbacks(statusPoll);
        pairingServerAvailable = true;
        requestPending = false;
        paired = false;
        seatNumber = null;
        currentPageName = null;
    }

    public void pair(String pairingCode) {
        submit(pairingCode);
    }

    /**
     * The pairing server unpairs a device that submits no code.
     */
    public void unpair() {
        submit(null);
    }

    public boolean isRequestPending() {
        return requestPending;
    }

    public boolean isPaired() {
        return paired;
    }

    public String getSeatNumber() {
        return seatNumber;
    }

    public String getCurrentPageName() {
        return currentPageName;
    }

    private void submit(String pairingCode) {
        // Set before the request is queued, so any status answer that comes back before this one
        // is discarded.
        requestPending = true;
        AppCore.getInstance().pairingRequestQueue.add(new PairingSubmitRequest(pairingCode, new Response.Listener<PairingResponse>() {
            @Override
            public void onResponse(PairingResponse response) {
                requestPending = false;
                update(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure, the paired state and any scheduled poll stay as they were.
                requestPending = false;
                Timber.w("pairing request failed: " + error.getMessage());
            }
        }));
    }

    private void refreshStatus() {
        // A waiting poll is cancelled, since this call requests the status now.
        handler.removeCallbacks(statusPoll);
        AppCore.getInstance().pairingRequestQueue.add(new PairingStatusRequest(new Response.Listener<PairingResponse>() {
            @Override
            public void onResponse(PairingResponse response) {
                // A pair or unpair answer that is still on its way decides instead.
                if (!requestPending) {
                    update(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.w("pairing status request failed: " + error.getMessage());
                // A failed status request keeps polling only for a paired device; for an unpaired
                // device, polling ends here.
                if (paired) {
                    handler.postDelayed(statusPoll, 1000);
                }
            }
        }));
    }

    private void update(PairingResponse response) {
        // A null answer leaves both the state and any scheduled poll unchanged.
        if (response == null) {
            return;
        }
        paired = response.paired;
        seatNumber = response.seatNumber;
        currentPageName = response.currentPage;
        // Removing first keeps an earlier scheduled poll from running next to the new one. When
        // the answer says unpaired, polling stops.
        handler.removeCallbacks(statusPoll);
        if (paired) {
            handler.postDelayed(statusPoll, 1000);
        }
    }
}
