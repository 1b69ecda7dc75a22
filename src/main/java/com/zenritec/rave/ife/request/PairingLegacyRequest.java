/*
 * Sends a GET with no body to the legacy pairing URL from the PairingManager singleton and uses
 * the pairing headers instead of the defaults. The parsed PairingResponse is passed on unchanged.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.utils.HttpHeaders;

import java.util.Map;

/**
 *
 * A request to retrieve pairing info from the server (legacy endpoint)
 *
 */
public class PairingLegacyRequest extends ApiRequest<PairingResponse> {

    public PairingLegacyRequest(Response.Listener<PairingResponse> listener, Response.ErrorListener error) {
        // The legacy URL is read once, at construction, so later changes in PairingManager do not
        // affect this request.
        super(Method.GET, PairingManager.getInstance().getLegacyPairingUrl(), null, PairingResponse.class, listener, error);
        // The inherited flag is set after super() returns, so the superclass constructor always
        // sees its earlier value.
        useLegacyEndpoint = true;
    }

    @Override
    protected PairingResponse transformResult(PairingResponse response) {
        return transformPairingResponse(response);
    }

    protected PairingResponse transformPairingResponse(PairingResponse result) {
        return result;
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpHeaders.getPairingHeaders();
    }
}
