/*
 * Builds a PostObject for each playback event and posts it through the app's request queue. When
 * the configuration or its playback-events link is absent, the event is logged and dropped, not
 * kept for later.
 */
package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.models.PostObject;
import com.zenritec.rave.ife.request.PlaybackEventRequest;

import timber.log.Timber;

/**
 * Reports playback events to the configuration's playback-events link.
 */
public class AnalyticsTracker {

    /**
     * Events other than audio and subtitle changes are sent with no language.
     */
    public static void trackEvent(PlayerState state, String assetId, int position) {
        trackEvent(state, assetId, position, null);
    }

    /**
     * position is in seconds; language is sent only with audio and subtitle changes.
     */
    public static void trackEvent(final PlayerState state, String assetId, int position, String language) {
        // Before the configuration has loaded, configuration is null, and that counts as having no
        // link.
        String url = AppCore.getInstance().configuration == null ? null
                : AppCore.getInstance().configuration.getPlaybackEventsUrl();
        if (TextUtils.isEmpty(url)) {
            Timber.w("no playback events link, event " + state + " not sent");
            return;
        }

        PostObject postObject = new PostObject();
        postObject.asset_id = assetId;
        // The server receives the state as PlayerState's int value, not as its name.
        postObject.state = state.getValue();
        postObject.time = position;
        postObject.language = language;

        // Both listeners only log, so a failed event is neither retried nor reported to the
        // caller.
        AppCore.getInstance().requestQueue.add(new PlaybackEventRequest(url, postObject, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                Timber.d("playback event " + state + " sent");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.w("playback event " + state + " failed: " + error.getMessage());
            }
        }));
    }
}
