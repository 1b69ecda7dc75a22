/*
 * Fetches a page as plain text. It keeps ApiRequest's headers and error handling but skips the
 * JSON mapper, so the body arrives unparsed.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

/**
 * Fetches a page and delivers its text.
 */
public class HtmlContentRequest extends ApiRequest<String> {

    public HtmlContentRequest(String url, Response.Listener<String> listener, Response.ErrorListener error) {
        super(url, String.class, listener, error);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String html;
        try {
            html = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform default instead of failing
            // the request.
            html = new String(response.data);
        }
        return Response.success(html, HttpHeaderParser.parseCacheHeaders(response));
    }
}
