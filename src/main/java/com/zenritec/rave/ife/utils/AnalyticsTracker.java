package com.zenritec.rave.ife.utils;

import android.text.TextUtils;

import com.a.a.p;
import com.a.a.u;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.models.PostObject;
import com.zenritec.rave.ife.request.PlaybackEventRequest;

import timber.log.Timber;

/**
 * Reports playback events to the configuration's playback-events link.
 */
public class AnalyticsTracker {

    public static void trackEvent(PlayerState state, String assetId, int position) {
        trackEvent(state, assetId, position, null);
    }

    /**
     * position is in seconds; language is sent only with audio and subtitle changes.
     */
    public static void trackEvent(final PlayerState state, String assetId, int position, String language) {
        String url = AppCore.getInstance().configuration == null ? null
                : AppCore.getInstance().configuration.getPlaybackEventsUrl();
        if (TextUtils.isEmpty(url)) {
            Timber.w("no playback events link, event " + state + " not sent");
            return;
        }

        PostObject postObject = new PostObject();
        postObject.asset_id = assetId;
        postObject.state = state.getValue();
        postObject.time = position;
        postObject.language = language;

        AppCore.getInstance().requestQueue.a(new PlaybackEventRequest(url, postObject, new p.b<Boolean>() {
            @Override
            public void a(Boolean response) {
                Timber.d("playback event " + state + " sent");
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                Timber.w("playback event " + state + " failed: " + error.getMessage());
            }
        }));
    }
}
