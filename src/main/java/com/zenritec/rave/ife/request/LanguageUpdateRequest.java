/*
 * Posts {"language": iso} and reports true only when the server answers 202. Any other status
 * becomes a VolleyError that names the code. The Boolean result passes through transformBoolean,
 * which returns it unchanged.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 *
 * A request to send the selected language to the server
 *
 */
public class LanguageUpdateRequest extends ApiRequest<Boolean> {

    public LanguageUpdateRequest(String url, String iso, Response.Listener<Boolean> listener, Response.ErrorListener error) {
        super(Method.POST, url, buildLanguageJson(iso), Boolean.class, listener, error);
    }

    /**
     * For "de" this gives {"language":"de"}. If JSONException is thrown, a warning is logged and
     * null is returned, so the request is built with a null body.
     */
    private static String buildLanguageJson(String language) {
        JSONObject json = new JSONObject();
        String languageJson = null;

        try {
            json.put("language", language);
            languageJson = json.toString();
        } catch (JSONException e) {
            Timber.w("Json Fail: " + e.getMessage());
        }

        return languageJson;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<Boolean> result;

        // checking the response code, if the response code is 202, then the server accepted the request
        if (networkResponse.statusCode == 202) {
            result = Response.success(true, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } else {
            // The message embeds the literal false and then the status, e.g. "response not
            // accepted by server: false with status code: 200".
            result = Response.error(new VolleyError("response not accepted by server: " + false +
                    " with status code: " + networkResponse.statusCode));
        }
        return result;
    }

    /**
     * Returns its argument unchanged so a subclass can override it.
     */
    protected Boolean transformBoolean(Boolean response) {
        return response;
    }

    @Override
    protected Boolean transformResult(Boolean response) {
        return transformBoolean(response);
    }
}
