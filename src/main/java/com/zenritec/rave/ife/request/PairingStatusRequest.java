package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.utils.HttpHeaders;

import java.util.Map;

/**
 *
 * A request to check pairing status of this device with the server
 *
 */
public class PairingStatusRequest extends ApiRequest<PairingResponse> {

    /**
     * The status URL is read once, here. Later changes in PairingManager do not affect a request
     * that already exists. Sent as a GET with no body.
     */
    public PairingStatusRequest(Response.Listener<PairingResponse> listener, Response.ErrorListener error) {
        super(Method.GET, PairingManager.getInstance().getPairingStatusUrl(), null, PairingResponse.class, listener, error);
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
        // Pairing headers are used instead of the ones ApiRequest would send.
        return HttpHeaders.getPairingHeaders();
    }
}
