package com.zenritec.rave.ife.request;

import android.text.TextUtils;

import com.android.volley.Response;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.models.VersionsModel;

/**
 * Asks a server for its API version and how the configuration is to be requested. The API
 * version it names is used from then on.
 */
public class VersionsRequest extends ApiRequest<VersionsModel> {

    public VersionsRequest(String url, Response.Listener<VersionsModel> listener, Response.ErrorListener error) {
        super(url, VersionsModel.class, listener, error);
        setShouldCache(false);
    }

    @Override
    protected VersionsModel transformResult(VersionsModel response) {
        if (response != null && !TextUtils.isEmpty(response.apiVersion)) {
            ServerUrls.apiVersion = response.apiVersion;
        }
        return response;
    }
}
