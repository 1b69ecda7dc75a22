package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.PairingResponse;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.utils.DeviceUtils;
import com.zenritec.rave.ife.utils.HttpHeaders;

import java.util.Map;

/**
 *
 * A request to submit the pairing code
 *
 */

public class PairingSubmitRequest extends ApiRequest<PairingResponse> {

    /**
     * The body is built from pairingCode once, here, and is posted to the submit URL
     * read at the same moment.
     */
    public PairingSubmitRequest(String pairingCode, Response.Listener<PairingResponse> listener, Response.ErrorListener error) {
        super(Method.POST, PairingManager.getPairingSubmitUrl(), DeviceUtils.getPairingJson(pairingCode),
                PairingResponse.class, listener, error);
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
        // Pairing headers are used instead of the ApiRequest ones.
        return HttpHeaders.getPairingHeaders();
    }
}
