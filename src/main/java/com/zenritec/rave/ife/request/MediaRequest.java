/*
 * Fetches a Media object without caching. transformResult routes through transformMedia, which
 * returns its argument unchanged so a subclass can override it.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.Media;

/**
 *
 * A request to retrieve media details
 *
 */
public class MediaRequest extends ApiRequest<Media> {

    public MediaRequest(String url, Response.Listener<Media> listener, Response.ErrorListener error) {
        super(url, Media.class, listener, error);
        setShouldCache(false);
    }

    protected Media transformMedia(Media result) {
        return result;
    }

    protected Media transformResult(Media response) {
        return transformMedia(response);
    }
}
