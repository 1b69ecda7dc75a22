/*
 * Fetches a Collection without caching and returns it unchanged: transformResult routes through
 * transformCollection, which returns its argument, so a subclass can override that step.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.Collection;

/**
 *
 * A request to retrieve collection details
 *
 */
public class CollectionRequest extends ApiRequest<Collection> {

    public CollectionRequest(String url, Response.Listener<Collection> listener, Response.ErrorListener error) {
        super(url, Collection.class, listener, error);
        setShouldCache(false);
    }

    protected Collection transformCollection(Collection result) {
        return result;
    }

    protected Collection transformResult(Collection response) {
        return transformCollection(response);
    }
}
