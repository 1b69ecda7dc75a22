package com.zenritec.rave.ife.models;

/**
 * Answer of the server's versions call.
 */
public class VersionsModel {
    public String apiVersion;
    public boolean versionIsNotSupported;
    /**
     * "GET" or "POST": how the configuration is to be requested.
     */
    public String configurationMethod;

    public boolean useGetRequestForConfig() {
        return "GET".equalsIgnoreCase(configurationMethod);
    }
}
