/*
 * Plays a movie with Android's MediaPlayer on the surface that BasePlayerActivity provides.
 * startPlayback creates the player, registers this activity for all its callbacks, binds the
 * surface and runs a LoadMovieTask. prepareMovie sets movieToken as the data source and starts
 * async preparation unless playback is paused. onPrepared decides whether to start: it moves the
 * shared PlaybackState from PREPARING to PLAYING, restores the saved position, posts progress
 * updates and schedules the controls to hide. A null mediaPlayer is the only "not ready" signal,
 * so every control method does nothing before startPlayback and after releasePlayer.
 */
package com.zenritec.rave.ife.activity;

import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.s7.ife.R;

import java.io.IOException;

import timber.log.Timber;

public class NativePlayerActivity extends BasePlayerActivity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Non-null from startPlayback until releasePlayer. isPlayerReady checks only this field, not
     * whether preparation has finished.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected boolean handleClick(View v) {
        boolean handled = true;
        if (v.getId() == R.id.rw_volume) {
            volumeButton.setSelected(!volumeButton.isSelected());
            volumeControl.setVisibility(volumeButton.isSelected() ? View.VISIBLE : View.GONE);
            if(volumeControl.getVisibility() == View.GONE && isPlaying()){
                scheduleAutoHide();
            }
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    protected boolean prepareMovie() {
        // Returns false for an empty token or when setDataSource fails. It returns true when
        // preparation is deferred because playback is paused, and also when prepareAsync throws,
        // which is only logged.
        Timber.d("startPlayer called with url[" + movieToken + "]");
        if (!TextUtils.isEmpty(movieToken)) {
            try {
                mediaPlayer.setDataSource(movieToken);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (!paused) {
                try{
                    // The state is set before prepareAsync so that onPrepared finds PREPARING and
                    // goes on to start playback.
                    getPlaybackState().currentState = PlayerState.PREPARING;
                    getPlaybackState().lastState = PlayerState.UNDEFINED;
                    mediaPlayer.prepareAsync();
                }
                catch (Exception e){
                    Timber.i("Some troubles in Async preparation!");
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void startPlayback() {
        Timber.d("preparePlayer called");
        try {
            // If the player cannot be created, an error message is shown and no load task starts.
            mediaPlayer = new MediaPlayer();
        } catch (Exception ex) {
            showErrorMessage(ex.getMessage());
            return;
        }

        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // The surface holder's surface must already be usable when the player is created.
        mediaPlayer.setSurface(surfaceHolder.getSurface());

        loadTask = new LoadMovieTask();
        loadTask.execute();
    }

    @Override
    protected void pausePlayer() {
        if (isPlayerReady())
            mediaPlayer.pause();
    }

    @Override
    protected void releasePlayer() {
        if (isPlayerReady()) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // stop is invalid in the idle and error states; release frees the player anyway
            }
            mediaPlayer.release();
            // Nulling the field makes isPlayerReady false, so later control calls become no-ops.
            mediaPlayer = null;
        }
    }

    @Override
    protected int getCurrentPosition() {
        // Reports 0 when there is no player.
        return isPlayerReady() ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    protected int getDuration() {
        return isPlayerReady() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    protected boolean isPlayerReady() {
        return mediaPlayer != null;
    }

    @Override
    protected boolean isPlaying() {
        return isPlayerReady() && mediaPlayer.isPlaying();
    }

    @Override
    protected void resumePlayer() {
        if (isPlayerReady())
            mediaPlayer.start();
    }

    @Override
    protected void seekPlayer(int msec) {
        if (isPlayerReady())
            mediaPlayer.seekTo(msec);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percentBuffered) {
        Timber.d("onBufferingUpdate " + percentBuffered);
        // Shows the loading indicator below 100 percent and hides it at 100.
        if (percentBuffered < 100)
            showLoading(true);
        else if (percentBuffered >= 100)
            showLoading(false);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Timber.d("onCompletion");

        // Returns RESULT_OK to the caller, stops the player and closes the screen.
        setResult(RESULT_OK);
        stopPlayer(true);
        finish();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Timber.i("onSeekComplete");
        showLoading(false);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.i("onError what[" + Integer.toString(what) + "] extra["
                + Integer.toString(extra) + "]");
        showErrorMessage("onError what[" + Integer.toString(what) + "] extra["
                + Integer.toString(extra) + "]");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Timber.i("onInfo what[" + Integer.toString(what) + "] extra["
                + Integer.toString(extra) + "]");
        // Returning false marks the info event as not handled.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Timber.i("onPrepared");

        // If paused, portal disabled, or an announcement or decompression is active, the prepared
        // movie does not start; controls are shown instead.
        if(paused || !AppCore.getInstance().portalEnabled || ConnectionGuard.getInstance().isPublicAnnouncementActive() || ConnectionGuard.getInstance().isDecompressionActive()) {
            showControls();
            resetState();
            return;
        }
        // Playback goes on only if currentState is PREPARING or lastState is PLAYING. Example:
        // currentState UNDEFINED with lastState PAUSED resets and returns.
        if(getPlaybackState().currentState != PlayerState.PREPARING && getPlaybackState().lastState != PlayerState.PLAYING){
            resetState();
            return;
        }

        getPlaybackState().lastState = PlayerState.UNDEFINED;
        getPlaybackState().currentState = PlayerState.PLAYING;

        showLoading(false);
        surfaceView.setKeepScreenOn(true);
        mainHandler.post(progressRunnable);

        // Non-trailers seek to a saved position above 0 before starting. Trailers seek to 0 after
        // starting.
        if (!isTrailer && getPlaybackState().position > 0) {
            seekPlayer(getPlaybackState().position);
        }

        resumePlayer();
        
        if (isTrailer)
        	seekPlayer(0);
        
        scheduleAutoHide();
        updatePlayPauseIcon();
        // Low-profile mode dims the system bars during playback.
        backgroundArea.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // resetState runs on every path out of this method.
        resetState();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Timber.d("onVideoSizeChanged: " + width + "x" + height);

        // Fits the video into the display size with computeAspectRect. The layout is changed only
        // when the computed width or height differs from the current one.
        Display display = getWindowManager().getDefaultDisplay();
        Point displaySize = new Point(0, 0);
        display.getSize(displaySize);

        Rect movie = computeAspectRect(displaySize.x, displaySize.y, width, height);

        ViewGroup.LayoutParams lpSurfaceView = surfaceView.getLayoutParams();
        if ((lpSurfaceView.width != movie.width())
                || (lpSurfaceView.height != movie.height())) {
            lpSurfaceView.width = movie.width();
            lpSurfaceView.height = movie.height();
            surfaceView.setLayoutParams(lpSurfaceView);
        }
    }

    @Override
    protected void initPlayerViews() {
    }
}
