/*
 * Builds the shared parts of an audio player screen on top of a subclass-chosen layout and keeps
 * them in step with the playback state held by AppCore. The widgets are bound in onCreateView.
 * onViewCreated starts the poster load, whose onSuccess draws a mirrored copy, and creates the
 * broadcast receiver only when media exists. onResume registers that receiver for the service's
 * local broadcasts and refreshes the metadata, and onPause unregisters it, so updates arrive only
 * while the fragment is resumed. Button presses are handled in onTouch: the button dims on press
 * and acts on release if the finger is still inside it, which then calls AudioPlayerService and
 * refreshes the buttons.
 */
package com.zenritec.rave.ife.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.rave.ife.views.ProgressImageTarget;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

/**
 * Base class for different types of the audio player view.
 */

public abstract class PlayerFragment extends BaseFragment implements View.OnClickListener, ProgressImageTarget.ImageLoadCallback {

    /**
     * Bound in onCreateView from the subclass layout; albumArt and albumArtMirror are null-checked
     * before use, while the others are used directly.
     */
    protected TextView titleView, artistView;
    protected ImageView nextButton, previousButton, playPauseButton, albumArt, albumArtMirror;
    protected ProgressBar progressBar;

    /**
     * Non-null only when onViewCreated found media; onResume and onPause both test it before
     * registering or unregistering.
     */
    private PlaybackReceiver playbackReceiver;

    /**
     * Button rectangles in parent coordinates, recorded on ACTION_DOWN and checked on ACTION_UP.
     */
    private Rect nextBounds, previousBounds, playPauseBounds;

    /**
     * Sends each of the five service action strings to its handler; any other action falls through
     * the switch and is ignored.
     */
    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.zenritec.s7.ife.services.action.PLAY_FINISHED":
                    onPlayFinished();
                    break;
                case "com.zenritec.s7.ife.services.action.POST_PROGRESS":
                    updateProgress();
                    break;
                case "com.zenritec.s7.ife.services.action.PLAYER_STATE_CHANGED":
                    updatePlaybackState();
                    break;
                case "com.zenritec.s7.ife.services.action.PLAYER_TRACK_CHANGED":
                    onTrackChanged();
                    break;
                case "com.zenritec.s7.ife.services.action.PLAYER_SEEK_COMPLETE":
                    onSeekComplete();
                    break;
            }
        }

    }

    /**
     * Called for each POST_PROGRESS broadcast; the subclass decides how progress is drawn.
     */
    protected abstract void updateProgress();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container only supplies layout parameters, because attachToRoot is false and the
        // fragment framework attaches the view itself.
        View view = inflater.inflate(getLayoutResId(), container, false);
        // Takes the media from the shared playback state as it is when the view is built.
        mediaItem = AppCore.getInstance().getAudioPlaybackState().media;

        progressBar = (ProgressBar) view.findViewById(R.id.rw_aplayer_image_progress);
        titleView = (TextView) view.findViewById(R.id.rw_aplayer_title);
        ViewUtils.setFont(titleView, ServerUrls.regularFontName);
        artistView = (TextView) view.findViewById(R.id.rw_aplayer_artist);
        ViewUtils.setFont(artistView, ServerUrls.regularFontName);
        previousButton = (ImageView) view.findViewById(R.id.rw_aplayer_previous);
        playPauseButton = (ImageView) view.findViewById(R.id.rw_aplayer_play_pause);
        nextButton = (ImageView) view.findViewById(R.id.rw_aplayer_next);
        albumArt = (ImageView) view.findViewById(R.id.rw_aplayer_image);
        albumArtMirror = (ImageView) view.findViewById(R.id.rw_aplayer_image_mirror);

        return view;
    }

    /**
     * The layout is expected to contain the rw_aplayer ids looked up in onCreateView.
     */
    protected abstract int getLayoutResId();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AudioPlaybackState playbackState = getPlaybackState();

        // With no state or no media, playbackReceiver stays null, so onResume registers nothing and no
        // broadcasts reach this fragment.
        if (playbackState == null || playbackState.media == null)
            return;

        // Passing this fragment as the callback is what routes the loaded image to onSuccess for
        // the mirror.
        String posterUrl = playbackState.media.getPosterUrl();
        if (!TextUtils.isEmpty(posterUrl) && albumArt != null) {
            ImageLoader.load(posterUrl, albumArt, progressBar, this);
        }

        playbackReceiver = new PlaybackReceiver();
    }

    @Override
    public void onLoading() {

    }

    @Override
    public void onSuccess(Drawable drawable) {
        if (drawable != null && albumArtMirror != null) {
            setMirrorDrawable(drawable, albumArtMirror);
        }
    }

    @Override
    public void onFailure() {
    }

    @Override
    protected int getMirrorImageHeight() {
        // Height of the mirrored poster, read from a dimension resource in pixels.
        return getResources().getDimensionPixelSize(R.dimen.rw_details_audio_image_mirror_height);
    }

    protected void updatePlayPauseState() {
        // Selected exactly while playback is paused.
        playPauseButton.setSelected(getPlaybackState().isPaused());
    }

    protected void updatePlaybackState() {
        updatePlayPauseState();
    }

    protected void onSeekComplete() {
        // Clears the shared seeking flag once the service reports that the seek is done.
        getPlaybackState().isSeeking = false;
    }

    protected void onTrackChanged() {
        updateMetadata();
    }

    protected void updateMetadata() {
        // When a track exists, media is dereferenced below without a null check.
        Media media = getPlaybackState().media;
        MediaAsset track = getPlaybackState().getCurrentTrack();

        if (track != null) {
            if (!TextUtils.isEmpty(track.title))
                titleView.setText(TextFormatter.format(track.title));

            // Falls back to the media's artists when the track has none; a track with artists "X"
            // on media titled "Y" shows "X - Y", and with no artists at all just "Y".
            String artists = TextUtils.isEmpty(track.artists)
                    ? media.artists
                    : track.artists;

            if (!TextUtils.isEmpty(media.title))
                artists = TextUtils.isEmpty(artists) ? media.title : artists + " - " + media.title;

            if (!TextUtils.isEmpty(artists))
                artistView.setText(TextFormatter.format(artists));
        }

        // Runs whether or not a current track exists.
        updatePlayPauseState();
    }

    /**
     * A button with no track to move to is disabled and drawn at half alpha.
     */
    protected void updateNavigationButtons() {
        if (getPlaybackState().hasNextTrack()) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1f);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.5f);
        }

        if (getPlaybackState().hasPrevTrack()) {
            previousButton.setEnabled(true);
            previousButton.setAlpha(1f);
        } else {
            previousButton.setEnabled(false);
            previousButton.setAlpha(0.5f);
        }
    }

    protected AudioPlaybackState getPlaybackState() {
        return AppCore.getInstance().getAudioPlaybackState();
    }

    private void onPlayFinished() {
        // The close request is passed on only if the base class has a listener.
        if (listener != null) {
            listener.onPlayerCloseRequested();
        }
    }

    protected void pausePlayback() {
        AudioPlayerService.pause(getActivity().getApplicationContext());
    }

    protected void startPlayback() {
        AudioPlayerService.resume(getActivity().getApplicationContext());
    }

    private void skipToPrevious() {
        Timber.d("Pressed previous button!");
        // The service is told only when setPrevTrack reports a move. Refreshing the buttons
        // afterwards also brings a disabled button back to half alpha after ACTION_UP set it to 1.
        if (getPlaybackState().setPrevTrack())
            AudioPlayerService.trackChanged(getActivity().getApplicationContext());
        updateNavigationButtons();
    }

    private void skipToNext() {
        Timber.d("Pressed next button!");
        if (getPlaybackState().setNextTrack())
            AudioPlayerService.trackChanged(getActivity().getApplicationContext());

        updateNavigationButtons();
    }

    void togglePlayPause() {
        Timber.d("Pressed play or pause button!");

        // If the state is neither paused nor playing, the press does nothing.
        if (getPlaybackState().isPaused()) {
            startPlayback();
        } else if (getPlaybackState().isPlaying()) {
            pausePlayback();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            // Returning true for the down event consumes it, so the same handler also receives the
            // matching ACTION_UP.
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.rw_aplayer_previous) {
                    previousButton.setAlpha(0.5f);
                    previousBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                } else if (view.getId() == R.id.rw_aplayer_play_pause) {
                    playPauseButton.setAlpha(0.5f);
                    playPauseBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                } else if (view.getId() == R.id.rw_aplayer_next) {
                    nextButton.setAlpha(0.5f);
                    nextBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                } else {
                    // other views are left to the base handling
                    return super.onTouch(view, event);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (view.getId() == R.id.rw_aplayer_previous) {
                    previousButton.setAlpha(1f);

                    // Event coordinates are relative to the view, so adding its left and top gives
                    // parent coordinates. For a button spanning 100 to 160 horizontally and 20 to
                    // 80 vertically, a release at x 30, y 10 checks (130, 30), which is inside, so
                    // it acts; a release at x 80 checks 180, which is outside, so it is ignored.
                    // With no recorded rectangle, the action runs anyway.
                    if (previousBounds == null || previousBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        skipToPrevious();
                    }

                } else if (view.getId() == R.id.rw_aplayer_play_pause) {
                    playPauseButton.setAlpha(1f);

                    if (playPauseBounds == null || playPauseBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        togglePlayPause();
                    }

                } else if (view.getId() == R.id.rw_aplayer_next) {
                    nextButton.setAlpha(1f);

                    if (nextBounds == null || nextBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        skipToNext();
                    }
                } else {
                    return super.onTouch(view, event);
                }
                return true;

            // Moves, cancels and other actions go to the base handling, which leaves a dimmed
            // button as it is.
            default:
                return super.onTouch(view, event);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only play/pause gets this listener here.
        playPauseButton.setOnTouchListener(this);

        // Skipped when onViewCreated found no media, since no receiver was created then.
        if (playbackReceiver != null) {
            // Same action set that PlaybackReceiver dispatches on.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.zenritec.s7.ife.services.action.PLAY_FINISHED");
            filter.addAction("com.zenritec.s7.ife.services.action.POST_PROGRESS");
            filter.addAction("com.zenritec.s7.ife.services.action.PLAYER_TRACK_CHANGED");
            filter.addAction("com.zenritec.s7.ife.services.action.PLAYER_STATE_CHANGED");
            filter.addAction("com.zenritec.s7.ife.services.action.PLAYER_SEEK_COMPLETE");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, filter);
        }

        // Reset on each resume because broadcasts, PLAYER_SEEK_COMPLETE among them, are not
        // received while paused.
        getPlaybackState().isSeeking = false;

        // Catches up on track changes whose broadcasts arrived while the receiver was
        // unregistered.
        updateMetadata();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the listener set in onResume.
        playPauseButton.setOnTouchListener(null);

        // Same null guard as in onResume, so only a registered receiver is unregistered.
        if (playbackReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
    }

}
