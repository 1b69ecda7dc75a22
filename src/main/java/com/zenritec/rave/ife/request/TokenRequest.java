/*
 * Fetches a TokenModel and returns it unchanged through transformToken, a protected identity step
 * a subclass can override. Caching is left as the superclass sets it.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.TokenModel;

/**
 *
 * A request to retrieve token details
 *
 */
public class TokenRequest extends ApiRequest<TokenModel> {

    public TokenRequest(String url, Response.Listener<TokenModel> listener, Response.ErrorListener error) {
        super(url, TokenModel.class, listener, error);
    }

    protected TokenModel transformToken(TokenModel result) {
        return result;
    }

    protected TokenModel transformResult(TokenModel response) {
        return transformToken(response);
    }
}
