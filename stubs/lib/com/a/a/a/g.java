// Stand-in for an HTTP request library's HttpURLConnection stack (obfuscated name com.a.a.a.g):
// Volley's com.android.volley.toolbox.HurlStack with a URL rewriter and an SSL socket factory.
package com.a.a.a;

import com.android.volley.toolbox.HurlStack;

import javax.net.ssl.SSLSocketFactory;

public class g extends HurlStack {

    public g(a_2 urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(toVolleyRewriter(urlRewriter), sslSocketFactory);
    }

    private static UrlRewriter toVolleyRewriter(final a_2 urlRewriter) {
        if (urlRewriter == null) {
            return null;
        }
        return new UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return urlRewriter.a(originalUrl);
            }
        };
    }

    /** UrlRewriter: returns the URL to use for the given one. */
    public interface a_2 {
        String a(String url);
    }
}
