/*
 * Fetches a Server model and returns it unchanged through transformServer. setShouldCache is not
 * called, so caching stays as the superclass sets it.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.Response;
import com.zenritec.rave.ife.models.Server;

public class ServerRequest extends ApiRequest<Server> {

    public ServerRequest(String url, Response.Listener<Server> listener, Response.ErrorListener error) {
        super(url, Server.class, listener, error);
    }

    protected Server transformServer(Server server) {
        return server;
    }

    @Override
    protected Server transformResult(Server response) {
        return transformServer(response);
    }
}
