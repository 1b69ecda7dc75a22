/*
 * Fetches SeriesCollectionMedia without caching. transformResult passes it through
 * transformSeriesMedia, which returns it unchanged, so a subclass can change the result by
 * overriding that method.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;

/**
 *
 * A request to retrieve series collection media
 *
 */
public class SeriesCollectionRequest extends ApiRequest<SeriesCollectionMedia> {

    public SeriesCollectionRequest(String url, Response.Listener<SeriesCollectionMedia> listener, Response.ErrorListener error) {
        super(url, SeriesCollectionMedia.class, listener, error);
        setShouldCache(false);
    }

    protected SeriesCollectionMedia transformSeriesMedia(SeriesCollectionMedia result) {
        return result;
    }

    protected SeriesCollectionMedia transformResult(SeriesCollectionMedia response) {
        return transformSeriesMedia(response);
    }
}
