package com.zenritec.rave.ife.request;

import com.a.a.p;
import com.zenritec.rave.ife.models.Media;

/**
 *
 * A request to retrieve media details
 *
 */
public class MediaRequest extends ApiRequest<Media> {

    public MediaRequest(String url, p.b<Media> listener, p.a_2 error) {
        super(url, Media.class, listener, error);
        a(false);
    }

    /**
     * Identity hook. Override it to adjust media before delivery.
     */
    protected Media transformMedia(Media result) {
        return result;
    }

    protected Media transformResult(Media response) {
        return transformMedia(response);
    }
}
