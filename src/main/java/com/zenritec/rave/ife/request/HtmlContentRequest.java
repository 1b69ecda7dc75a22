package com.zenritec.rave.ife.request;

import com.a.a.j;
import com.a.a.p;

import java.io.UnsupportedEncodingException;

/**
 * Fetches a page and delivers its text.
 */
public class HtmlContentRequest extends ApiRequest<String> {

    public HtmlContentRequest(String url, p.b<String> listener, p.a_2 error) {
        super(url, String.class, listener, error);
    }

    @Override
    protected p<String> a(j response) {
        String html;
        try {
            html = new String(response.b, com.a.a.a.e.a(response.c));
        } catch (UnsupportedEncodingException e) {
            html = new String(response.b);
        }
        return p.a(html, com.a.a.a.e.a(response));
    }
}
