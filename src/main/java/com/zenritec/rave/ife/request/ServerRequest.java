package com.zenritec.rave.ife.request;

import com.a.a.p;
import com.zenritec.rave.ife.models.Server;

public class ServerRequest extends ApiRequest<Server> {

    public ServerRequest(String url, p.b<Server> listener, p.a_2 error) {
        super(url, Server.class, listener, error);
    }

    /**
     * Identity hook for subclasses.
     */
    protected Server transformServer(Server server) {
        return server;
    }

    @Override
    protected Server transformResult(Server response) {
        return transformServer(response);
    }
}
