/*
 * Fetches pairing state from PairingManager.getPairingUrl(). On each parsed result it logs the
 * server's apiVersion and records in the PairingManager singleton whether a non-null response
 * arrived. The result itself is returned unchanged.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.managers.PairingManager;

import timber.log.Timber;

/**
 *
 * A request to retrieve pairing state information
 *
 */

public class PairingRequest extends ApiRequest<PairingResponse> {

    public PairingRequest(Response.Listener<PairingResponse> listener, Response.ErrorListener error) {
        super(PairingManager.getPairingUrl(), PairingResponse.class, listener, error);
    }

    protected PairingResponse handlePairingResponse(PairingResponse result) {
        StringBuilder builder = new StringBuilder();
        // Logs "unknown" instead of a version when the result is null.
        builder.append("pairing server version: ").append(result != null ? result.apiVersion : "unknown");
        Timber.i(builder.toString());
        // Availability depends only on nullness: any non-null response marks the pairing server
        // available, whatever its contents.
        PairingManager.getInstance().setPairingServerAvailable(result != null);
        return result;
    }

    @Override
    protected PairingResponse transformResult(PairingResponse response) {
        return handlePairingResponse(response);
    }
}
