package com.zenritec.rave.ife.models;

/**
 * Playback token of a media asset. server is the base URL of the DRM engine's endpoint.
 */
public class TokenModel {
    public String token;
    public String ticket;
    public String server;

    public String getServerUrl() {
        return server;
    }
}
