package com.zenritec.rave.ife.request;

import com.a.a.p;
import com.zenritec.rave.ife.models.Collection;

/**
 *
 * A request to retrieve collection details
 *
 */
public class CollectionRequest extends ApiRequest<Collection> {

    public CollectionRequest(String url, p.b<Collection> listener, p.a_2 error) {
        super(url, Collection.class, listener, error);
        a(false);
    }

    /**
     * Identity hook. Override it to reshape the collection before it is delivered.
     */
    protected Collection transformCollection(Collection result) {
        return result;
    }

    protected Collection transformResult(Collection response) {
        return transformCollection(response);
    }
}
