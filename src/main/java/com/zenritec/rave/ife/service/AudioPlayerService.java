/*
 * Runs audio playback as an Android service: static helpers such as play, pause, resume,
 * trackChanged and seekTo send action intents, and onStartCommand routes them to handle methods
 * that drive one MediaPlayer through reset, prepareAsync and start. Track, position and
 * PlayerState live in the AudioPlaybackState held by AppCore, so the service and its listeners
 * share one view, and each PlayerState change is announced by a local broadcast. A
 * PlaybackReceiver reacts to noisy-audio, connectivity, public-announcement and decompression
 * broadcasts, while AudioFocusManager callbacks pause, duck or stop playback. Two Handler
 * runnables post analytics heartbeats and once-a-second progress updates. onCreate acquires
 * receivers, Wi-Fi lock, focus manager and the WebSocketService binding, and onDestroy releases
 * them.
 */
package com.zenritec.rave.ife.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import timber.log.Timber;
import com.axinom.axdroid.library.util.ApiLevel;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.managers.AudioFocusManager;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.HttpHeaders;
import com.zenritec.rave.ife.utils.ThemeHelper;

import java.io.IOException;

/**
 * The service implements the player, focus and service-connection callbacks itself, so this one
 * instance is the listener registered on the MediaPlayer, the AudioFocusManager and the
 * WebSocketService binding.
 */
public class AudioPlayerService extends Service implements ServiceConnection,
                                                           MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
                                                           MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
                                                           MediaPlayer.OnSeekCompleteListener, AudioFocusManager.AudioFocusListener {


    /**
     * Set true in onCreate and false in onDestroy, so other code can check whether the service
     * exists without binding to it.
     */
    public static boolean isRunning = false;

    /**
     * Created lazily by handlePlay or handleTrackChanged and released only in onDestroy; between
     * tracks it is reset and reused rather than recreated.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Set when PLAY arrives while a public announcement or decompression is active; the receiver
     * calls handlePlay again once both have cleared.
     */
    private boolean playPending = false;
    private WifiManager.WifiLock wifiLock;
    /**
     * Records a pause requested during preparation so onPrepared leaves the player PREPARED
     * instead of starting it; resetPlayer clears it for the next track.
     */
    private boolean pausedBeforePrepared;
    /**
     * Set when a track change arrives while PREPARING; onPrepared then repeats the change, which
     * reads whatever track is current at that moment.
     */
    private boolean trackChangePending;
    private AudioFocusManager audioFocusManager;
    /**
     * True only after a transient focus loss paused active playback, so focus gain resumes only
     * playback that the focus loss itself paused.
     */
    private boolean resumeOnFocusGain;
    /**
     * True only while volume is lowered for a duck-type focus loss; onAudioFocusGain uses it to
     * restore full volume.
     */
    private boolean ducked;
    private PlaybackReceiver playbackReceiver;
    private String currentAssetId;
    /**
     * Together with pausedByInterruption this decides who may resume: whichever cause paused first
     * owns the pause, and handleResume ignores a resume from the other side.
     */
    private boolean pausedByUser;
    private boolean pausedByInterruption;
    private WebSocketService webSocketService;
    /**
     * Last percentage from onBufferingUpdate, reset to 0 in onPrepared so each new track can
     * report reaching 100 again.
     */
    private int bufferingPercent;

    /**
     * Android creates services on the main thread, so this Handler posts to the main looper and
     * both runnables touch the MediaPlayer from that thread.
     */
    private Handler handler = new Handler ();
    private Runnable heartbeatRunnable;
    private Runnable progressRunnable;

    /**
     * Initializes the required runner objects.
     */
    private void initRunnables () {
        // Reports PLAYING to analytics, then reschedules itself; the configured heartbeat duration
        // is in seconds, so a value of 30 gives a 30000 ms delay.
        heartbeatRunnable = new Runnable () {

            @Override
            public void run () {
                reportState (PlayerState.PLAYING);
                handler.postDelayed (heartbeatRunnable,
                                     AppCore.getInstance ().configuration.playerHeartbeatDuration * 1000);
            }
        };

        // Keeps ticking while paused, but only writes progress while the shared state says playing
        // and not seeking.
        progressRunnable = new Runnable () {
            @Override
            public void run () {
                if (mediaPlayer != null) {
                    try {
                        if (getPlaybackState ().isPlaying () && !getPlaybackState ().isSeeking) {
                            Intent intent = new Intent (
                                "com.zenritec.s7.ife.services.action.POST_PROGRESS");
                            // Player positions are milliseconds and are stored as whole seconds,
                            // so 95500 ms is stored as 95; the broadcast carries no extras, so
                            // listeners read the values from the shared state.
                            getPlaybackState ().updateProgress (currentAssetId, mediaPlayer
                                .getCurrentPosition () / 1000, mediaPlayer.getDuration () / 1000);
                            LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The reschedule sits outside both the check and the try, so the loop survives
                // pauses and exceptions until removeCallbacks stops it.
                handler.postDelayed (this, 1000);
            }
        };
    }

    /**
     * Starts progress info update runnable
     */
    private void startProgressUpdates () {
        // Removing first keeps exactly one copy queued, so repeated calls from onPrepared never
        // double the update rate.
        handler.removeCallbacks (progressRunnable);
        handler.post (progressRunnable);
    }

    /**
     * Starts heartbeat runnable
     */
    private void startHeartbeat () {
        // Same remove-then-post pattern as progress updates, so resuming twice still gives one
        // heartbeat chain.
        handler.removeCallbacks (heartbeatRunnable);
        handler.post (heartbeatRunnable);
    }

    /**
     * Stops the running on worker objects.
     */
    private void stopRunnables () {
        // Nulling the references after removal means the runnables cannot be posted again; only
        // onDestroy calls this.
        if (heartbeatRunnable != null) {
            handler.removeCallbacks (heartbeatRunnable);
            heartbeatRunnable = null;
        }

        if (progressRunnable != null) {
            handler.removeCallbacks (progressRunnable);
            progressRunnable = null;
        }
    }

    /**
     * Sets the given arguments into the application object.
     *
     * @param playerState Current state of the player.
     */
    private void setPlayerState (PlayerState playerState) {
        // Broadcasting only on an actual change means setting PAUSED twice sends one
        // PLAYER_STATE_CHANGED broadcast, not two.
        if (getPlaybackState ().currentState != playerState) {
            getPlaybackState ().currentState = playerState;

            Intent intent = new Intent ("com.zenritec.s7.ife.services.action.PLAYER_STATE_CHANGED");
            LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (intent);
        }
    }

    @Override
    public void onAudioFocusGain () {
        Timber.i ("onFocusGain");

        // Resume passes false, so it behaves like a user resume and is skipped while an
        // announcement or decompression pause still holds.
        if (resumeOnFocusGain) {
            resumeOnFocusGain = false;

            handleResume (false);
        } else if (ducked) {
            ducked = false;

            stopDucking ();
        }
    }

    @Override
    public void onAudioFocusLoss () {
        Timber.i ("onFocusLoss");

        // A permanent loss stops the whole service through stopService, so onDestroy releases the
        // player and abandons focus.
        stop (getApplicationContext ());
    }

    @Override
    public void onAudioFocusLossTransient () {
        Timber.i ("onFocusLossTransient");

        if (getPlaybackState ().isPlaying ()) {
            // The pause counts as a user pause, and resumeOnFocusGain is raised only when
            // something was actually playing, so focus gain never starts a track the user had
            // paused.
            handlePause (false);

            resumeOnFocusGain = true;
        }
    }

    @Override
    public void onAudioFocusLossTransientCanDuck () {
        Timber.i ("onFocusLossTransientCanDuck");

        if (getPlaybackState ().isPlaying ()) {
            ducked = true;

            // Lowers volume instead of pausing; it is only reached while playing, so the player
            // exists when stopDucking later runs.
            startDucking ();
        }
    }

    /**
     * Start ducking of player sound.
     */
    private void startDucking () {
        Timber.d ("Received START DUCKING!");
        // Both channels drop to 0.3 of full volume until stopDucking restores 1.0.
        mediaPlayer.setVolume (0.3f, 0.3f);
    }

    /**
     * Stop ducking of player sound.
     */
    private void stopDucking () {
        Timber.d ("Received STOP DUCKING!");
        mediaPlayer.setVolume (1f, 1f);
    }

    /**
     * Handles PLAY action. Initializes the player and starts the beginning of the audio.
     */
    private void handlePlay () {
        // A fresh PLAY clears an earlier user pause so the new request is not blocked by it.
        pausedByUser = false;

        // Nothing is prepared while an announcement or decompression is active; the request waits
        // in playPending until the receiver sees both clear.
        if (ConnectionGuard.getInstance ().isPublicAnnouncementActive () || ConnectionGuard.getInstance ().isDecompressionActive ()) {
            playPending = true;
        } else {
            MediaAsset mediaAsset = AppCore.getInstance ().getAudioPlaybackState ().getCurrentTrack ();
            String song = mediaAsset.track + ". " + mediaAsset.artists + " - " + mediaAsset.title;
            Timber.d ("Received PLAY action, song = " + song);

            // An existing player goes through the track-change path, which resets it first; a
            // first PLAY creates a new player, already Idle, and prepares it directly.
            if (mediaPlayer != null) {
                handleTrackChanged ();
            } else {
                mediaPlayer = new MediaPlayer ();
                prepareTrack (mediaAsset);
            }
        }
    }

    /**
     * Handles ACTION_RESUME action. Makes the player resume the audio playback from the last
     * position.
     *
     * @param byInterruptionChange true if the resume is caused by a change of an interruption state
     */
    private void handleResume (boolean byInterruptionChange) {
        Timber.d ("Received ACTION_RESUME action");

        Timber.d (
            "mPausedByUser = " + pausedByUser + ", mPausedByInterruption = " + pausedByInterruption
                + ", byInterruptionChange = " + byInterruptionChange);

        // Two cases are ignored: an interruption ending after the user paused, and a user or focus
        // resume while an interruption still holds. Example: user pauses, an announcement starts
        // and ends; the end calls handleResume(true), pausedByUser is true, so the track stays
        // paused.
        if ((pausedByUser && byInterruptionChange) || (!byInterruptionChange
            && pausedByInterruption)) {
            // no-op
        } else {
            pausedByInterruption = false;
            pausedByUser = false;

            // PREPARED is accepted so a track held back in onPrepared by an early pause or an
            // active interruption starts here, together with its heartbeat.
            if (getPlaybackState ().isPaused () || getPlaybackState ().isPrepared ()) {
                // Resume the player
                if (!mediaPlayer.isPlaying ()) {
                    mediaPlayer.start ();

                    reportState (PlayerState.RESUMED);
                    startHeartbeat ();
                }

                // PLAYING is set even when the player was already running, which brings the shared
                // state back in line with the player.
                setPlayerState (PlayerState.PLAYING);
            }
        }

    }

    /**
     * Handles PAUSE action. Makes the player pause the audio playback.
     *
     * @param byInterruption true if the pause is caused by an interruption
     */
    private void handlePause (boolean byInterruption) {
        Timber.d ("Received ACTION_PAUSE action");

        // Each flag is set only if the other is clear, so the first cause owns the pause. Example:
        // an announcement pauses, then the user presses pause; pausedByUser stays false, so the
        // announcement's end resumes playback.
        if (byInterruption && !pausedByUser) {
            pausedByInterruption = true;
        } else if (!byInterruption && !pausedByInterruption) {
            pausedByUser = true;
        }

        Timber.d ("mPausedByUser = " + pausedByUser + ", mPausedByInterruption = "
                      + pausedByInterruption);
        if (getPlaybackState ().isPrepared ()) {
            // Pause the player
            if (mediaPlayer.isPlaying ()) {
                // The PAUSED analytics event and heartbeat removal happen only if the player was
                // really playing, while the shared state becomes PAUSED either way.
                mediaPlayer.pause ();
                reportState (PlayerState.PAUSED);
                handler.removeCallbacks (heartbeatRunnable);
            }

            setPlayerState (PlayerState.PAUSED);
        } else {
            // Player is not prepared yet, so playback must not start once it is prepared
            pausedBeforePrepared = true;
        }
    }

    /**
     * Prepares the player for the new track play.
     *
     * @param mediaAsset Media asset to be prepared.
     */
    private void prepareTrack (MediaAsset mediaAsset) {
        Timber.d ("Starting player prepare!");

        try {
            // The asset id is recorded before preparing so progress updates are tagged with the
            // track being loaded; setDataSource needs the Idle state, which holds for a new player
            // or after resetPlayer.
            currentAssetId = mediaAsset.assetId;
            setPlayerState (PlayerState.PREPARING);

            mediaPlayer.setAudioStreamType (AudioManager.STREAM_MUSIC);

            // The stream is requested with the HTTP headers supplied by HttpHeaders.
            mediaPlayer.setDataSource (this, Uri.parse (mediaAsset.playUrl), HttpHeaders.getHeaders());

            mediaPlayer.setOnPreparedListener (this);
            mediaPlayer.setOnErrorListener (this);
            mediaPlayer.setOnCompletionListener (this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);

            // Preparation runs asynchronously; the state stays PREPARING until onPrepared or
            // onError continues the flow.
            mediaPlayer.prepareAsync ();
        } catch (IOException pError) {
            Timber.w ("Player was not prepared!");
            pError.printStackTrace ();
            // Handled as a player error: the next track is tried, or the service stops.
            onError (mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Handles TRACK_CHANGED action. Stops playing current track, prepares the new track and starts
     * the playback.
     */
    private void handleTrackChanged () {
        MediaAsset mediaAsset = AppCore.getInstance ().getAudioPlaybackState ().getCurrentTrack ();

        if (mediaAsset == null) {
            Timber.w ("Track changed, but MediaAsset is null");
            stop (getApplicationContext ());
            return;
        }

        // Only a flag is set while preparing; onPrepared calls this method again, so several quick
        // changes during one prepare collapse into a single load of the newest track.
        if (getPlaybackState ().currentState == PlayerState.PREPARING) {
            trackChangePending = true;
        } else {
            String song = mediaAsset.track + ". " + mediaAsset.artists + " - " + mediaAsset.title;
            Timber.d ("Received TRACK_CHANGE action, song = " + song);

            // Progress is zeroed for the new asset and both runnables are removed; onPrepared
            // restarts progress updates, and the heartbeat once playback actually starts.
            getPlaybackState ().updateProgress (mediaAsset.assetId, 0, 0);
            handler.removeCallbacks (heartbeatRunnable);
            handler.removeCallbacks(progressRunnable);

            // Listeners learn of the change before preparation begins, while the state is still
            // the old one.
            LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (new Intent ("com.zenritec.s7.ife.services.action.PLAYER_TRACK_CHANGED"));

            // setDataSource is only valid in MediaPlayer's Idle state, and reset returns the
            // player there. A change that comes before any play creates the player.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer ();
            }
            resetPlayer();
            prepareTrack (mediaAsset);
        }
    }

    /**
     * Clears both pending flags, since a reset abandons the preparation they refer to, and sets
     * STOPPED before returning the player to Idle; callers must ensure mediaPlayer is not null.
     */
    private void resetPlayer () {
        Timber.d ("Resetting player");
        trackChangePending = false;
        pausedBeforePrepared = false;
        setPlayerState (PlayerState.STOPPED);

        // Only a playing player is stopped explicitly; reset returns a player to Idle from the
        // other states.
        if (mediaPlayer.isPlaying ()) {
            mediaPlayer.stop();
        }

        mediaPlayer.reset ();
    }

    /**
     * Puts the service in the foreground with a notification that reopens MainActivity; it runs
     * after each successful prepare, so the text follows the current track.
     */
    @SuppressLint ("NewApi")
    private void showNotification () {
        // Create appropriate PendingIntent
        Context context = getApplicationContext ();
        Intent notificationIntent = new Intent (context, MainActivity.class);
        notificationIntent.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The same number serves as PendingIntent request code and notification id, so each later
        // startForeground replaces the one notification, and FLAG_CANCEL_CURRENT replaces the
        // older PendingIntent.
        int notificationIdentifier = 55;
        PendingIntent intent = PendingIntent
            .getActivity (context, notificationIdentifier, notificationIntent,
                          PendingIntent.FLAG_CANCEL_CURRENT);

        Media currentPlaying = getPlaybackState ().media;
        MediaAsset audioTrack = getPlaybackState ().getCurrentTrack ();

        // Create notification object
        String notificationContentText =
            (TextUtils.isEmpty (audioTrack.artists) ? currentPlaying
                .artists : audioTrack.artists) + " - " + audioTrack.title;

        Notification.Builder builder = new Notification.Builder (context)
            .setContentIntent (intent)
            .setContentTitle (
                ThemeHelper
                    .getString (context, StringKey.STR_APLAYER_SERVICE_PLAYING))
            .setContentText (notificationContentText)
            .setWhen (System.currentTimeMillis()).setSmallIcon (android.R.drawable.ic_media_play);

        // Non deprecated API calls
        if (ApiLevel.isJellyBeanOrLater ()) {
            startForeground (notificationIdentifier, builder.build ());
        } else {
            startForeground (notificationIdentifier, builder.getNotification ());
        }
    }

    /**
     * Gets playback state
     * @return AudioPlaybackState
     */
    private AudioPlaybackState getPlaybackState () {
        // No copy is cached here; each call reads the state object AppCore currently holds.
        return AppCore.getInstance ().getAudioPlaybackState ();
    }

    /**
     * Handles seek command to the provided time
     *
     * @param time time to seek to in seconds
     */
    private void handleSeek (long time) {
        Timber.d ("Received SEEK_TO action, seekTime = " + time);

        // Seeks are ignored unless playing or paused; seconds are cast to int before multiplying,
        // so 90 seconds becomes seekTo(90000).
        if (getPlaybackState ().isPlaying () || getPlaybackState ().isPaused ()) {
            mediaPlayer.seekTo ((int) time * 1000);
        }
    }

    /**
     * Handles seek complete event
     */
    @Override
    public void onSeekComplete (MediaPlayer mediaPlayer) {
        // Only announces completion; the new position reaches listeners with the next progress
        // tick.
        LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (new Intent ("com.zenritec.s7.ife.services.action.PLAYER_SEEK_COMPLETE"));
    }

    @Override
    public void onCompletion (MediaPlayer mediaPlayer) {
        Timber.d ("Track playing is complete");
        // COMPLETE is reported before any switch, so the event still refers to the finished track.
        reportState (PlayerState.COMPLETE);

        // With repeatTrack set the current track is not advanced, so handleTrackChanged reloads
        // the same asset from the start; otherwise setNextTrack decides, and a false result ends
        // the service.
        if (getPlaybackState ().repeatTrack) {
            handleTrackChanged ();
        }  else if (getPlaybackState ().setNextTrack ()) {
            handleTrackChanged ();
        } else {
            // stop service
            stop (getApplicationContext ());
        }
    }

    @Override
    public boolean onError (MediaPlayer mediaPlayer, int what, int extra) {
        Timber.e ("MediaPlayer error: " + what + " with extra: " + extra);
        // It advances only when no announcement or decompression is active, the track is not the
        // last and setNextTrack succeeds; otherwise CONTENT_ERROR is broadcast and the service
        // stops. Returning true tells MediaPlayer the error is handled, so onCompletion is not
        // called as well.
        setPlayerState (PlayerState.STOPPED);

        if (!ConnectionGuard.getInstance ().isPublicAnnouncementActive () && !ConnectionGuard.getInstance ().isDecompressionActive ()
            && !getPlaybackState ().isLastTrack () && getPlaybackState ()
            .setNextTrack ()) {
            handleTrackChanged ();
        } else {
            LocalBroadcastManager.getInstance (getApplicationContext ())
                .sendBroadcast (new Intent ("com.zenritec.s7.ife.services.action.CONTENT_ERROR"));
            stop (getApplicationContext ());
        }
        return true;
    }

    @Override
    public void onPrepared (MediaPlayer mediaPlayer) {
        // PREPARED is set first, so a pending change below is handled as a normal change instead
        // of being deferred again by the PREPARING check.
        setPlayerState (PlayerState.PREPARED);

        if (trackChangePending) {
            trackChangePending = false;
            handleTrackChanged ();
        } else {
            Timber.d ("Player prepared. Starting to play");

            // Focus is requested for each prepared track, and refusal stops the service instead of
            // playing without focus.
            if (audioFocusManager.requestFocus ()) {
                reportState (PlayerState.STARTED);
                bufferingPercent = 0;
                // The reset of bufferingPercent lets this track report BUFFERING once; the seek
                // puts the player at the start before it is started or held.
                this.mediaPlayer.seekTo(0);

                // If blocked, suspended or paused early, the player stays PREPARED without a
                // heartbeat. handleResume accepts that state, so a later resume starts both.
                if (!ConnectionGuard.getInstance ().isPublicAnnouncementActive () && !ConnectionGuard.getInstance ().isDecompressionActive () && !pausedBeforePrepared) {
                    pausedBeforePrepared = false;
                    this.mediaPlayer.start ();
                    startHeartbeat ();
                    setPlayerState (PlayerState.PLAYING);
                }

                // Show up a notification
                showNotification ();

                // start updating progress information
                startProgressUpdates ();
            } else {
                Timber.w ("Cannot gain audio focus! Aborting playback!");

                stop (getApplicationContext ());
            }
        }
    }

    /**
     * One receiver instance is registered twice, with LocalBroadcastManager for app broadcasts and
     * with the system for connectivity changes, so onReceive handles both sources.
     */
    private class PlaybackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction ();

            switch (action) {
                case "com.zenritec.s7.ife.utils.action.ACTION_AUDIO_BECOMING_NOISY":
                    // Audio output device was unplugged: pause playback
                    if (getPlaybackState ().isPlaying ()) {
                        handlePause (false);
                    }
                    break;
                case ConnectivityManager.CONNECTIVITY_ACTION:
                    boolean online = AppCore.getInstance ().isNetworkAvailable (context);
                    String status = "received action: " + ConnectivityManager.CONNECTIVITY_ACTION
                        + " with status: " + (online ? "connected" : "connection lost");
                    Timber.i (status);

                    // if status changed...
                    if (AppCore.getInstance ().online != online) {

                        AppCore.getInstance ().online = online;

                        // and connection is lost stop playback
                        if (!AppCore.getInstance ().online) {
                            stop (getApplicationContext ());
                        }
                    }
                    break;
            }

            // Both actions share one path because the ConnectionGuard flags, not the action that
            // arrived, decide: if either condition is still active the player stays paused.
            if (WebSocketService.ACTION_PA_STATE_CHANGED.equals (action) ||
                    WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED.equals (
                        action)) {
                // if something stopped playback
                if (ConnectionGuard.getInstance ().isPublicAnnouncementActive () || ConnectionGuard.getInstance ().isDecompressionActive ()) {
                    // Marked as an interruption, so this pause does not count as a user pause.
                    handlePause (true);
                } else {
                    // if something stopped playback and is pending it will resume
                    // when becomes available. If it's not pending it has to be resumed explicitly
                    if (playPending) {
                        playPending = false;
                        handlePlay ();
                    } else {
                        // handleResume(true) keeps a track the user paused before the interruption
                        // paused.
                        handleResume (true);
                    }
                }
            } else if (WebSocketService.ACTION_SERVICE_STATUS_CHANGED
                .equals (action)) {
                // A service status change stops playback outright.
                stop (getApplicationContext ());
            } else if (WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED
                .equals (action)) {
                // update time when last deactivation message was received
                if (AppCore.getInstance ().deactivationReceived) {
                    // The timestamp is refreshed only while deactivationReceived is already set;
                    // System.nanoTime is a monotonic clock for measuring elapsed time, not
                    // wall-clock time.
                    AppCore.getInstance ().deactivationStartNanos = System.nanoTime ();
                }
            }
        }

    }

    @Override
    public IBinder onBind (Intent intent) {
        // Returning null makes the service unbindable, so clients control it only through the
        // static start intents.
        return null;
    }

    @Override
    public void onBufferingUpdate (MediaPlayer mp, int percent) {
        // BUFFERING is reported only on the change to 100; updates of 40, 100, 100 report once.
        if (bufferingPercent != percent && percent == 100) {
            reportState(PlayerState.BUFFERING);
        }

        bufferingPercent = percent;
    }

    @Override
    public void onCreate () {
        super.onCreate ();

        Timber.d ("Service created!");

        // Runnables must exist before any command arrives, because the start methods post them.
        initRunnables ();

        // mark isRunning to true
        isRunning = true;

        // initialize audio focus manager
        audioFocusManager = new AudioFocusManager (getApplicationContext (), this);

        // The receiver is created once and serves both registrations below.
        playbackReceiver = new PlaybackReceiver ();

        // subscribe for system notification
        IntentFilter playbackIntentFilter = new IntentFilter ();
        playbackIntentFilter.addAction ("com.zenritec.s7.ife.utils.action.ACTION_AUDIO_BECOMING_NOISY");
        playbackIntentFilter.addAction (WebSocketService.ACTION_PA_STATE_CHANGED);
        playbackIntentFilter.addAction (WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED);
        playbackIntentFilter.addAction (WebSocketService.ACTION_SERVICE_STATUS_CHANGED);
        playbackIntentFilter.addAction (WebSocketService.ACTION_DEACTIVATION_MESSAGE_RECEIVED);
        LocalBroadcastManager.getInstance (getApplicationContext ())
            .registerReceiver (playbackReceiver, playbackIntentFilter);

        // subscribe for network connection notification
        IntentFilter systemIntentFilter = new IntentFilter ();
        systemIntentFilter.addAction (ConnectivityManager.CONNECTIVITY_ACTION);
        // Connectivity changes come from the system, so this filter goes through the context's
        // registerReceiver, while the actions above stay local; onDestroy undoes both.
        registerReceiver (playbackReceiver, systemIntentFilter);

        // create wifi lock
        try {
            WifiManager wifiManager = (WifiManager) getSystemService (Context.WIFI_SERVICE);
            // A full Wi-Fi lock keeps the radio awake while streaming; any failure leaves wifiLock
            // null, and playback continues without it.
            wifiLock = wifiManager.createWifiLock (WifiManager.WIFI_MODE_FULL, "LockTag");

            // lock wifi
            wifiLock.acquire ();
        } catch (Exception e) {
            wifiLock = null;
        }

        // connect to WebSocketService
        Intent wsIntent = new Intent (this, WebSocketService.class);
        // BIND_AUTO_CREATE creates WebSocketService if needed; webSocketService is set only later,
        // when onServiceConnected runs.
        bindService(wsIntent, this, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy () {
        Timber.w ("Service DESTROYED!!!");

        // Runnables are stopped first so no heartbeat or progress tick runs against a released
        // player.
        stopRunnables ();

        // report that player is stopped
        reportState(PlayerState.STOPPED);

        // STOPPED is reported before the shared state is reset below, while the current track is
        // still known; PLAY_FINISHED tells listeners the service is ending.
        LocalBroadcastManager.getInstance (getApplicationContext ()).sendBroadcast (new Intent ("com.zenritec.s7.ife.services.action.PLAY_FINISHED"));

        // hide the notification
        stopForeground (true);

        // clean current track
        AppCore.getInstance ().getAudioPlaybackState ().reset ();

        if (mediaPlayer != null) {
            // Releasing frees the native player; nulling the field keeps later callbacks from
            // touching it.
            mediaPlayer.release ();
            mediaPlayer = null;
        }

        if (audioFocusManager != null) {
            // Focus is given back so other apps' audio can resume.
            audioFocusManager.abandonFocus ();
            audioFocusManager = null;
        }

        // unregister receiver
        if (playbackReceiver != null) {
            LocalBroadcastManager.getInstance (getApplicationContext ()).unregisterReceiver (playbackReceiver);
            // The receiver is removed from both registrations made in onCreate.
            unregisterReceiver (playbackReceiver);

            playbackReceiver = null;
        }

        // release wifi lock
        if (wifiLock != null) {
            wifiLock.release ();
            wifiLock = null;
        }

        isRunning = false;

        // The binding made in onCreate is released whether or not the service has connected yet.
        unbindService (this);

        super.onDestroy ();
    }

    /**
     * Reports specified state for the current track
     */
    private void reportState(PlayerState state) {
        // Nothing is reported without a current track, as after the shared state has been reset;
        // the position comes from the shared state's last progress update.
        MediaAsset audioTrack = getPlaybackState().getCurrentTrack();
        if (audioTrack != null) {
            AnalyticsTracker.trackEvent(state, audioTrack.assetId, getPlaybackState().getPosition());
        }
    }

    /**
     * Listener which gets service connection
     */
    @Override
    public void onServiceConnected (ComponentName name, IBinder service) {
        // The cast to WebSocketService.LocalBinder expects a binder from a service in this same
        // process.
        webSocketService = ((WebSocketService.LocalBinder) service).getService ();
        Timber.i ("bind to WebSocketService");
    }

    /**
     * Listener which gets service disconnection
     */
    @Override
    public void onServiceDisconnected (ComponentName name) {
        Timber.i ("unbind to WebSocketService");
        // Cleared when the connection drops, so webSocketService can be null at any time.
        webSocketService = null;
    }

    /**
     * Starts Audio Player Service.
     *
     * @param pContext Context of the application.
     */
    public static void play (Context pContext) {
        Timber.d (
            "Called action: com.zenritec.s7.ife.services.action.PLAY");

        // Commands go through startService, which starts the service if needed and delivers the
        // intent to onStartCommand on the main thread, in the order sent.
        Intent sIntent = new Intent (pContext, AudioPlayerService.class);
        sIntent.setAction ("com.zenritec.s7.ife.services.action.PLAY");

        pContext.startService (sIntent);
    }

    /**
     * Sends service a Pause action.
     *
     * @param context Context of the application.
     */
    public static void pause (Context context) {
        Timber.d (
            "Called action: com.zenritec.s7.ife.services.action.PAUSE");

        Intent intent = new Intent(context, AudioPlayerService.class);
        intent.setAction("com.zenritec.s7.ife.services.action.PAUSE");

        context.startService(intent);
    }

    /**
     * Sends service a Resume action.
     *
     * @param context Context of the application.
     */
    public static void resume (Context context) {
        Timber.d (
            "Called action: com.zenritec.s7.ife.services.action.ACTION_RESUME");

        Intent intent = new Intent (context, AudioPlayerService.class);
        intent.setAction("com.zenritec.s7.ife.services.action.ACTION_RESUME");

        context.startService(intent);
    }

    /**
     * Sends service a TrackChanged action.
     *
     * @param context Context of the application.
     */
    public static void trackChanged (Context context) {
        Timber.d (
            "Called action: com.zenritec.s7.ife.services.action.TRACK_CHANGED");

        Intent intent = new Intent (context, AudioPlayerService.class);
        intent.setAction("com.zenritec.s7.ife.services.action.TRACK_CHANGED");

        context.startService(intent);
    }

    /**
     * Sends service a SeekTo action.
     *
     * @param time time to seek to in seconds
     */
    public static void seekTo (Context pContext, long time) {
        Timber.d (
            "Called action: com.zenritec.s7.ife.services.action.SEEK_TO, seekTime = " + time);

        Intent sIntent = new Intent (pContext, AudioPlayerService.class);
        sIntent.setAction("com.zenritec.s7.ife.services.action.SEEK_TO");
        // Seconds travel as a long extra; onStartCommand falls back to 0 when it is absent.
        sIntent.putExtra ("com.zenritec.s7.ife.services.extra.EXTRA_PARAM_TIME", time);

        pContext.startService(sIntent);
    }

    /**
     * Stops Audio Player Service.
     *
     * @param pContext Context of the application.
     */
    public static void stop (Context pContext) {
        Timber.d ("Called action stop");

        Intent sIntent = new Intent(pContext, AudioPlayerService.class);
        // stopService ends the service no matter how many start commands arrived before, leading
        // to onDestroy.
        pContext.stopService(sIntent);
    }

    /**
     * Entry function for receiving commands.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Timber.d ("onStartCommand intent = " + intent);

        // A null intent carries no action and is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            Timber.d ("onStartCommand action = " + action);

            // Actions outside these five cases fall through and are ignored.
            switch (action) {
                case "com.zenritec.s7.ife.services.action.PLAY":
                    handlePlay ();
                    break;
                case "com.zenritec.s7.ife.services.action.PAUSE":
                    handlePause (false);
                    break;
                case "com.zenritec.s7.ife.services.action.ACTION_RESUME":
                    handleResume (false);
                    break;
                case "com.zenritec.s7.ife.services.action.TRACK_CHANGED":
                    handleTrackChanged();
                    break;
                case "com.zenritec.s7.ife.services.action.SEEK_TO":
                    handleSeek (intent.getLongExtra ("com.zenritec.s7.ife.services.extra.EXTRA_PARAM_TIME", 0));
                    break;
            }
        }

        // The base Service's return value decides how the system restarts the service after its
        // process is killed.
        return super.onStartCommand (intent, flags, startId);
    }

}
