/*
 * Turns a possibly relative or multiply prefixed URL into one absolute URL, using ServerUrls' base
 * URL for scheme-less input.
 */
package com.zenritec.rave.ife.utils;

import com.zenritec.rave.ife.config.ServerUrls;
import timber.log.Timber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {

    public static String normalizeUrl(String url) {
        String scheme = null;
    	// A leading scheme is stripped and kept so it can be put back when no other scheme
    	// follows.
    	Matcher m = Pattern.compile("^https?://").matcher(url);
        if (m.find()) {
        	Timber.i("started with HTTP(S)://");
            scheme = url.substring(m.start(), m.end());
        	url = url.substring(scheme.length());

        }
        // find the last embedded scheme, if any; -1 when there is none
        m = Pattern.compile("https?://").matcher(url);
        int lastSchemeStart = -1;
        while (m.find()) {
            if (m.start() > lastSchemeStart) {
            	lastSchemeStart = m.start();

            }
        }
        String out = null;
        if (lastSchemeStart == -1) {
        	if(scheme == null)
            	out = prependBaseUrl(url);
        	else
            	out = scheme + url;

        } else if (lastSchemeStart >= 0) {
        	out = url.substring(lastSchemeStart);

        }
    	Timber.i("returned URL: " + out);
        return out;
    }

    private static String prependBaseUrl(String url) {
        // Adds a slash only when url lacks one, so base + "/x" never doubles it.
        return ServerUrls.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }
}
