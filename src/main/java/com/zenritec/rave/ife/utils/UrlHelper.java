package com.zenritec.rave.ife.utils;

import com.zenritec.rave.ife.config.ServerUrls;
import timber.log.Timber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {

    public static String normalizeUrl(String url) {
        String part1 = null;
    	Matcher m = Pattern.compile("^https?://").matcher(url);
        if (m.find()) {
        	Timber.i("started with HTTP(S)://");
            part1 = url.substring(m.start(), m.end());
        	url = url.substring(part1.length());

        }
        // find the last embedded scheme, if any; -1 when there is none
        m = Pattern.compile("https?://").matcher(url);
        int time = -1;
        while (m.find()) {
            if (m.start() > time) {
            	time = m.start();

            }
        }
        String out = null;
        if (time == -1) {
        	if(part1 == null)
            	out = prependBaseUrl(url);
        	else
            	out = part1 + url;

        } else if (time >= 0) {
        	out = url.substring(time);

        }
    	Timber.i("returned URL: " + out);
        return out;
    }

    private static String prependBaseUrl(String url) {
        return ServerUrls.getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }
}
