/*
 * Fills the player layout that PlayerFragment inflates with a progress bar and a time label, and
 * keeps both in step with the shared playback state. The base class returns the root view, and
 * this class then looks up its own views in it. Progress and the navigation buttons are refreshed
 * when the track changes and on every resume. The touch listener is attached to the inherited
 * previous and next buttons only between onResume and onPause.
 */
package com.zenritec.rave.ife.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.axinom.axdroid.library.time.TimeFormatter;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

/**
 * The full audio player: album art, title and artist, the progress of the current track and
 * previous, play/pause and next.
 */
public class NormalAudioFragment extends PlayerFragment {

    private ProgressBar trackProgress;
    private TextView timeView;

    @Override
    protected int getLayoutResId() {
        // The base class inflates this layout, and onCreateView looks up rw_aplayer_progress and
        // rw_aplayer_time in it, so the layout must contain both ids.
        return R.layout.rw_fragment_audio_player_normal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs first so the root view and the inherited buttons exist before the lookups and the
        // play/pause drawable below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        trackProgress = (ProgressBar) rootView.findViewById(R.id.rw_aplayer_progress);
        timeView = (TextView) rootView.findViewById(R.id.rw_aplayer_time);
        ViewUtils.setFont(timeView, ServerUrls.regularFontName);
        // Selected means paused, so the selected state shows the play icon.
        playPauseButton.setImageDrawable(ThemeHelper.createStateDrawable(getActivity(),
                StringKey.AUDIO_PLAYING_BAR_PAUSE_BUTTON, StringKey.AUDIO_PLAYING_BAR_PLAY_BUTTON));
        return rootView;
    }

    /**
     * Shows the position of the current track against its runtime, both in seconds.
     */
    @Override
    protected void updateProgress() {
        MediaAsset track = getPlaybackState().getCurrentTrack();
        if (track == null) {
            return;
        }
        // Position and runtime are both in seconds, so the runtime becomes the bar's maximum.
        // formatDuration takes milliseconds, hence the multiplication by 1000L; the long literal
        // keeps the product out of int range. For example, position 61 and runtime 245 put the bar
        // at 61 of 245 and format 61000 ms against 245000 ms.
        int position = getPlaybackState().getPosition();
        trackProgress.setMax(track.runtimeSeconds);
        trackProgress.setProgress(position);
        timeView.setText(TimeFormatter.formatDuration(position * 1000L) + " / "
                + TimeFormatter.formatDuration(track.runtimeSeconds * 1000L));
    }

    @Override
    protected void onTrackChanged() {
        super.onTrackChanged();
        // A track that ends moves on by itself, so the ends of the album are checked again here.
        updateNavigationButtons();
        updateProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These listeners are set here and cleared in onPause, so touches on previous and next
        // reach this fragment only while it is resumed.
        previousButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
        // Brings the buttons and the progress up to date with the shared state on every resume,
        // not only when the track changes.
        updateNavigationButtons();
        updateProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        previousButton.setOnTouchListener(null);
        nextButton.setOnTouchListener(null);
    }
}
