package com.zenritec.rave.ife.request;

import com.a.a.p;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;

/**
 *
 * A request to retrieve series collection media
 *
 */
public class SeriesCollectionRequest extends ApiRequest<SeriesCollectionMedia> {

    public SeriesCollectionRequest(String url, p.b<SeriesCollectionMedia> listener, p.a_2 error) {
        super(url, SeriesCollectionMedia.class, listener, error);
        a(false);
    }

    /**
     * Identity hook. Override it to adjust series media before the listener gets it.
     */
    protected SeriesCollectionMedia transformSeriesMedia(SeriesCollectionMedia result) {
        return result;
    }

    protected SeriesCollectionMedia transformResult(SeriesCollectionMedia response) {
        return transformSeriesMedia(response);
    }
}
