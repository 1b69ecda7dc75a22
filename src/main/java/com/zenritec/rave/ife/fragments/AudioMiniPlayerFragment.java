/*
 * Compact audio player bar built on PlayerFragment. It supplies its own layout and themes the
 * title, artist, play/pause and ellipsis views. Clicks on the title, the artist or the ellipsis
 * are turned into listener requests. updatePlayPauseState shows the pause icon while playback is
 * active and the play icon otherwise. updateProgress does nothing, so this bar never shows
 * progress. The extra click listeners are attached only between onResume and onPause.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.s7.ife.R;

public class AudioMiniPlayerFragment extends PlayerFragment {

    private ImageView ellipsisButton;

    @Override
    protected void updateProgress() {

    }

    @Override
    protected void updatePlayPauseState() {
        // Picks the icon for the action a tap would perform: pause while playing, play otherwise.
        StringKey key = getPlaybackState().isPlaying() ?
                StringKey.AUDIO_PLAYING_BAR_PAUSE_BUTTON : StringKey.AUDIO_PLAYING_BAR_PLAY_BUTTON;
        playPauseButton.setImageDrawable(ThemeHelper.getDrawable(getActivity(), key));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            // ellipsisButton is assigned only when the superclass returned a view. The theming
            // lines below use it regardless.
            ellipsisButton = (ImageView) rootView.findViewById(R.id.rw_aplayer_ellipsis_button);
        }
        primaryTextColor = ThemeHelper.getColor(getActivity(), StringKey.COLOR_AUDIO_PLAYING_PRIMARY_TEXT_COLOR);
        titleView.setTextColor(primaryTextColor);
        secondaryTextColor = ThemeHelper.getColor(getActivity(), StringKey.COLOR_AUDIO_PLAYING_SECONDARY_TEXT_COLOR);
        artistView.setTextColor(secondaryTextColor);
        ellipsisButton.setImageDrawable(ThemeHelper.getDrawable(getActivity(), StringKey.AUDIO_PLAYING_BAR_MENU_BUTTON));
        // A two-state drawable built from the pause and play keys, used until updatePlayPauseState
        // sets a single icon.
        playPauseButton.setImageDrawable(ThemeHelper.createStateDrawable(getActivity(),
                StringKey.AUDIO_PLAYING_BAR_PAUSE_BUTTON, StringKey.AUDIO_PLAYING_BAR_PLAY_BUTTON));
        return rootView;
    }

    @Override
    protected void initRootView(View rootView) {
        ImageView background = (ImageView) rootView.findViewById(R.id.rw_details_background);
        ThemeHelper.setAudioMiniBackground(background);
        // A clickable root consumes touches, so taps on empty parts of the bar do not reach views
        // behind it.
        rootView.setClickable(true);
    }

    public void resetAlpha(){
        // Restores both buttons to full opacity (1).
        playPauseButton.setAlpha(1);
        ellipsisButton.setAlpha(1);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.rw_fragment_audio_player_mini;
    }

    @Override
    public void onClick(View v) {
        // The superclass handles the click first. Title and artist both lead to onPlayerExpandRequested, and
        // each event is dropped when no listener is set.
        super.onClick(v);
        if (v.getId() == R.id.rw_aplayer_title || v.getId() == R.id.rw_aplayer_artist) {
            if (listener != null) {
                // Title and artist taps both ask for the expanded player. The ellipsis button
                // instead asks for the now-playing view.
                listener.onPlayerExpandRequested();
            }
        } else if (v.getId() == R.id.rw_aplayer_ellipsis_button) {
            if (listener != null) {
                listener.onNowPlayingRequested();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // These listeners are attached here and cleared in onPause, so clicks are handled only between
        // the two calls.
        ellipsisButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        artistView.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ellipsisButton.setOnClickListener(null);
        titleView.setOnClickListener(null);
        artistView.setOnClickListener(null);
    }
}
