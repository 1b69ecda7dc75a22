/*
 * Posts one playback event built from a PostObject and reports true when the server answers 201 or
 * 202. Other statuses become a VolleyError. The JSON carries asset_id, state, time and a fixed
 * client_type of "APP". language is added only for audio or subtitle change events.
 */
package com.zenritec.rave.ife.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.models.PostObject;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 *
 * A request to report playback status to the server
 *
 */
public class PlaybackEventRequest extends ApiRequest<Boolean> {

    public PlaybackEventRequest(String uri, PostObject postObject, Response.Listener<Boolean> listener, Response.ErrorListener error) {
        super(Method.POST, uri, buildEventJson(postObject), Boolean.class, listener, error);
    }

    /**
     * postObject must be non-null, since its fields are read directly. If JSONException is thrown,
     * a warning is logged and null is returned, leaving the request without a body.
     */
    private static String buildEventJson(PostObject postObject) {
        JSONObject json = new JSONObject();
        String eventJson = null;

        try {
            json.put("asset_id", postObject.asset_id);
            json.put("state", postObject.state);
            json.put("time", postObject.time);
            json.put("client_type", "APP");

            // if this event is AUDIO_CHANGE or SUBTITLE_CHANGE, include the language
            if (PlayerState.AUDIO_CHANGE.getValue() == postObject.state ||
                PlayerState.SUBTITLE_CHANGE.getValue() == postObject.state) {
                // Only the two change states add language. For any other state,
                // postObject.language is left out even when it is set.
                json.put("language", postObject.language);
            }

            eventJson = json.toString();
        } catch (JSONException e) {
            Timber.w("Json Fail: " + e.getMessage());
        }

        return eventJson;
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse networkResponse) {
        Response<Boolean> result;

        // checking the response code, if the response code is 201 or 202, then the server accepted the request
        if (networkResponse.statusCode == 202 || networkResponse.statusCode == 201) {
            result = Response.success(true, HttpHeaderParser.parseCacheHeaders(networkResponse));
        } else {
            // For a 200 the message reads "response not accepted by server: false with status
            // code: 200".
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
