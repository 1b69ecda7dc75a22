/*
 * Shows a media asset through the inherited web view fragment by setting its url field to the
 * asset's play URL. It sends a STARTED analytics event for the asset id in onCreate and a STOPPED
 * event in each onStop, both with 0 as the last argument.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;

import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.utils.AnalyticsTracker;

public class MediaPlayerFragment extends WebViewFragment {

    private String assetId;

    public MediaPlayerFragment() {
        // Set in the constructor, so the flag is already true before any lifecycle method runs,
        // including for a fragment the system recreates.
        waitForAnimation = true;
    }

    /**
     * The asset must be non-null. Its play URL and id go into the arguments, so a fragment the
     * system recreates keeps them.
     */
    public static MediaPlayerFragment newInstance(MediaAsset asset) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        Bundle arguments = new Bundle();
        arguments.putString("url", asset.playUrl);
        arguments.putString("assetId", asset.assetId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance; otherwise getArguments() returns null
        // here.
        url = getArguments().getString("url");
        assetId = getArguments().getString("assetId");
        AnalyticsTracker.trackEvent(PlayerState.STARTED, assetId, 0);
    }

    @Override
    public void onStop() {
        super.onStop();

        // onStop can run several times for one onCreate, for example after returning from another
        // app, so one STARTED can be followed by several STOPPED events.
        AnalyticsTracker.trackEvent(PlayerState.STOPPED, assetId, 0);

    }
}
