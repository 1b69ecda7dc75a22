/*
 * Plain holder for the server addresses and two switches, filled from built-in values and the
 * config file.
 */
package com.zenritec.rave.ife.models;

/**
 * Server settings: the built-in defaults, overridden by the rave.config file (see ServerUrls).
 */
public class Config {
    public String serverUrl;
    public String serverFallbackUrl;
    public String devicePairUrl;
    public String externalBrandingUrl;
    public String externalVersionCheckUrl;
    public boolean logToFile;
    public boolean shouldUseTLS;
}
