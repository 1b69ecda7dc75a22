/*
 * Plays one media asset, or a queue of episodes, through an engine-backed IMediaPlayer inside a
 * BasePlayerActivity subclass. An access token is fetched first, then the player is created, given
 * the surface and prepared asynchronously; engine events reach update() through
 * java.util.Observable and are handled on the UI thread. When the engine reports it is prepared,
 * the audio and subtitle lists are built with GUI languages first, and the saved or preferred
 * tracks are applied again. Position events pass through a PositionObservable to a
 * SubtitleRenderer that shows timed text in a TextView. Lifecycle hooks stop a player that is
 * still preparing on pause and rebuild it on resume.
 */
package com.zenritec.rave.ife.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.divx.android.playerpack.reference.player.IMediaPlayer;
import com.divx.android.playerpack.reference.player.MediaPlayer;
import com.divx.android.playerpack.reference.player.common.CommonErrors;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.rave.ife.models.VideoLangModel;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.LanguageUtils;
import com.zenritec.rave.ife.utils.MediaTokenUtils;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.rave.ife.views.FlightProgress;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Observer receives engine messages, the scroll listener keeps the selection panel open while its
 * lists move, and the flight progress callback handles taps on the flight widget.
 */
public class DivXPlayerActivity extends BasePlayerActivity implements AbsListView.OnScrollListener, FlightProgress.FlightProgressCallback, Observer {

    /**
     * Null means there is no player, and isPlayerReady() checks only this. startPlayback creates
     * it, and releasePlayer nulls it.
     */
    private IMediaPlayer mediaPlayer;

    /**
     * Each entry pairs a display title with an engine track number. Sorting makes list positions
     * differ from engine numbers, so the two must not be mixed.
     */
    private final ArrayList<VideoLangModel> audioTracks = new ArrayList<>();
    /**
     * Position 0 is an "off" entry with engine index -1. The list is emptied entirely when the
     * engine reports no subtitle tracks.
     */
    private final ArrayList<VideoLangModel> subtitleTracks = new ArrayList<>();

    /**
     * Set by onPause when a player that is still preparing is stopped. While it is true,
     * stopPlayer does nothing; onResume and surfaceDestroyed clear it.
     */
    private boolean restartOnResume = false;

    /**
     * Cached values returned while the engine is absent or unprepared. loadMedia resets them to 0
     * for a new episode.
     */
    private int position = 0;
    private int duration = 0;
    /**
     * The first resume posts the heartbeat at once and skips the RESUMED event; later resumes do
     * the opposite.
     */
    private boolean firstStart = true;
    /**
     * A position in audioTracks, not an engine track number. It is -1 when no track matches the
     * preferred language.
     */
    private int preferredAudioIndex = -1;
    /**
     * Set by the end-of-stream event and read by the stop event that follows, which decides
     * between the next episode and finishing.
     */
    private boolean playbackEnded = false;

    private View selectionControl;
    private ListView audioList;
    private ListView subtitleList;
    private BaseAdapter audioAdapter;
    private BaseAdapter subtitleAdapter;
    private TextView subtitleView;
    private FlightProgress flightProgress;
    private PositionObservable positionSource = new PositionObservable();
    private SubtitleRenderer subtitleRenderer = new SubtitleRenderer();
    private Typeface subtitleTypeface;

    private View audioLangBar;
    private View subtitleBar;
    private TextView audioTitle;
    private TextView subtitleTitle;
    /**
     * True only with caching enabled when the prepared media offers nothing to choose.
     * onHideControls then leaves the disabled selection button alone.
     */
    private boolean selectionHidden;
    /**
     * Reposts itself at every interval until removeCallbacks is called in pausePlayer,
     * releasePlayer or the stop event.
     */
    private Runnable heartbeatTask;
    /**
     * GUI language codes from the configuration. Tracks whose language code appears here are
     * listed first.
     */
    private ArrayList<String> guiLanguages;
    /**
     * Filled in onCreate and read once by buildAudioTrackList, which then nulls it, so later
     * rebuilds do not set a preferred position again.
     */
    private String preferredLanguage;

    /**
     * Switches the activity to a new asset after its token has arrived. startPlayback returns
     * early while mediaPlayer is non-null, so the previous player must already be gone for the new
     * one to be created.
     */
    private void loadMedia(final Media media, final MediaAsset mediaAsset) {
        this.isProtected = mediaAsset.encrypted;
        this.movieId = String.valueOf(mediaAsset.assetId);

        String tileTitle = MediaTokenUtils.buildTitle(getApplicationContext(), media.episodeNumber, media.title);
        setMovieTitle(movieTitle, tileTitle, movieSeason);
        // Playback state and cached timing are cleared so the new episode starts at zero and not
        // from the previous episode's position.
        this.playbackState = null;
        this.position = 0;
        this.duration = 0;
        DivXPlayerActivity.this.startPlayback();
    }

    /**
     * Takes the head of the shared media queue and fetches its token. On an empty queue it
     * finishes with RESULT_OK. On a token error it calls itself again, so failing episodes are
     * skipped one by one until one loads or the queue runs out.
     */
    private void playNextEpisode() {
        if (AppCore.getInstance().getMediaList().isEmpty()) {
            setResult(RESULT_OK, new Intent());
            Timber.i("Stop player called from setupNextEpisodeIfAny");
            stopPlayer(true);
            finish();
        } else {
            // The entry is removed before its token is known, so an episode whose token fails is
            // dropped from the queue for good.
            final Media media = AppCore.getInstance().getMediaList().remove(0);
            final MediaAsset mediaAsset = media.getMovieAsset();
            // Making this the current asset lets requestTokenAndStart and other readers of AppCore
            // see the episode now playing.
            AppCore.getInstance().setMediaAsset(mediaAsset);

            MediaTokenUtils.requestToken(mediaAsset, new MediaTokenUtils.TokenCallback() {
                @Override
                public void onToken(TokenModel tokenModel) {
                    DivXPlayerActivity.this.movieToken = tokenModel.token;
                    DivXPlayerActivity.this.movieTicket = tokenModel.ticket;
                    DivXPlayerActivity.this.movieServer = tokenModel.getServerUrl();

                    loadMedia(media, mediaAsset);
                }
            }, new MediaTokenUtils.ErrorCallback() {
                @Override
                public void onError() {
                    playNextEpisode();
                }
            });
        }
    }

    /**
     * Used by startPlayback when no token is held. On success the token fields are filled and
     * startPlayback runs again, now getting past its null-token check. On failure the player is
     * stopped and the activity closes.
     */
    private void requestTokenAndStart() {

        MediaTokenUtils.requestToken(AppCore.getInstance().getMediaAsset(), new MediaTokenUtils.TokenCallback() {
            @Override
            public void onToken(TokenModel tokenModel) {
                DivXPlayerActivity.this.movieToken = tokenModel.token;
                DivXPlayerActivity.this.movieTicket = tokenModel.ticket;
                DivXPlayerActivity.this.movieServer = tokenModel.getServerUrl();
                DivXPlayerActivity.this.startPlayback();
            }
        }, new MediaTokenUtils.ErrorCallback() {
            @Override
            public void onError() {
                stopPlayer(false);
                finish();
            }
        });
    }

    /**
     * Sizes the subtitle text from the surface size. Example on a phone with a 1000x600 surface:
     * coefficient 0.2 gives 120, text size 120/3 = 40 px, side margins 50 and bottom margin 30. On
     * a tablet 0.15 gives 90, so 30 px.
     */
    private void layoutSubtitleView() {
        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        double hCoef = AppCore.getInstance().isTablet() ? 0.15 : 0.2;
        int subSize = (int) (h * hCoef);
        int marginH = (int) (w * 0.05);
        int marginBottom = (int) (h * 0.05);
        if (subtitleView != null) {
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, subSize / 3);
            // The cast needs the subtitle view's parent to be a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) subtitleView.getLayoutParams();
            layoutParams.setMargins(marginH, 0, marginH, marginBottom);
            subtitleView.setLayoutParams(layoutParams);
        }
    }

    /**
     * The engine is built with the saved position and the saved engine track numbers, so a rebuilt
     * player resumes where the old state left off.
     */
    private IMediaPlayer createMediaPlayer() {
        return new MediaPlayer(getPlaybackState().position,
                getPlaybackState().selectedAudioTrack,
                getPlaybackState().selectedSubtitleTrack);
    }

    /**
     * Fills audioTracks from the engine and does nothing if there is no player. Each language code
     * is shown as a locale display name when LanguageUtils knows it, and as the raw code
     * otherwise. Example: engine tracks [de, en, fr] with guiLanguages [en, ru] give en first,
     * then de and fr ordered by TITLE_COMPARATOR.
     */
    private void buildAudioTrackList() {
        if (!isPlayerReady()) {
            return;
        }

        cancelAutoHide();

        if (!audioTracks.isEmpty()) {
            audioTracks.clear();
        }

        // Cleared so a position from an earlier build cannot survive into this one.
        preferredAudioIndex = -1;

        final ArrayList<VideoLangModel> tempPreferredAudioList = new ArrayList<>();
        final ArrayList<VideoLangModel> tempAudioList = new ArrayList<>();

        Timber.i("Generating audio track list");

        for (int i = 0; i < mediaPlayer.getAudioTrackCount(); i++) {
            String trackLanguage = mediaPlayer.getAudioTrackLanguage(i);
            String language = null;
            Locale locale = LanguageUtils.getInstance().getLocale(trackLanguage);
            if (locale != null) {
                language = LanguageUtils.getDisplayName(locale);
            } else {
                language = trackLanguage;
            }

            if (guiLanguages.contains(trackLanguage)) {
                tempPreferredAudioList.add(new VideoLangModel(language, i));
            } else {
                tempAudioList.add(new VideoLangModel(language, i));
            }
        }
        Collections.sort(tempPreferredAudioList, VideoLangModel.SPECIAL_TITLE_COMPARATOR);
        Collections.sort(tempAudioList, VideoLangModel.TITLE_COMPARATOR);
        audioTracks.addAll(tempPreferredAudioList);
        audioTracks.addAll(tempAudioList);

        // The loop does not break, so if several tracks share the preferred language the last
        // matching list position wins.
        if (preferredLanguage != null) {
            for (int i = 0; i < audioTracks.size(); i++) {
                // The match uses the engine's language code, not the display title, because titles
                // may be localized names.
                if (preferredLanguage.equals(mediaPlayer.getAudioTrackLanguage(audioTracks.get(i).index))) {
                    preferredAudioIndex = i;
                }
            }
            preferredLanguage = null;
        }

        Timber.i("audio tracks count: " + audioTracks.size() + " == " + mediaPlayer.getAudioTrackCount());
        for (VideoLangModel model : audioTracks) {
            Timber.i("audio track: " + model.title);
        }

        // The adapter is created once and reads audioTracks directly, so refilling the list is
        // enough for it to show the new content.
        if (audioAdapter == null) {
            audioAdapter = new AudioAdapter(this);
        }

        audioList.setAdapter(audioAdapter);
        // The activity's onItemClick tells the two lists apart by view id.
        audioList.setOnItemClickListener(this);
    }

    /**
     * Builds subtitleTracks the same way as the audio list, except that an "off" entry with index
     * -1 is put at position 0 and no preferred-language position is computed.
     */
    private void buildSubtitleTrackList() {
        if (!isPlayerReady()) {
            return;
        }

        cancelAutoHide();

        if (!subtitleTracks.isEmpty()) {
            subtitleTracks.clear();
        }

        subtitleTracks.add(new VideoLangModel(getString(R.string.rw_subtitle_off), -1));

        final ArrayList<VideoLangModel> tempPreferredSubList = new ArrayList<>();
        final ArrayList<VideoLangModel> tempSubList = new ArrayList<>();

        Timber.i("Generating subtitle track list" + ", current = " + AppCore.getInstance().configuration.currentLanguage);

        for (int i = 0; i < mediaPlayer.getSubtitleTrackCount(); i++) {
            String trackLanguage = mediaPlayer.getSubtitleTrackLanguage(i);
            String language = null;
            Locale locale = LanguageUtils.getInstance().getLocale(trackLanguage);
            if (locale != null) {
                language = LanguageUtils.getDisplayName(locale);
            } else {
                language = trackLanguage;
            }

            if (guiLanguages.contains(trackLanguage)) {
                tempPreferredSubList.add(new VideoLangModel(language, i));
            } else {
                tempSubList.add(new VideoLangModel(language, i));
            }
        }

        Collections.sort(tempPreferredSubList, VideoLangModel.SPECIAL_TITLE_COMPARATOR);
        Collections.sort(tempSubList, VideoLangModel.TITLE_COMPARATOR);
        subtitleTracks.addAll(tempPreferredSubList);
        subtitleTracks.addAll(tempSubList);

        // With no engine tracks only the "off" entry would remain. Emptying the list makes the
        // adapter count 0, which the prepared handler and handleClick read as "no subtitles".
        if (subtitleTracks.size() < 2) {
            subtitleTracks.clear();
        }

        if (subtitleAdapter == null) {
            subtitleAdapter = new SubtitleAdapter(this);
        }

        Timber.i("subtitle tracks count: " + subtitleTracks.size() + " == " + mediaPlayer.getSubtitleTrackCount());
        for (VideoLangModel model : subtitleTracks) {
            Timber.i("subtitle track: " + model.title);
        }

        subtitleList.setAdapter(subtitleAdapter);
        subtitleList.setOnItemClickListener(this);

    }

    /**
     * Converts milliseconds to whole seconds for analytics, e.g. 125900 gives 125.
     */
    private int getPositionSeconds() {
        return getCurrentPosition() / 1000;
    }

    /**
     * listPosition indexes subtitleTracks. Nothing happens if the engine already uses that track.
     * Otherwise playback is paused during the switch and restarted afterwards only if it had been
     * playing.
     */
    private void selectSubtitleTrack(int listPosition) {
        Timber.i("Changing subtitle track to position = " + listPosition);
        int subTrackIndex = subtitleTracks.get(listPosition).index;
        int currentSubTrackIndex = mediaPlayer.getCurrentSubtitleTrack();
        if (currentSubTrackIndex != subTrackIndex) {
            boolean playing = false;
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playing = true;
            }

            // Loading is shown only for a real track. Choosing "off" at position 0 has nothing to
            // load.
            if (listPosition > 0) {
                setProgressVisible(true, false);
            }

            String subtitleLanguage = "off";
            if (subTrackIndex != -1) {
                subtitleLanguage = mediaPlayer.getSubtitleTrackLanguage(subTrackIndex);
            }
            AnalyticsTracker.trackEvent(PlayerState.SUBTITLE_CHANGE, movieId, getPositionSeconds(), subtitleLanguage);
            mediaPlayer.setCurrentSubtitleTrack(subTrackIndex);
            // Recording the engine number lets createMediaPlayer reuse it and lets the
            // subtitle-changed event clear the text when it is -1.
            getPlaybackState().selectedSubtitleTrack = subTrackIndex;

            if (playing) {
                mediaPlayer.start();
                scheduleAutoHide();
            }
        }
    }

    /**
     * Works like selectSubtitleTrack for audio. Loading is always shown, and the audio-changed
     * event hides it again.
     */
    private void selectAudioTrack(int listPosition) {
        Timber.i("Changing audio track to position = " + listPosition);
        int audioTrackIndex = audioTracks.get(listPosition).index;
        int currentAudioTrackIndex = mediaPlayer.getCurrentAudioTrack();
        if (currentAudioTrackIndex != audioTrackIndex) {
            boolean playing = false;
            // The activity's isPlaying() also requires the prepared state, so a switch made during
            // preparation does not pause or restart the engine.
            if (isPlaying()) {
                mediaPlayer.pause();
                playing = true;
            }

            setProgressVisible(true, false);
            AnalyticsTracker.trackEvent(PlayerState.AUDIO_CHANGE, movieId, getPositionSeconds(), mediaPlayer.getAudioTrackLanguage(audioTrackIndex));
            mediaPlayer.setCurrentAudioTrack(audioTrackIndex);
            getPlaybackState().selectedAudioTrack = audioTrackIndex;

            if (playing) {
                mediaPlayer.start();
                scheduleAutoHide();
            }
        }
    }

    /**
     * Finds and styles the selection panel views. With caching enabled, the selection button
     * starts selected and not clickable and both language bars are hidden; the prepared event
     * later decides whether to enable them.
     */
    @Override
    protected void initPlayerViews() {
        selectionButton = (ImageButton) findViewById(R.id.rw_selection);
        selectionButton.setVisibility(View.VISIBLE);

        if (AppCore.getInstance().cachingEnabled) {
            selectionButton.setSelected(true);
            selectionButton.setClickable(false);
            audioLangBar = findViewById(R.id.rw_player_controls_lang_bar);
            subtitleBar = findViewById(R.id.rw_player_controls_subtitle_bar);
            audioLangBar.setVisibility(View.GONE);
            subtitleBar.setVisibility(View.GONE);
        }

        selectionControl = findViewById(R.id.rw_selection_control);
        audioList = (ListView) findViewById(R.id.rw_languages_list);
        subtitleList = (ListView) findViewById(R.id.rw_subtitles_list);
        subtitleView = (TextView) findViewById(R.id.rw_subtitle_view);
        ViewUtils.setFont(subtitleView, ServerUrls.lightFontName);
        // The typeface is read after setFont, so it captures the light font when setFont applied
        // it.
        if (subtitleView != null) {
            subtitleTypeface = subtitleView.getTypeface();
        }
        if (AppCore.getInstance().flightInfoEnabled) {
            // The widget exists only when flight info is enabled; all later uses check
            // flightProgress for null.
            flightProgress = new FlightProgress(findViewById(R.id.rw_flight_progress), this, true);
        }

        audioTitle = (TextView) findViewById(R.id.rw_player_controls_lang_title);
        subtitleTitle = (TextView) findViewById(R.id.rw_player_controls_subtitle_title);
        audioTitle.setBackgroundColor(ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_title_background));
        subtitleTitle.setBackgroundColor(ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_title_background));
        ViewUtils.setFont(audioTitle, ServerUrls.regularFontName);
        ViewUtils.setFont(subtitleTitle, ServerUrls.regularFontName);
        audioTitle.setTextColor(ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_text_color));
        subtitleTitle.setTextColor(ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_text_color));
        int color = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_background);
        audioList.setBackgroundColor(color);
        subtitleList.setBackgroundColor(color);
        ImageView leftMenuCorner = (ImageView) findViewById(R.id.rw_video_lang_corner);
        ThemeHelper.tintImage(leftMenuCorner, color);
        ImageView rightMenuCorner = (ImageView) findViewById(R.id.rw_video_volume_corner);
        color = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_player_volume_controls_background);
        ThemeHelper.tintImage(rightMenuCorner, color);

    }

    /**
     * Returns false for an empty token or when prepareAsync throws. Otherwise it configures
     * endpoints and data source and registers for events. Asynchronous preparation starts only
     * when not paused, and its result arrives as the prepared event in update().
     */
    @Override
    protected boolean prepareMovie() {
        if (TextUtils.isEmpty(movieToken))
            return false;

        movieServer += "/dcf";

        // The same server URL, with its path suffix, is used for both endpoints.
        mediaPlayer.setEndpointConfig(movieServer, movieServer);
        mediaPlayer.setDataSource(movieTicket, "application/vod", movieToken + "16_38_0000", "en", "US");
        ((MediaPlayer)mediaPlayer).addObserver(this);
        if (!paused) {
            getPlaybackState().currentState = PlayerState.PREPARING;
            try {
                Timber.i("Starting player preparing: mMediaPlayer.prepareAsync()");
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Timber.w("Some troubles in Async preparation!");
                return false;
            }
        }
        return true;
    }

    /**
     * Does nothing while a player exists. Without a token it defers to requestTokenAndStart, which
     * calls back here. A creation exception is turned into a localized message and shown.
     * Otherwise the surface is attached, subtitles are sized, the state becomes PREPARING, the
     * screen is kept on and indeterminate loading (-1) is shown before preparation.
     */
    @Override
    protected void startPlayback() {
        if (mediaPlayer != null) {
            return;
        }

        if (movieToken == null) {
            requestTokenAndStart();
            return;
        }

        try {
            Timber.i("Creating new media player");
            mediaPlayer = createMediaPlayer();
            Timber.i("DPS Media Player version " + mediaPlayer.getVersion());
        } catch (Exception ex) {
            final String errorText = CommonErrors.getExceptionStringForId(getResources(), ex.getMessage());
            showErrorMessage(errorText);
            Timber.i(ex, errorText);
            return;
        }

        Timber.i("Adding listener to player");
        Timber.i("Setting player surface");
        mediaPlayer.setSurface(surfaceHolder.getSurface());

        layoutSubtitleView();

        getPlaybackState().currentState = PlayerState.PREPARING;

        surfaceView.setKeepScreenOn(true);

        showLoading(true);
        showLoadingProgress(-1);

        // A missing token or a failed preparation leaves the screen in its loading state, so both
        // loading and keep-screen-on are undone before the error is shown.
        if (!prepareMovie()) {
            showLoading(false);
            surfaceView.setKeepScreenOn(false);
            Timber.e("Couldn't recognize source from movie.list file: " + movieToken);
            showErrorMessage("data format error:: " + movieToken);
        }
    }

    /**
     * Starts the engine and controls the heartbeat. On the first start the heartbeat is posted at
     * once; STARTED was already sent by the prepared handler. Later resumes send RESUMED and wait
     * one full interval, e.g. a duration of 60 gives 60000 ms.
     */
    @Override
    protected void resumePlayer() {
        if (isPlayerReady()) {
            Timber.w("\u25ba Starting playback by calling mMediaPlayer.start()");
            mediaPlayer.start();
            scheduleAutoHide();

            if (firstStart) {
                firstStart = false;
                if (heartbeatTask != null) {
                    mainHandler.post(heartbeatTask);
                }

            } else {
                AnalyticsTracker.trackEvent(PlayerState.RESUMED, movieId, getPositionSeconds());
                if (heartbeatTask != null) {
                    mainHandler.postDelayed(heartbeatTask, AppCore.getInstance().configuration.playerHeartbeatDuration * 1000);
                }
            }
        }
    }

    /**
     * Acts only when actually playing. PAUSED is recorded only while the activity is active, and
     * the heartbeat is removed so no PLAYING events are sent during the pause.
     */
    @Override
    protected void pausePlayer() {
        if (isPlayerReady()) {
            if (isPlaying()) {
                Timber.w("|| Pausing playback by calling mMediaPlayer.pause()");
                mediaPlayer.pause();

                if (active) {
                    AnalyticsTracker.trackEvent(PlayerState.PAUSED, movieId, getPositionSeconds());
                }
                if (heartbeatTask != null) {
                    mainHandler.removeCallbacks(heartbeatTask);
                }
            }
        }
    }

    /**
     * The heartbeat is removed even without a player. Clearing token, server and ticket makes the
     * next startPlayback request a new token. The observer is removed before release, and nulling
     * the field lets startPlayback create a new player.
     */
    @Override
    protected void releasePlayer() {
        if (heartbeatTask != null) {
            mainHandler.removeCallbacks(heartbeatTask);
        }

        if (isPlayerReady()) {
            movieToken = null;
            movieServer = null;
            movieTicket = null;

            AnalyticsTracker.trackEvent(PlayerState.STOPPED, movieId, getPositionSeconds());

            Timber.w("Releasing player by calling removeListener, release methods");
            ((MediaPlayer)mediaPlayer).deleteObserver(this);
            Timber.w("After deleteObserver");
            mediaPlayer.release();
            Timber.w("After release");
            mediaPlayer = null;
        }
    }

    /**
     * The engine is asked only when prepared; otherwise the last cached value is returned, which
     * is 0 after loadMedia.
     */
    @Override
    protected int getCurrentPosition() {
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            position = mediaPlayer.getCurrentPosition();
        }

        return position;
    }

    /**
     * Same caching rule as getCurrentPosition, applied to duration.
     */
    @Override
    protected int getDuration() {
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            duration = mediaPlayer.getDuration();
        }

        return duration;
    }

    @Override
    protected boolean isPlayerReady() {
        return mediaPlayer != null;
    }

    /**
     * All three conditions must hold, so an engine that is still preparing never counts as
     * playing.
     */
    @Override
    protected boolean isPlaying() {
        return getPlaybackState().isPrepared() && isPlayerReady() && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * View.setOnClickListener makes a view clickable, so the earlier clickability is saved and
     * restored. This keeps a selection button that caching disabled from becoming tappable.
     */
    @Override
    protected void attachSeekListeners() {
        super.attachSeekListeners();
        boolean clickable = selectionButton.isClickable();
        selectionButton.setOnClickListener(this);
        if (!clickable) {
            selectionButton.setClickable(false);
        }
        audioList.setOnScrollListener(this);
        subtitleList.setOnScrollListener(this);
    }

    /**
     * The heartbeat records PLAYING with the current second and reposts itself every
     * playerHeartbeatDuration seconds.
     */
    @Override
    protected void initRunnables() {
        super.initRunnables();
        heartbeatTask = new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.trackEvent(PlayerState.PLAYING, movieId, getPositionSeconds());
                mainHandler.postDelayed(heartbeatTask, AppCore.getInstance().configuration.playerHeartbeatDuration * 1000);
            }
        };
    }

    /**
     * When caching has hidden the selection because there is nothing to choose, the button keeps
     * its disabled look; otherwise the panel is closed.
     */
    @Override
    protected void onHideControls() {
        if (!AppCore.getInstance().cachingEnabled || !selectionHidden) {
            selectionButton.setSelected(false);
            selectionControl.setVisibility(View.GONE);
        }
    }

    @Override
    protected void resetControls() {
        super.resetControls();

        // The volume panel is always closed on reset, in addition to what the base class resets.
        volumeControl.setVisibility(View.GONE);
    }

    /**
     * Saves the engine's current track numbers and their positions in the sorted lists for reuse
     * in the prepared handler. Example: audioTracks [(English,1),(German,0)] with current engine
     * track 0 stores list position 1. Unmatched audio falls back to 0, and the subtitle position
     * is left unchanged when its list is empty.
     */
    @Override
    protected void savePosition() {
        super.savePosition();
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            Timber.i("updating state with current audio track[" + mediaPlayer.getCurrentAudioTrack() + "] and current subtitle track[" + mediaPlayer.getCurrentSubtitleTrack() + "]");
            getPlaybackState().selectedAudioTrack = mediaPlayer.getCurrentAudioTrack();
            getPlaybackState().selectedAudioTrackIndex = 0;
            if (audioTracks.size() > 0) {
                for (int i = 0; i < audioTracks.size(); i++) {
                    if (audioTracks.get(i).index == getPlaybackState().selectedAudioTrack) {
                        getPlaybackState().selectedAudioTrackIndex = i;
                        break;
                    }
                }
            }
            getPlaybackState().selectedSubtitleTrack = mediaPlayer.getCurrentSubtitleTrack();
            if (subtitleTracks.size() > 0) {
                getPlaybackState().selectedSubtitleTrackIndex = 0;
                for (int i = 0; i < subtitleTracks.size(); i++) {
                    if (subtitleTracks.get(i).index == getPlaybackState().selectedSubtitleTrack) {
                        getPlaybackState().selectedSubtitleTrackIndex = i;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Route figures are also passed to the flight widget when it exists.
     */
    @Override
    protected void onRouteUpdate(int timeToDestination, int distanceToDestination, int cityPairDistance) {
        super.onRouteUpdate(timeToDestination, distanceToDestination, cityPairDistance);
        if (flightProgress != null) {
            flightProgress.setFlightData(timeToDestination, distanceToDestination, cityPairDistance);
        }
    }

    /**
     * Handles the selection and volume buttons only when there is no player or the player is
     * prepared; during preparation it returns false. Opening one panel closes the other. Auto-hide
     * is scheduled only when a player exists.
     */
    @Override
    protected boolean handleClick(View view) {
        boolean handled = false;
        if (!isPlayerReady() || getPlaybackState().isPrepared()) {
            if (view.getId() == R.id.rw_selection) {
                showControls();
                // The panel toggles when a list has entries, or when caching is enabled and the
                // button is not selected. Otherwise the tap only shows the controls.
                if ((AppCore.getInstance().cachingEnabled && !selectionButton.isSelected()) || (audioAdapter != null && audioAdapter.getCount() > 0) || (subtitleAdapter != null && subtitleAdapter.getCount() > 0)) {
                    selectionButton.setSelected(!selectionButton.isSelected());
                    if (selectionButton.isSelected()) {
                        volumeControl.setVisibility(View.GONE);
                        volumeButton.setSelected(false);
                    }
                    selectionControl.setVisibility(selectionButton.isSelected() ? View.VISIBLE : View.GONE);
                    if (isPlayerReady()) {
                        scheduleAutoHide();
                    }
                }
                handled = true;
            } else if (view.getId() == R.id.rw_volume) {
                showControls();
                volumeButton.setSelected(!volumeButton.isSelected());
                // The selection panel is closed only when its button is clickable, so a
                // caching-disabled button keeps its selected look.
                if (volumeButton.isSelected() && selectionButton.isClickable()) {
                    selectionControl.setVisibility(View.GONE);
                    selectionButton.setSelected(false);
                }
                volumeControl.setVisibility(volumeButton.isSelected() ? View.VISIBLE : View.GONE);
                if (isPlayerReady()) {
                    scheduleAutoHide();
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Opens the info dialog and pauses. pausedByDialog is set only when the user had not paused,
     * so an earlier user pause stays recorded as one. The progress bar is then refreshed from the
     * engine when prepared.
     */
    @Override
    public void onFlightProgressClick() {
        showInfoDialog();
        if (!getPlaybackState().pausedByUser) {
            getPlaybackState().pausedByDialog = true;
        }

        pausePlayback();

        seekTracking = false;
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            updateProgressDisplay(getCurrentPosition(), true);
        }
    }

    /**
     * Seeks are dropped until the engine is prepared. The value uses the same millisecond unit as
     * getCurrentPosition.
     */
    @Override
    protected void seekPlayer(int value) {
        Timber.i("player seek to: " + value);
        if (isPlayerReady() && getPlaybackState().isPrepared()) {
            mediaPlayer.seekTo(value);
        }
    }

    /**
     * Ignored while a restart is pending after onPause, so the player stopped there is not stopped
     * again before onResume rebuilds it.
     */
    @Override
    protected void stopPlayer(boolean isFinish) {
        Timber.i("stopPlayer(" + isFinish + ")");
        if (!restartOnResume) {
            super.stopPlayer(isFinish);

        }
    }

    /**
     * Builds guiLanguages from the configured languages. The one whose apiLanguage equals
     * currentLanguage supplies its GUI code as preferredLanguage. The subtitle renderer is then
     * subscribed to position updates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        guiLanguages = new ArrayList<>();
        if (AppCore.getInstance().configuration != null && AppCore.getInstance().configuration.availableLanguages != null && AppCore.getInstance().configuration.availableLanguages.length > 0) {
            for (int i = 0; i < AppCore.getInstance().configuration.availableLanguages.length; i++) {
                Language language = AppCore.getInstance().configuration.availableLanguages[i];
                Timber.i("Adding to system languages: " + language.apiLanguage + " with code " + language.guiLanguage);
                guiLanguages.add(language.guiLanguage);
                if (language.apiLanguage.equals(AppCore.getInstance().configuration.currentLanguage)) {
                    preferredLanguage = language.guiLanguage;
                }
            }
        }
        if (positionSource != null) {
            positionSource.addObserver(subtitleRenderer);
        }
    }

    /**
     * position is a position in the tapped list, which the select methods turn into an engine
     * track number.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getId() == R.id.rw_languages_list) {
            selectAudioTrack(position);
        } else if (parent.getId() == R.id.rw_subtitles_list) {
            selectSubtitleTrack(position);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    /**
     * A player that exists but is not yet prepared is stopped, and its restart is left to
     * onResume.
     */
    @Override
    protected void onPause() {
        Timber.i("onPause");
        super.onPause();

        if (isPlayerReady() && !getPlaybackState().isPrepared()) {
            Timber.i("onPause player will be stopped and restarted on resume.");
            // stopPlayer runs before restartOnResume is set; setting the flag first would make
            // this stop a no-op.
            stopPlayer(false);
            restartOnResume = true;
        }

        // Click, scroll and touch listeners are detached while paused; onResume and
        // attachSeekListeners attach them again.
        selectionButton.setOnClickListener(null);
        audioList.setOnScrollListener(null);
        subtitleList.setOnScrollListener(null);
        subtitleView.setOnTouchListener(null);
        if (flightProgress != null) {
            flightProgress.setCallback(this);
            flightProgress.clearClickListener();
        }
    }

    /**
     * Reattaches the subtitle touch listener and rebuilds a player stopped during preparation. The
     * flag is cleared before startPlayback so later stops take effect again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Timber.i("onResume");
        subtitleView.setOnTouchListener(this);

        if (restartOnResume) {
            Timber.i("onResume with player re-initialization");
            restartOnResume = false;
            startPlayback();
        }

        if (flightProgress != null) {
            flightProgress.setCallback(this);
            flightProgress.onResume();
        }
    }

    /**
     * Any scroll in either list delays auto-hide, so the panel stays open while the user browses.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scheduleAutoHide();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scheduleAutoHide();
    }

    /**
     * Clearing the flag means onResume will not call startPlayback after the surface is gone.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.i("surfaceDestroyed");
        super.surfaceDestroyed(holder);
        restartOnResume = false;
    }

    /**
     * Engine callbacks come from the observable and carry an android.os.Message. Every event
     * except position updates is logged, and all handling is posted to the UI thread with
     * runOnUiThread.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof Message) {
            final Message msg = (Message) data;
            final int what = msg.what;
            if (2007 != what) {
                Timber.w("event: " + what);
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (what) {
                        // Pause: the screen may turn off and progress polling stops.
                        case 2001:
                            Timber.d("!!! EVENT_PLAYBACK_PAUSE callback from engine");
                            surfaceView.setKeepScreenOn(false);
                            updatePlayPauseIcon();
                            mainHandler.removeCallbacks(progressRunnable);
                            break;
                        // Play: loading is hidden, the system UI is dimmed and progress polling
                        // starts.
                        case 2002:
                            Timber.d("!!! EVENT_PLAYBACK_PLAY callback from engine");
                            showLoading(false);
                            surfaceView.setKeepScreenOn(true);
                            backgroundArea
                                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            mainHandler.post(progressRunnable);
                            break;
                        // Stop: heartbeat and progress polling end. After end-of-stream, an
                        // episode with more queued items moves to the next one; any other content
                        // finishes with RESULT_OK. A stop without end-of-stream only records
                        // STOPPED.
                        case 2003:
                            Timber.d("!!! EVENT_PLAYBACK_STOP callback from engine");
                            if (heartbeatTask != null) {
                                mainHandler.removeCallbacks(heartbeatTask);
                            }

                            mainHandler.removeCallbacks(progressRunnable);

                            if (playbackEnded) {
                                playbackEnded = false;
                                if (isEpisode && !AppCore.getInstance().getMediaList().isEmpty()) {
                                    showLoading(true);
                                    stopPlayer(true);
                                    playNextEpisode();
                                } else {
                                    setResult(RESULT_OK, new Intent());
                                    stopPlayer(true);
                                    finish();
                                }
                            } else {
                                AnalyticsTracker.trackEvent(PlayerState.STOPPED, movieId, getPositionSeconds());
                            }
                            break;
                        // End of stream only records COMPLETE and sets the flag; the stop handler
                        // reads it and makes the transition.
                        case 2004:
                            Timber.d("!!! EVENT_PLAYBACK_EOS callback from engine");
                            AnalyticsTracker.trackEvent(PlayerState.COMPLETE, movieId, getPositionSeconds());
                            playbackEnded = true;
                            break;
                        // The adapter refresh moves the highlight to the new track and hides the
                        // loading shown by selectAudioTrack.
                        case 2005:
                            Timber.i("!!! EVENT_PLAYBACK_AUDIO_CHANGED with index[" + msg.arg1 + "]" + isPlaying());
                            if (audioAdapter != null) {
                                audioAdapter.notifyDataSetChanged();
                            }
                            showLoading(false);
                            break;
                        case 2006:
                            Timber.i("!!! EVENT_PLAYBACK_SUBTITLE_CHANGED with index[" + msg.arg1 + "]" + isPlaying());
                            if (subtitleAdapter != null) {
                                subtitleAdapter.notifyDataSetChanged();
                            }
                            showLoading(false);
                            // When "off" was chosen, any subtitle still on screen is erased.
                            if (subtitleRenderer != null && getPlaybackState().selectedSubtitleTrack == -1) {
                                subtitleRenderer.clearSubtitle();
                            }
                            break;
                        case 2007:
                            // playback position update from the engine
                            int currentTime = msg.arg1;
                            // The progress bar moves only while playing. Subtitles get positions
                            // only when a track is selected, so the renderer is idle while
                            // subtitles are off.
                            if (isPlaying()) {
                                updateProgressDisplay(currentTime, true);
                            }
                            if (positionSource != null && getPlaybackState().selectedSubtitleTrack > -1) {
                                positionSource.notifyPosition(currentTime);
                            }
                            break;
                        // Prepared: the lists are built, the caching selection UI is set, the
                        // saved position is restored, autostart is decided and tracks are selected
                        // again. Example: one audio track and no subtitles with caching enabled
                        // leaves the button disabled and selectionHidden true.
                        case 2013:
                            Timber.i("!!! EVENT_PLAYBACK_PREPARED ");
                            audioTitle.setText(getResources().getString(R.string.rw_audio_title));
                            subtitleTitle.setText(getResources().getString(R.string.rw_subtitles_title));
                            // update audio list, subtitle list and set proper values;
                            buildAudioTrackList();
                            buildSubtitleTrackList();

                            if (AppCore.getInstance().cachingEnabled) {
                                // The audio bar needs more than one audio track. The subtitle list
                                // is non-empty only when at least one real track exists next to
                                // "off".
                                if ((audioAdapter != null && audioAdapter.getCount() > 1) || (subtitleAdapter != null && subtitleAdapter.getCount() > 0)) {
                                    selectionButton.setSelected(false);
                                    selectionButton.setClickable(true);
                                    selectionHidden = false;
                                    if (audioAdapter != null && audioAdapter.getCount() > 1) {
                                        audioLangBar.setVisibility(View.VISIBLE);
                                    } else {
                                        audioLangBar.setVisibility(View.GONE);
                                    }
                                    if (subtitleAdapter != null && subtitleAdapter.getCount() > 0) {
                                        subtitleBar.setVisibility(View.VISIBLE);
                                    } else {
                                        subtitleBar.setVisibility(View.GONE);
                                    }
                                } else {
                                    selectionButton.setSelected(true);
                                    selectionButton.setClickable(false);
                                    selectionHidden = true;
                                }

                            }

                            // PREPARED is set before seekPlayer, which does nothing unless
                            // isPrepared() is true.
                            getPlaybackState().currentState = PlayerState.PREPARED;

                            if (getPlaybackState().position > 0) {
                                seekPlayer(getPlaybackState().position);
                            }

                            // Autostart needs the activity not paused, no info dialog, the portal
                            // enabled, and neither an announcement nor decompression active. A
                            // saved PAUSED state keeps the video paused; any other block pauses it
                            // and shows the controls.
                            if (!paused && !isInfoDialogShown() && AppCore.getInstance().portalEnabled && !ConnectionGuard.getInstance().isPublicAnnouncementActive() && !ConnectionGuard.getInstance().isDecompressionActive()) {
                                if (getPlaybackState().lastState != PlayerState.PAUSED) {
                                    getPlaybackState().currentState = PlayerState.PLAYING;
                                    AnalyticsTracker.trackEvent(PlayerState.STARTED, movieId, getPositionSeconds());
                                    requestResume();
                                } else {
                                    getPlaybackState().currentState = PlayerState.PAUSED;
                                    updatePlayPauseIcon();
                                }
                            } else {
                                getPlaybackState().currentState = PlayerState.PAUSED;
                                updatePlayPauseIcon();
                                showControls();
                            }

                            resetState();
                            if (getPlaybackState().selectedAudioTrack != mediaPlayer.getCurrentAudioTrack()) {
                                // Arguments to selectAudioTrack are positions in the sorted list,
                                // not engine track numbers. If the saved engine track differs from
                                // the one the engine chose, its saved list position is restored.
                                // Otherwise the preferred-language position is applied, if one was
                                // found.
                                selectAudioTrack(getPlaybackState().selectedAudioTrackIndex);
                            } else {
                                if (preferredAudioIndex != -1) {
                                    selectAudioTrack(preferredAudioIndex);
                                }
                            }
                            // Subtitles are selected again only when the saved track differs from
                            // the engine's; unlike audio, there is no preferred-language fallback.
                            if (getPlaybackState().selectedSubtitleTrack != mediaPlayer.getCurrentSubtitleTrack()) {
                                selectSubtitleTrack(getPlaybackState().selectedSubtitleTrackIndex);
                            }
                            showLoading(false);
                            break;

                        // Playback error: the message combines the mapped text with optional
                        // detail from msg.obj, is logged, and the player stops and the activity
                        // closes.
                        case 2008:
                            int error = msg.arg1;
                            final String errorString = CommonErrors.getDPSErrorStringForId(DivXPlayerActivity.this.getResources(), error);
                            String text;
                            if (msg.obj != null) {
                                text = errorString + ", " + msg.obj;
                            } else {
                                text = errorString;
                            }
                            Timber.i("!!! onError!!! " + text);
                            stopPlayer(false);
                            finish();
                            break;
                        // Same as the previous case, but the text comes from the other error
                        // table.
                        case 2009:
                            error = msg.arg1;
                            Timber.i("!!! onError!!! " + CommonErrors.getDPCErrorStringForId(DivXPlayerActivity.this.getResources(), error));
                            stopPlayer(false);
                            finish();
                            break;
                        case 2010:
                            int warning = msg.arg1;
                            Timber.i("!!! EVENT_PLAYBACK_WARNING = " + warning);
                            break;
                        // Video size change: the surface is resized to computeAspectRect of the
                        // display size and the video size, so the video keeps its aspect ratio on
                        // this screen.
                        case 2011:
                            Bundle bundle = msg.getData();
                            int videoWidth = bundle.getInt("EVENT_VIDEO_SIZE_CHANGED_W");
                            int videoHeight = bundle.getInt("EVENT_VIDEO_SIZE_CHANGED_H");
                            Timber.i("!!! EVENT_VIDEO_SIZE_CHANGED: " + videoWidth + "x" + videoHeight);
                            Display display = getWindowManager().getDefaultDisplay();
                            final Point size = new Point(0, 0);
                            display.getSize(size);
                            final Rect rect = computeAspectRect(
                                    size.x,
                                    size.y,
                                    videoWidth,
                                    videoHeight);
                            final ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
                            // do not resize if already at this size
                            if (params.width != rect.width() || params.height != rect.height()) {
                                params.width = rect.width();
                                params.height = rect.height();
                                surfaceView.setLayoutParams(params);
                            }
                            break;
                        // Buffering start shows the loading indicator; the finished-buffering
                        // event hides it.
                        case 2012:
                            Timber.i("!!! EVENT_STARTED_BUFFERING!!!");
                            showLoading(true);
                            break;
                        // The buffering percentage from the bundle updates the loading indicator.
                        case 2014:
                            bundle = msg.getData();
                            final int progress = bundle.getInt("EVENT_PROGRESSED_BUFFERING_PERCENTS");
                            Timber.i("!!! EVENT_PROGRESSED_BUFFERING!!! progress = " + progress);
                            DivXPlayerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showLoadingProgress(progress);
                                }
                            });
                            break;
                        case 2015:
                            Timber.i("!!! EVENT_FINISHED_BUFFERING!!! progress = 100%");
                            // Each completed buffering period is recorded with the current second.
                            AnalyticsTracker.trackEvent(PlayerState.BUFFERING, movieId, getPositionSeconds());
                            showLoading(false);
                            break;
                        case 2016:
                            int rate = msg.arg1;
                            int width = msg.arg2;
                            // The height arrives boxed in msg.obj, so the cast needs an Integer
                            // there; the values are only logged.
                            int height = (Integer) msg.obj;
                            Timber.i("!!! EVENT_VIDEO_LEVEL_INFO to rate["
                                    + rate + "] width[" + width + "] height[" + height + "]");
                            break;

                        case 2017:
                            // Newlines become HTML line breaks for TextFormatter. arg1 is the
                            // start and arg2 the duration, in the same time unit as position
                            // updates.
                            String subtitleText = ((String) msg.obj).replace("\n", "<br />");
                            if (subtitleRenderer != null) {
                                subtitleRenderer.setNextSubtitle(subtitleText, msg.arg1, msg.arg2);
                            }
                            break;
                    }
                }
            });

        }
    }

    /**
     * Rows come from audioTracks. The highlighted row is the one whose engine track number equals
     * the engine's current track, which is queried for each row, so a player must exist while the
     * list is drawn.
     */
    private class AudioAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        AudioAdapter(Activity activity) {
            inflater = activity.getLayoutInflater();
        }

        public CharSequence getTrackTitle(int position) {
            return audioTracks != null ? (CharSequence) audioTracks.get(position) : null;
        }

        @Override
        public int getCount() {
            return audioTracks != null ? audioTracks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getTrackTitle(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the list position, matching what onItemClick passes on.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rw_item_dropdown_menu_list, parent, false);
            }
            final VideoLangModel model = audioTracks.get(position);
            final VideoLangModel nextModel = position + 1 < audioTracks.size() ? audioTracks.get(position + 1) : null;
            CharSequence name = model.title;
            if (name != null) {
                int currentAudioTrackIndex = mediaPlayer.getCurrentAudioTrack();
                TextView textView = (TextView) convertView.findViewById(R.id.rw_menu_item_title);
                ViewUtils.setFont(textView, ServerUrls.regularFontName);
                int selectedColor = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_text_color_selected);
                int defColor = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_text_color_normal);
                textView.setTextColor(currentAudioTrackIndex != model.index ? defColor : selectedColor);
                textView.setText(name);
                Timber.i("init audio view with calling mMediaPlayer.getCurrentAudioTrack()");
                int selectedBackgroundColor = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_item_selected);
                int transparent = ContextCompat.getColor(DivXPlayerActivity.this, android.R.color.transparent);
                convertView.setBackgroundColor(currentAudioTrackIndex != model.index ? transparent : selectedBackgroundColor);
                View separator = convertView.findViewById(R.id.rw_menu_item_separator);
                separator.setBackgroundColor(ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_divider_color));
                // A separator is hidden on the selected row, on the row above it and on the last
                // row. Example: four rows with position 2 selected shows a separator only under
                // row 0.
                boolean isLastOrBeforeSelected = currentAudioTrackIndex == model.index || (nextModel != null && currentAudioTrackIndex == nextModel.index) || position == getCount() - 1;
                separator.setVisibility(isLastOrBeforeSelected ? View.GONE : View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Mirrors AudioAdapter for subtitleTracks. The "off" row, index -1, is highlighted only when
     * the engine's current subtitle track is -1.
     */
    private class SubtitleAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        SubtitleAdapter(Activity activity) {
            inflater = activity.getLayoutInflater();
        }

        public CharSequence getTrackTitle(int position) {
            return subtitleTracks != null ? (CharSequence) subtitleTracks.get(position) : null;
        }

        @Override
        public int getCount() {
            return subtitleTracks != null ? subtitleTracks.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getTrackTitle(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rw_item_dropdown_menu_list, parent, false);
            }

            final VideoLangModel model = subtitleTracks.get(position);
            final VideoLangModel nextModel = position + 1 < subtitleTracks.size() ? subtitleTracks.get(position + 1) : null;
            CharSequence name = model.title;
            if (name != null) {
                int currentSubtitleTrackIndex = mediaPlayer.getCurrentSubtitleTrack();
                TextView textView = (TextView) convertView.findViewById(R.id.rw_menu_item_title);
                ViewUtils.setFont(textView, ServerUrls.regularFontName);
                int selectedColor = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_text_color_selected);
                int defColor = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_text_color_normal);
                textView.setTextColor(currentSubtitleTrackIndex != model.index ? defColor : selectedColor);
                textView.setText(name);
                Timber.i("init subtitle view with calling mMediaPlayer.getCurrentSubtitleTrack()");
                int selectedBackgroundColor = ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_item_selected);
                int transparent = ContextCompat.getColor(DivXPlayerActivity.this, android.R.color.transparent);
                convertView.setBackgroundColor(currentSubtitleTrackIndex != model.index ? transparent : selectedBackgroundColor);
                View separator = convertView.findViewById(R.id.rw_menu_item_separator);
                separator.setBackgroundColor(ContextCompat.getColor(DivXPlayerActivity.this, R.color.rw_video_lang_divider_color));
                // Same separator rule as the audio list, so the highlighted row never has a
                // divider on either side.
                boolean isLastOrBeforeSelected = (currentSubtitleTrackIndex == model.index) || (nextModel != null && currentSubtitleTrackIndex == nextModel.index) || position == getCount() - 1;
                separator.setVisibility(isLastOrBeforeSelected ? View.GONE : View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Turns the Observer callback into a typed onPosition call. The argument must be an Integer,
     * which notifyPosition supplies through autoboxing.
     */
    private abstract class PositionObserver implements Observer {

        public abstract void onPosition(int time);

        @Override
        public void update(Observable observable, Object arg) {
            onPosition((Integer) arg);
        }
    }

    /**
     * Keeps a current and a next subtitle slot. Example: current 1000–3000, next 3500–5000. At
     * 2000 the current text shows; at 3200 the position is out of range, so next becomes current
     * and the view is blanked; at 3600 the new text shows.
     */
    private class SubtitleRenderer extends PositionObserver {
        String currentText;
        String nextText;

        int currentStart;
        int nextStart;

        int currentEnd;
        int nextEnd;

        /**
         * Zeroing both ranges puts the renderer back in the state where the next subtitle received
         * becomes current at once.
         */
        void clearSubtitle() {
            nextText = "";
            currentText = "";
            currentStart = nextStart = 0;
            currentEnd = nextEnd = 0;
            subtitleView.setText("");
        }

        @Override
        public void onPosition(int time) {
            // Both bounds are inclusive, so the text is still shown at exactly its end time.
            if (time >= currentStart && time <= currentEnd) {
                subtitleView.setText(TextUtils.isEmpty(currentText) ? "" : TextFormatter.format(currentText));
            } else {
                currentText = nextText;
                currentStart = nextStart;
                currentEnd = nextEnd;
                subtitleView.setText("");
            }
        }

        /**
         * Stores an incoming subtitle as next and computes its end, e.g. start 12000 with duration
         * 2500 ends at 14500. When current is empty (0 to 0) it is promoted at once.
         */
        void setNextSubtitle(String text, int start, int duration) {
            nextText = text;
            nextStart = start;
            nextEnd = start + duration;
            if (currentStart == 0 && currentEnd == 0) {
                currentText = nextText;
                currentStart = nextStart;
                currentEnd = nextEnd;
            }
        }
    }

    /**
     * Observable.notifyObservers notifies only after setChanged, and it clears the flag each time,
     * so setChanged is needed on every call.
     */
    private class PositionObservable extends Observable {
        void notifyPosition(int time) {
            setChanged();
            notifyObservers(time);
        }
    }

}
