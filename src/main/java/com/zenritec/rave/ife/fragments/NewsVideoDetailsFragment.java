/*
 * Opens a news video: when the fragment starts, it plays the media's movie asset if one exists. A
 * token result or an auth error sends the host activity back before the base class handles it.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.s7.ife.R;

public class NewsVideoDetailsFragment extends BaseFragment {
    private Media media;

    /**
     * Does nothing when the media has no movie asset, and uses the asset's own title rather than
     * the media's.
     */
    private void playMovie() {
        final MediaAsset mediaAsset = media.getMovieAsset();
        if (mediaAsset != null) {
            playAsset(mediaAsset, mediaAsset.title, null, null);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.rw_fragment_news_video_details, container, false);
        media = (Media) mediaItem;
        return rootView;
    }

    @Override
    protected void onTokenReceived(final TokenModel tokenModel, final boolean success, final String iaToken, final String apiToken, final String taToken, final String vbToken) {
        // Goes back first, then lets the base class process the token.
        getActivity().onBackPressed();
        super.onTokenReceived(tokenModel, success, iaToken, apiToken, taToken, vbToken);
    }

    @Override
    protected void onAuthError() {
        getActivity().onBackPressed();
        super.onAuthError();
    }

    // Starts the news video straight away.
    @Override
    public void onStart() {
        super.onStart();
        playMovie();
    }
}
