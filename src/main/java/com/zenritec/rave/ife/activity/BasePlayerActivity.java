/*
 * Base full-screen video player screen that reads the movie's details from the launching intent,
 * builds the control overlay and leaves all real player work to subclasses through abstract hooks
 * such as startPlayback, pausePlayer, seekPlayer and getDuration. Playback starts from
 * surfaceCreated when the activity is not paused, or from onResume when a surface arrived during a
 * pause. If the surface is destroyed before onPause, the stop waits for onPause through
 * destroyLater. Per-movie state lives in a VideoPlaybackState fetched lazily from AppCore, whose
 * pausedByUser, pausedByPa, pausedByDecompression and pausedByDialog flags record who paused
 * playback. Volume polling, control auto-hide, debounced seeking and progress refresh are
 * Runnables posted on mainHandler, so initRunnables must run before any of them is posted.
 */
package com.zenritec.rave.ife.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.dialogs.ControlsEvent;
import com.zenritec.rave.ife.dialogs.ExitDialog;
import com.zenritec.rave.ife.models.VideoPlaybackState;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

public abstract class BasePlayerActivity extends PlayerActivity implements Callback, OnTouchListener, OnItemClickListener, OnSeekBarChangeListener
{
	protected final static String	TAG						= BasePlayerActivity.class.getSimpleName();
	/**
	 * Handler bound to the thread that builds the activity, the main thread. Every delayed job in
	 * this class is posted to it and removed from it.
	 */
	protected final Handler			mainHandler				= new Handler();
	/**
	 * True while the user drags the progress bar. updateProgressDisplay with userOnly true then
	 * leaves the bar alone, so a periodic refresh cannot move the thumb under the finger.
	 */
	protected boolean				seekTracking;
	String							movieId;
	String							movieToken;
	String							movieTicket;
	String							movieServer;
	boolean							isProtected;
	boolean							isTrailer;
	boolean							isEpisode;
	String							movieSeason;
	String							movieTitle;
	SurfaceView						surfaceView;
	SurfaceHolder					surfaceHolder;
	View							backgroundArea;
	ImageButton						pauseButton;
	ImageButton						rewindButton;
	ImageButton						volumeButton;
	ImageButton						selectionButton;
	ImageButton						closeButton;
	Runnable						volumeRunnable;
	Runnable						hideRunnable;
	Runnable						seekRunnable;
	View							volumeControl;
	Runnable						progressRunnable;
	/**
	 * Cached per-movie state. Always read it through getPlaybackState, which fetches it from
	 * AppCore by movieId on first use.
	 */
	VideoPlaybackState				playbackState;
	/**
	 * Background movie preparation. surfaceDestroyed cancels it, but only while its status is
	 * RUNNING.
	 */
	LoadMovieTask					loadTask;
	boolean							movieSeasonDummy		= true;
	private SeekBar					volumeBar;
	private SeekBar					progressBar;
	private TextView				totalTimeText;
	private TextView				currentTimeText;
	private TextView				timeSeparator;
	private TextView				titleView;
	private View					progressLayout;
	private TextView				progressText;
	private TextView				downloadProgressText;
	private RelativeLayout			controlsLayout;
	private View					topBar;
	private Drawable				progressThumb;
	private Drawable				volumeThumb;
	private Drawable				progressThumbPressed;
	private Drawable				volumeThumbPressed;
	/**
	 * Set when the surface is destroyed before onPause. onPause then stops the player and clears
	 * the flag, and surfaceCreated ignores new surfaces while it is set. Being volatile, a write
	 * to it is visible to other threads at once.
	 */
	private volatile boolean		destroyLater			= false;
	/**
	 * Set on every window focus change and read in onResume, where focused becomes true only if a
	 * focus event arrived and focus was not lost since. onPause clears it.
	 */
	private boolean					focusPending			= false;
	/**
	 * Records that surfaceCreated arrived while paused, so that onResume calls startPlayback
	 * instead.
	 */
	private boolean					resumeSurface;
	/**
	 * A resume asked for while the window had no focus. onWindowFocusChanged performs it once
	 * focus is gained, and onPause drops it.
	 */
	private boolean					pendingPlay;
	private boolean					unfocused;
	private boolean					focused;
	/**
	 * True while the controls fade out. Touches and clicks are swallowed until the fade ends.
	 */
	private boolean					animating;
	private boolean					dialogShown;
	/**
	 * Set when pausePlayback actually paused the player. After a seek, seekRunnable then leaves
	 * playback paused instead of resuming it. requestResume, resumePlayback and the playing branch
	 * of onPause clear it.
	 */
	private boolean					resumeDeferred;
	/**
	 * Each button's bounds are captured on ACTION_DOWN. An ACTION_UP outside them cancels the
	 * press.
	 */
	private Rect					rewindBounds;
	private Rect					pauseBounds;
	private Rect					closeBounds;
	/**
	 * True from the moment a seek is scheduled until seekRunnable runs. seekTarget holds the
	 * latest requested position in ms, so a burst of seeks collapses into one player seek.
	 */
	private boolean					seekPending;
	private int						seekTarget;

	/**
	 * True between onPause and onResume. The surface callbacks read it to decide whether to start
	 * or stop the player now or later.
	 */
	volatile boolean				paused					= false;
	
	/**
	 * Fades a view in or out over 500 ms. A view being shown is made VISIBLE before the animation
	 * so it can be drawn. A view being hidden turns GONE only in onAnimationEnd, which also clears
	 * animating.
	 */
	private void fadeView(final View view, final boolean show)
	{
		Animation animation = new AlphaAnimation(show ? 0.0f : 1.0f, show ? 1.0f : 0.0f);
		if (show)
		{
			view.setVisibility(View.VISIBLE);
		}
		animation.setDuration(500);
		animation.setRepeatCount(0);
		animation.setAnimationListener(new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				animating = false;
				if (!show)
				{
					view.setVisibility(View.GONE);
				}
			}
		});
		// Drops any fade still running on the view before the new one starts.
		view.clearAnimation();
		view.startAnimation(animation);
	}

	/**
	 * Looks up every control, applies font, text colors and seek-bar drawables, and registers this
	 * activity as the surface callback. It must run after setContentView. It ends by letting the
	 * subclass bind its own views.
	 */
	private void initViews()
	{
		progressLayout = findViewById(R.id.rw_progress_layout);
		downloadProgressText = (TextView) findViewById(R.id.rw_download_progress_text);
		ViewUtils.setFont(downloadProgressText, ServerUrls.regularFontName);
		downloadProgressText.setTextColor(ContextCompat.getColor(this, R.color.rw_video_text_color));
		progressText = (TextView) findViewById(R.id.rw_progress_text);
		ViewUtils.setFont(progressText, ServerUrls.regularFontName);
		progressText.setTextColor(ContextCompat.getColor(this, R.color.rw_video_text_color));
		backgroundArea = findViewById(R.id.rw_backgroundArea);
		surfaceView = (SurfaceView) findViewById(R.id.rw_surfaceview);
		surfaceHolder = surfaceView.getHolder();
		// From here on, surfaceCreated and surfaceDestroyed drive player start and stop.
		surfaceHolder.addCallback(this);
		controlsLayout = (RelativeLayout) findViewById(R.id.rw_bottom_bar);
		topBar = findViewById(R.id.rw_top_bar);
		pauseButton = (ImageButton) findViewById(R.id.rw_pause);
		pauseButton.requestFocus();
		rewindButton = (ImageButton) findViewById(R.id.rw_rew);
		volumeButton = (ImageButton) findViewById(R.id.rw_volume);
		closeButton = (ImageButton) findViewById(R.id.rw_close);
		volumeControl = findViewById(R.id.rw_volume_control);
		int activeColor = ContextCompat.getColor(this, R.color.rw_video_progress_active);
		int volumeBackgroundColor = ContextCompat.getColor(this, R.color.rw_video_volume_progress_background);
		int progressBackgroundColor = ContextCompat.getColor(this, R.color.rw_video_progress_background);
		volumeBar = (SeekBar) findViewById(R.id.rw_volume_bar);
		volumeBar.setProgressDrawable(ThemeHelper.createProgressBarDrawable(getApplicationContext(), volumeBackgroundColor, activeColor));
		volumeBar.setIndeterminateDrawable(ThemeHelper.createProgressBarDrawable(getApplicationContext(), volumeBackgroundColor, activeColor));
		// Two separately mutated copies of the knob drawable are taken, so tinting the pressed
		// copy leaves the normal one unchanged.
		try
		{
			volumeThumb = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
			volumeThumbPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
		}
		catch (NullPointerException exception)
		{
			Timber.w("thumb icon does not exist");
		}
		// Only the pressed copy gets the thumb color. The volume bar's touch listener swaps
		// between the two copies.
		com.axinom.axdroid.library.views.ViewUtils.tint(volumeThumbPressed, ContextCompat.getColor(this, R.color.rw_thumb_color));
		volumeBar.setThumb(volumeThumb);
		volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_volume_seek_bar_thumb_offset));
		progressBar = (SeekBar) findViewById(R.id.rw_mediacontroller_progress);
		progressBar.setProgressDrawable(ThemeHelper.createProgressBarDrawable(getApplicationContext(), progressBackgroundColor, activeColor));
		progressBar.setIndeterminateDrawable(ThemeHelper.createProgressBarDrawable(getApplicationContext(), progressBackgroundColor, activeColor));
		try
		{
			progressThumb = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
			progressThumbPressed = ResourcesCompat.getDrawable(getResources(), R.drawable.rw_slider_knob, null).mutate();
		}
		catch (NullPointerException exception)
		{
			Timber.w("thumb icon does not exist");
		}
		com.axinom.axdroid.library.views.ViewUtils.tint(progressThumbPressed, ContextCompat.getColor(this, R.color.rw_thumb_color));
		progressBar.setThumb(progressThumb);
		// The progress thumb offset starts at zero. updateThumbOffset later recomputes it from the
		// position.
		progressBar.setThumbOffset(0);
		totalTimeText = (TextView) findViewById(R.id.rw_time);
		ViewUtils.setFont(totalTimeText, ServerUrls.regularFontName);
		totalTimeText.setTextColor(ContextCompat.getColor(this, R.color.rw_video_text_color));
		currentTimeText = (TextView) findViewById(R.id.rw_time_current);
		ViewUtils.setFont(currentTimeText, ServerUrls.regularFontName);
		currentTimeText.setTextColor(ContextCompat.getColor(this, R.color.rw_video_text_color));
		timeSeparator = (TextView) findViewById(R.id.rw_time_separator);
		ViewUtils.setFont(timeSeparator, ServerUrls.regularFontName);
		timeSeparator.setTextColor(ContextCompat.getColor(this, R.color.rw_video_text_color));
		titleView = (TextView) findViewById(R.id.rw_title);
		ViewUtils.setFont(titleView, ServerUrls.regularFontName);
		titleView.setTextColor(ContextCompat.getColor(this, R.color.rw_video_text_color));
		initPlayerViews();
	}

	/**
	 * Shows PLAY icon.
	 */
	private void showPlayIcon()
	{
		pauseButton.setImageResource(R.drawable.rw_video_player_play);
	}
	
	/**
	 * Shows PAUSE icon.
	 */
	private void showPauseIcon()
	{
		pauseButton.setImageResource(R.drawable.rw_video_player_pause);
	}

	/**
	 * Registers the overlay's touch and click handling on each onResume. Until the movie is
	 * prepared, the progress bar gets a touch listener that consumes every event, so the bar
	 * cannot be dragged. attachSeekListeners replaces that listener once the movie is prepared.
	 */
	private void attachListeners()
	{
		closeButton.setOnTouchListener(this);
		backgroundArea.setOnTouchListener(this);
		controlsLayout.setOnClickListener(this);
		controlsLayout.setOnTouchListener(this);
		topBar.setOnClickListener(this);
		topBar.setOnTouchListener(this);
		volumeControl.setOnTouchListener(this);
		progressBar.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		if (getPlaybackState().isPrepared())
		{
			attachSeekListeners();
		}
	}

	/**
	 * Called from onPause. Removes every listener set by attachListeners and attachSeekListeners,
	 * so no control reacts while the activity is in the background.
	 */
	private void detachListeners()
	{
		backgroundArea.setOnTouchListener(null);
		controlsLayout.setOnClickListener(null);
		controlsLayout.setOnTouchListener(null);
		topBar.setOnClickListener(null);
		topBar.setOnTouchListener(null);
		volumeControl.setOnTouchListener(null);
		pauseButton.setOnTouchListener(null);
		rewindButton.setOnTouchListener(null);
		volumeButton.setOnClickListener(null);
		closeButton.setOnTouchListener(null);
		volumeBar.setOnSeekBarChangeListener(null);
		progressBar.setOnSeekBarChangeListener(null);
		progressBar.setOnTouchListener(null);
		volumeBar.setOnTouchListener(null);
	}

	/**
	 * Sets text to loading
	 */
	private void showLoadingText()
	{
		if (progressText != null)
		{
			progressText.setText(getResources().getString(R.string.rw_loading));
			if (downloadProgressText != null)
			{
				downloadProgressText.setText("");
			}
		}
	}

	/**
	 * Cancels the background load, interrupting it, only while it is running. A pending or
	 * finished task is left as it is.
	 */
	private void cancelLoadTask()
	{
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			loadTask.cancel(true);
		}
	}

	/**
	 * Toggle play/pause.
	 */
	private void togglePlayPause()
	{
		if (getPlaybackState().isPrepared())
		{
			if (isPlaying())
			{
				pausePlayback();
				// pausedByUser is recorded here so the announcement and decompression handlers do
				// not claim this pause as their own and later resume it.
				getPlaybackState().pausedByUser = true;
			}
			else
			{
				resumePlayback();
				getPlaybackState().pausedByUser = false;
			}
		}
	}

	/**
	 * The bottom bar's visibility stands for the whole overlay, since the top bar always fades
	 * together with it.
	 */
	private boolean isControlsVisible()
	{
		return this.controlsLayout != null && this.controlsLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Writes value to the system music stream only when it differs, optionally moves the volume
	 * bar to the resulting stream level, and posts the volume poll again after 500 ms.
	 */
	private void setVolume(final int value, final boolean syncBar)
	{
		AudioManager audio = AppCore.getInstance().getAudioManager();
		if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) != value)
		{
			// This flag tells the system to drop the sound or vibration that would normally
			// accompany the volume change.
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		if (syncBar)
		{
			volumeBar.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		mainHandler.postDelayed(volumeRunnable, 500);
	}

	/**
	 * Debounces seeks. The clamped target shows on the bar at once and a playing player is paused,
	 * but the real seek runs in seekRunnable 1 s after the latest request. For example, with
	 * duration 600000 a request of -5000 becomes 1, and a second request within that second
	 * replaces seekTarget and restarts the 1 s delay.
	 */
	private void seekTo(int newPosition)
	{
		Timber.d("SEEK TO: " + newPosition);
		cancelAutoHide();
		// clamp to the range [1, duration]
		newPosition = Math.min(Math.max(newPosition, 1), getDuration());
		// userOnly false forces the bar to move even though seekPending or a drag would otherwise
		// hold it still.
		updateProgressDisplay(newPosition, false);
		// This pauses through pausePlayer, not pausePlayback, so resumeDeferred is untouched.
		// seekRunnable therefore resumes afterwards unless the user had paused before.
		pauseAndShowControls();
		seekTarget = newPosition;
		if (seekPending)
		{
			Timber.d("Already seeking, seek to " + newPosition + " later.");
			showControls();
			// The earlier queued seek is dropped, and the 1 s delay restarts from this request.
			mainHandler.removeCallbacks(seekRunnable);
			mainHandler.postDelayed(seekRunnable, 1000);
		}
		else
		{
			Timber.d("Seek to position in ms: " + newPosition);
			seekPending = true;
			mainHandler.postDelayed(seekRunnable, 1000);
		}
	}

	/**
	 * Moves the progress thumb's offset linearly with position: the start offset at 0, plus the
	 * additional offset scaled by pos/duration. For example, a start of 10 px, an additional 20 px
	 * and pos 300000 of 600000 give 10 + (int)(0.5*20) = 20 px. It also keeps the bar's max equal
	 * to the duration in ms, and does nothing while the duration is 0 or less.
	 */
	private void updateThumbOffset(final int pos)
	{
		final int duration = getDuration();
		if (progressBar != null && duration > 0)
		{
			if (progressBar.getMax() != duration)
			{
				progressBar.setMax(duration);
			}
			int thumbStartOffset = getResources().getDimensionPixelSize(R.dimen.rw_video_thumb_start_offset);
			float thumbAdditionalOffset = getResources().getDimensionPixelSize(R.dimen.rw_video_thumb_additional_offset);
			progressBar.setThumbOffset(thumbStartOffset + (int) ((float) pos / duration * thumbAdditionalOffset));
		}
	}

	/**
	 * Formats the duration and the given position as time text. The separator is made visible
	 * along with the total time label.
	 */
	private void updateTimeLabels(final int pos)
	{
		if (totalTimeText != null)
		{
			totalTimeText.setText(com.axinom.axdroid.library.time.TimeFormatter.formatDuration(getDuration()));
			timeSeparator.setVisibility(View.VISIBLE);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(com.axinom.axdroid.library.time.TimeFormatter.formatDuration(pos));
		}
	}

	/**
	 * Replaces any queued hide with a new one. A value of 0 posts the hide for the next loop pass
	 * instead of running it inline.
	 */
	private void scheduleHide(final int millis)
	{
		cancelAutoHide();
		if (millis == 0)
		{
			mainHandler.post(hideRunnable);
		}
		else
		{
			mainHandler.postDelayed(hideRunnable, millis);
		}
	}

	/**
	 * These are subclass hooks that own the real media player. The base class calls them from
	 * lifecycle, surface and control callbacks and never holds a player object itself.
	 */
	protected abstract void startPlayback();

	protected abstract void resumePlayer();

	protected abstract void pausePlayer();

	protected abstract void releasePlayer();

	/**
	 * Runs on LoadMovieTask's background thread. Returning false hides the loader and shows the
	 * data-format error.
	 */
	protected abstract boolean prepareMovie();

	protected abstract int getCurrentPosition();

	protected abstract void initPlayerViews();

	/**
	 * Durations and positions are in milliseconds, the unit that seekTo, onItemClick and the seek
	 * bar arithmetic assume.
	 */
	protected abstract int getDuration();

	protected abstract boolean isPlaying();

	/**
	 * Guards nearly every player call. The progress and seek runnables do nothing while it returns
	 * false.
	 */
	protected abstract boolean isPlayerReady();
	
	/**
	 * Resumes the player now if the window has focus. Otherwise it sets pendingPlay, and
	 * onWindowFocusChanged resumes once focus arrives. resumeDeferred is cleared either way.
	 */
	void requestResume()
	{
		resumeDeferred = false;
		if (focused)
		{
			resumePlayer();
		}
		else
		{
			pendingPlay = true;
		}
	}
	
	/**
	 * Determine play/pause icon state, based on UI state and update it
	 */
	void updatePlayPauseIcon()
	{
		Timber.d("checking playerIsPlaying in updatePlayPauseIcon = " + isPlaying());
		// The play icon shows if either the current state or the lastState saved in onPause is
		// PAUSED. Any other state shows the pause icon.
		if (getPlaybackState().isPaused() || getPlaybackState().lastState == PlayerState.PAUSED)
		{
			showPlayIcon();
		}
		else
		{
			showPauseIcon();
		}
	}

	/**
	 * Turns on the seek controls and forgets the lastState saved in onPause, so onResume will not
	 * auto-resume from it.
	 */
	void resetState()
	{
		attachSeekListeners();
		getPlaybackState().lastState = PlayerState.UNDEFINED;
	}
	
	/**
	 * Wires the controls that only work once the movie is prepared. The progress and volume bars
	 * swap in the pressed thumb on ACTION_DOWN and the normal one on ACTION_UP. Their listeners
	 * return true, consuming the touch so the bar cannot move, while an info dialog, public
	 * announcement, decompression or deactivation screen is active or the portal is disabled.
	 */
	protected void attachSeekListeners()
	{
		pauseButton.setOnTouchListener(this);
		rewindButton.setOnTouchListener(this);
		volumeButton.setOnClickListener(this);
		volumeBar.setOnSeekBarChangeListener(this);
		progressBar.setOnSeekBarChangeListener(this);
		progressBar.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (v.getId() == R.id.rw_mediacontroller_progress)
				{
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						progressBar.setThumb(progressThumbPressed);
						// setThumb recomputes the thumb offset, so the position-dependent offset
						// is applied again after each swap.
						updateThumbOffset(getCurrentPosition());
						break;
					case MotionEvent.ACTION_UP:
						progressBar.setThumb(progressThumb);
						updateThumbOffset(getCurrentPosition());
						break;
					default:
						break;
					}
				}
				return isInfoDialogShown() || !AppCore.getInstance().portalEnabled || ConnectionGuard.getInstance().isPublicAnnouncementActive()
						|| ConnectionGuard.getInstance().isDecompressionActive() || isDeactivationShown();
			}
		});
		volumeBar.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (v.getId() == R.id.rw_volume_bar)
				{
					Rect bounds = null;
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						// The incoming drawable takes over the bounds of the one it replaces, so
						// the knob does not jump when pressed or released.
						bounds = volumeThumb.getBounds();
						volumeBar.setThumb(volumeThumbPressed);
						volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_volume_seek_bar_thumb_offset));
						volumeThumbPressed.setBounds(bounds);
						break;
					case MotionEvent.ACTION_UP:
						bounds = volumeThumbPressed.getBounds();
						volumeBar.setThumb(volumeThumb);
						volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.rw_volume_seek_bar_thumb_offset));
						volumeThumb.setBounds(bounds);
						break;
					default:
						break;
					}
				}
				return isInfoDialogShown() || !AppCore.getInstance().portalEnabled || ConnectionGuard.getInstance().isPublicAnnouncementActive()
						|| ConnectionGuard.getInstance().isDecompressionActive() || isDeactivationShown();
			}
		});
	}
	
	/**
	 * Pauses a playing player ahead of a seek and hides the loading overlay. Unlike pausePlayback,
	 * it changes neither currentState nor resumeDeferred.
	 */
	protected void pauseAndShowControls()
	{
		if (isPlaying())
		{
			pausePlayer();
			updatePlayPauseIcon();
			showLoading(false);
		}
	}
	
	/**
	 * Creates the four jobs that mainHandler runs. This must happen before onStart first posts the
	 * volume poll.
	 */
	protected void initRunnables()
	{
		volumeRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Polls every 500 ms. If the system music volume drifted from the bar, the level
				// stored in AppCore.volumeLevel is written back.
				if (AppCore.getInstance().getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC) != volumeBar.getProgress())
				{
					mainHandler.removeCallbacks(volumeRunnable);
					setVolume(AppCore.getInstance().volumeLevel, true);
				}
				// Reposts itself, so the poll keeps running until onStop removes it.
				mainHandler.postDelayed(volumeRunnable, 500);
			}
		};
		// Closes the volume panel and calls onHideControls on every firing. It then fades both
		// bars out only if they are visible, setting animating so input is blocked until the
		// fade-out ends.
		hideRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				resetControls();
				onHideControls();
				if (isControlsVisible())
				{
					animating = true;
					fadeView(controlsLayout, false);
					fadeView(topBar, false);
				}
			}
		};
		// Clears seekPending first, then seeks to seekTarget only if the player is ready and no
		// portal, announcement, decompression or info-dialog block applies; otherwise the seek is
		// dropped. After seeking, a playing player re-arms auto-hide. A paused one keeps the
		// controls up and resumes, unless the user had paused before.
		seekRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				seekPending = false;
				if (isPlayerReady() && AppCore.getInstance().portalEnabled && !ConnectionGuard.getInstance().isPublicAnnouncementActive()
						&& !ConnectionGuard.getInstance().isDecompressionActive() && !isInfoDialogShown())
				{
					seekPlayer(seekTarget);
					if (isPlaying())
					{
						scheduleAutoHide();
					}
					else
					{
						showControls();
						// resume after seeking unless playback was paused before
						if (!resumeDeferred)
						{
							requestResume();
						}
						updatePlayPauseIcon();
					}
				}
			}
		};
		// Refreshes the bar once per second while the player is ready and prepared. The first time
		// the check fails the loop stops, and it runs again only when posted anew.
		progressRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (isPlayerReady() && getPlaybackState().isPrepared())
				{
					updateProgressDisplay(getCurrentPosition(), true);
					mainHandler.postDelayed(progressRunnable, 1000);
				}
			}
		};
	}
	
	/**
	 * Subclass click handling. Returning false passes the view on to the superclass onClick.
	 */
	protected abstract boolean handleClick(View v);

	protected void cancelAutoHide()
	{
		mainHandler.removeCallbacks(hideRunnable);
	}

	/**
	 * Resets seekTracking so that a stale drag flag cannot suppress the userOnly refresh below.
	 */
	@Override
	public void onReturnToForeground()
	{
		super.onReturnToForeground();
		seekTracking = false;
		if (isPlayerReady() && getPlaybackState().isPrepared())
		{
			updateProgressDisplay(getCurrentPosition(), true);
		}
	}

	/**
	 * Lazy and cached: AppCore is asked once for the state of movieId. onCreate must therefore
	 * read movieId from the intent before the first call.
	 */
	protected VideoPlaybackState getPlaybackState()
	{
		if (playbackState == null)
		{
			playbackState = AppCore.getInstance().getVideoPlaybackState(movieId);
		}
		return playbackState;
	}

	/**
	 * Hook run on every hide firing, even when the controls are already hidden.
	 */
	protected void onHideControls()
	{

	}

	protected void resetControls()
	{
		volumeButton.setSelected(false);
		volumeControl.setVisibility(View.GONE);
	}

	/**
	 * Stores the current position in the shared state. onPause calls it when the player is ready,
	 * and onBackPressed calls it only when the movie is neither a trailer nor an episode.
	 */
	protected void savePosition()
	{
		getPlaybackState().position = getCurrentPosition();
	}

	/**
	 * An ExitDialog action finishes the activity. A ControlsEvent action returns RESULT_OK with
	 * action KEY_INTENT_OPEN_MAP to the caller and leaves through onBackPressed, which still
	 * applies its own checks and position save.
	 */
	@Override
	public void onDialogAction(DialogFragment dialogFragment)
	{
		super.onDialogAction(dialogFragment);
		if (dialogFragment instanceof ExitDialog)
		{
			finish();
		}
		else if (dialogFragment instanceof ControlsEvent)
		{
			// The launching intent is reused as the result, so its extras go back to the caller
			// with the new action.
			Intent intent = getIntent();
			intent.setAction("KEY_INTENT_OPEN_MAP");
			setResult(RESULT_OK, intent);
			onBackPressed();
		}
	}

	/**
	 * After a ControlsEvent dialog closes, playback resumes only if the dialog had paused it
	 * (pausedByDialog) and nothing else blocks playback. currentState is set to PLAYING and the
	 * flag is cleared before resumePlayback runs.
	 */
	@Override
	public void onDialogClosed(DialogFragment dialogFragment)
	{
		super.onDialogClosed(dialogFragment);
		if (dialogFragment instanceof ControlsEvent)
		{
			dialogFragment.dismiss();
			dialogShown = false;
			if (isPlayerReady() && getPlaybackState().isPrepared() && AppCore.getInstance().portalEnabled && !ConnectionGuard.getInstance().isPublicAnnouncementActive()
					&& !ConnectionGuard.getInstance().isDecompressionActive() && getPlaybackState().pausedByDialog)
			{
				getPlaybackState().currentState = PlayerState.PLAYING;
				getPlaybackState().pausedByDialog = false;
				resumePlayback();
				updatePlayPauseIcon();
			}
		}
	}


	/**
	 * Pause on the user's behalf. Only a prepared, playing player is paused, and currentState
	 * becomes PAUSED while resumeDeferred is set so a later seek does not auto-resume. The icon is
	 * refreshed even when nothing was playing.
	 */
	protected void pausePlayback()
	{
		if (getPlaybackState().isPrepared())
		{			
			if (isPlaying())
			{
				pausePlayer();
				getPlaybackState().currentState = PlayerState.PAUSED;
				resumeDeferred = true;
			}
			updatePlayPauseIcon();
		}
	}

	protected abstract void seekPlayer(int msec);

	/**
	 * Resumes when the player is not playing, or when any of the three pause flags is set even
	 * though isPlaying is true. The resume itself may wait for window focus through requestResume.
	 * The pause flags are left unchanged here.
	 */
	protected void resumePlayback()
	{
		Timber.d("handlePlayClick called");
		if (getPlaybackState().isPrepared())
		{
			if (!isPlaying() || getPlaybackState().pausedByPa || getPlaybackState().pausedByDecompression || getPlaybackState().pausedByDialog)
			{
				Timber.d("handlePlayClick will resume player soon");
				requestResume();
				getPlaybackState().currentState = PlayerState.PLAYING;
			}
			Timber.d("handlePlayClick will update play/pause button soon");
			resumeDeferred = false;
			updatePlayPauseIcon();
		}
	}

	/**
	 * A negative pcs shows the loading text with an empty counter. Zero or more also shows the
	 * number as plain digits. onPreExecute passes -1, and setProgressVisible with the download
	 * template passes 0.
	 */
	@SuppressLint("SetTextI18n")
	void showLoadingProgress(final int pcs)
	{
		if (progressText != null)
		{
			if (pcs < 0)
			{
				progressText.setText(getResources().getString(R.string.rw_loading));
				if (downloadProgressText != null)
				{
					downloadProgressText.setText("");
				}
			}
			else
			{
				progressText.setText(getResources().getString(R.string.rw_loading));
				if (downloadProgressText != null)
				{
					downloadProgressText.setText(Integer.toString(pcs));
				}
			}
		}
	}

	/**
	 * The controls hide 5 s after the last call, and every call restarts the countdown.
	 */
	void scheduleAutoHide()
	{
		scheduleHide(5000);
	}

	/**
	 * Fades both bars in only if they are hidden, then always restarts the 5 s hide timer.
	 * animating is cleared at once because only the fade-out blocks input.
	 */
	void showControls()
	{
		if (!isControlsVisible())
		{
			updatePlayPauseIcon();
			fadeView(controlsLayout, true);
			fadeView(topBar, true);
			animating = false;
		}
		scheduleAutoHide();
	}

	/**
	 * Always uses the download template, so the counter reads 0 when the loader appears.
	 */
	void showLoading(final boolean visible)
	{
		setProgressVisible(visible, true);
	}

	/**
	 * Fits the movie into the screen at its own aspect ratio, anchored at the top-left. A screen
	 * wider than the movie keeps full height and narrows the width; otherwise the width stays full
	 * and the height shrinks. For example, screen 1920x1200 (1.6) and movie 1280x720 (about 1.78)
	 * give bottom = (int)(720*1.5 + 0.5) = 1080. Adding 0.5 before truncating rounds to the
	 * nearest pixel.
	 */
	protected Rect computeAspectRect(final int screenWidth, final int screenHeight, final int movieWidth, final int movieHeight)
	{
		Rect rect = new Rect(0, 0, screenWidth, screenHeight);
		Timber.d("Screen = " + screenWidth + " x " + screenHeight);
		boolean sizeToFill = false;
		sizeToFill = (double) screenWidth / screenHeight > (double) movieWidth / movieHeight;
		if (sizeToFill)
		{
			rect.right = (int) ((1.0 * movieWidth) * ((double) screenHeight / movieHeight) + 0.5);
		}
		else
		{
			rect.bottom = (int) ((1.0 * movieHeight) * ((double) screenWidth / movieWidth) + 0.5);
		}
		Timber.d("Screen, resized to correct aspect ratio = " + rect.width() + " x " + rect.height());
		return rect;
	}


	/**
	 * With userOnly true the bar stays put while the user drags or a seek waits; false forces the
	 * update. The bar value is pos shifted by duration*(0.003 - coeff*0.001*pos/duration), while
	 * the time labels show pos itself. For example, coeff 3, duration 600000 and pos 300000 give a
	 * factor of about 0.0015 and a bar value of about 300900.
	 */
	void updateProgressDisplay(final int pos, final boolean userOnly)
	{
		if (isPlayerReady())
		{
			// && binds tighter than ||, so this reads as !userOnly || (!seekTracking &&
			// !seekPending).
			if (!userOnly || !seekTracking && !seekPending)
			{
				final int duration = getDuration();
				if (progressBar != null && duration > 0)
				{
					updateThumbOffset(pos);
					int offset = pos;
					int offsetCoeff = getResources().getInteger(R.integer.rw_video_progress_bar_offset);
					float seekBarProgress = ((float)pos/duration);
					float factor = 0.003f - (offsetCoeff*0.001f*seekBarProgress);
					offset = (int)(offset + duration*factor);
					progressBar.setProgress(offset);
				}
				updateTimeLabels(pos);
			}
		}
	}

	/**
	 * Shows or hides the loading progress layout.
	 * 
	 * @param visible
	 *            whether to show
	 * @param usesDownloadTemplate
	 *            show a download progress of 0 instead of an empty one
	 */
	void setProgressVisible(final boolean visible, final boolean usesDownloadTemplate)
	{
		if (progressLayout != null)
		{
			if (usesDownloadTemplate)
			{
				showLoadingProgress(0);
			}
			else
			{
				showLoadingText();
			}
			// INVISIBLE rather than GONE keeps the layout's space reserved while it is hidden.
			progressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	protected boolean isAudioPlaying()
	{
		// Always reports audio as playing to the superclass.
		return true;
	}


	/**
	 * Builds "title: season - number", leaving out empty parts together with their separators. The
	 * bold span covers everything up to and including " - ", so only the number is regular weight.
	 * For example, title "Pilot", season "S1" and number "3" give "Pilot: S1 - 3" with the first
	 * 12 characters bold. When all three are empty, the span is empty.
	 */
	void setMovieTitle(final String title, final String number, final String season)
	{
		int length = 0;
		StringBuilder movieTitleBuffer = new StringBuilder();
		if (!TextUtils.isEmpty(title))
		{
			movieTitleBuffer.append(title);
			length = movieTitleBuffer.length();
		}
		if (!TextUtils.isEmpty(season))
		{
			movieTitleBuffer.append(": ").append(season);
			length = movieTitleBuffer.length();
		}
		if (!TextUtils.isEmpty(number))
		{
			movieTitleBuffer.append(" - ");
			length = movieTitleBuffer.length();
			movieTitleBuffer.append(number);
		}
		final StyleSpan span = new StyleSpan(Typeface.BOLD);
		SpannableStringBuilder spannable = new SpannableStringBuilder(movieTitleBuffer);
		spannable.setSpan(span, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		titleView.setText(spannable);
		// After the first layout, a title taking more than one line is cut 10 characters before
		// the end of its second line and given "...". The listener removes itself first so that
		// the new text does not trigger it again.
		titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				titleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (titleView.getLineCount() > 1)
				{
					int lineEnd = titleView.getLayout().getLineEnd(1);
					CharSequence charSeq = titleView.getText().subSequence(0, lineEnd - 10) + "...";
					titleView.setText(charSeq);
				}
			}
		});
	}

	/**
	 * isBackPressAllowed can veto leaving entirely. Otherwise the shared media list is cleared,
	 * the position is saved when the movie is neither a trailer nor an episode, and the superclass
	 * handles the back press.
	 */
	@Override
	public void onBackPressed()
	{
		Timber.d("onBackPressed");
		if (!isBackPressAllowed())
		{
			return;
		}
		AppCore.getInstance().getMediaList().clear();
		if (!isTrailer && !isEpisode)
		{
			savePosition();
		}
		movieSeasonDummy = false;
		super.onBackPressed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v)
	{
		// Clicks are ignored during the fade-out. Otherwise the hide timer is stopped and re-armed
		// only if the player was playing before the click, so the controls stay up after a click
		// pauses playback.
		if (animating)
		{
		}
		else
		{
			cancelAutoHide();
			boolean autoHide = isPlaying();
			if (!handleClick(v))
			{
				super.onClick(v);
			}
			if (autoHide)
			{
				scheduleAutoHide();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Timber.d("onCreate");
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView. initViews must precede
		// setMovieTitle, which writes into titleView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.rw_activity_video_player);
		movieId = getIntent().getStringExtra("KEY_INTENT_MOVIE_ID");
		movieToken = getIntent().getStringExtra("KEY_INTENT_MOVIE_TOKEN");
		movieTicket = getIntent().getStringExtra("KEY_INTENT_MOVIE_TICKET");
		movieServer = getIntent().getStringExtra("KEY_INTENT_MOVIE_SERVER");
		isProtected = getIntent().getBooleanExtra("KEY_INTENT_IS_PROTECTED", false);
		isTrailer = getIntent().getBooleanExtra("KEY_INTENT_IS_TRAILER", false);
		isEpisode = getIntent().getBooleanExtra("KEY_INTENT_IS_EPISODE", false);
		movieSeason = getIntent().getStringExtra("KEY_INTENT_MOVIE_SEASON");
		movieTitle = getIntent().getStringExtra("KEY_INTENT_MOVIE_TITLE");
		String movieEpisode = getIntent().getStringExtra("KEY_INTENT_MOVIE_EPISODE");
		initViews();
		setMovieTitle(movieTitle, movieEpisode, movieSeason);
		initRunnables();
	}

	/**
	 * Posts a hide, lets the subclass release the player and marks the state STOPPED. With
	 * isFinish, the state for movieId is also removed from AppCore. Keep-screen-on is cleared so
	 * the display can sleep again.
	 */
	protected void stopPlayer(final boolean isFinish)
	{
		Timber.d("*** stopPlayer ***       onFinish = " + isFinish);
		scheduleHide(0);
		releasePlayer();
		getPlaybackState().currentState = PlayerState.STOPPED;
		updatePlayPauseIcon();
		if (isFinish)
		{
			AppCore.getInstance().removeVideoPlaybackState(movieId);
		}
		surfaceView.setKeepScreenOn(false);
	}
	
	@Override
	protected void onDestroy()
	{
		Timber.d("onDestroy");
		// Both states go back to UNDEFINED on the shared state object, so no stale PLAYING or
		// PAUSED value remains there.
		getPlaybackState().currentState = PlayerState.UNDEFINED;
		getPlaybackState().lastState = PlayerState.UNDEFINED;
		super.onDestroy();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The clicked view's tag holds a whole number of minutes, which is converted to
		// milliseconds and sent through the debounced seek. For example, tag "12" seeks to 720000
		// ms. A tag that is not a number throws NumberFormatException.
		int minutes = Integer.parseInt(view.getTag().toString());
		seekTo(minutes * 60 * 1000);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Before the movie is prepared, any change on the progress bar is stored directly as the
		// saved position. Afterwards, only user drags update the time labels, and the seek itself
		// waits for onStopTrackingTouch.
		if (seekBar.getId() == R.id.rw_mediacontroller_progress)
		{
			if (!getPlaybackState().isPrepared())
			{
				getPlaybackState().position = progress;
			}
			else if (fromUser)
			{
				cancelAutoHide();
				updateTimeLabels(progress);
			}
		}
		else if (seekBar.getId() == R.id.rw_volume_bar)
		{
			// A user move of the volume bar removes the poll, stores the level in AppCore and
			// applies it at once. setVolume then posts the poll again.
			if (fromUser)
			{
				mainHandler.removeCallbacks(volumeRunnable);
				cancelAutoHide();
				// The volume level is kept in AppCore.volumeLevel. The poll and
				// onResume read it back from there.
				AppCore.getInstance().volumeLevel = progress;
				setVolume(AppCore.getInstance().volumeLevel, false);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Timber.d("onPause, destroyInOnPaused = " + destroyLater);
		// Stops all control input, marks the activity paused and forgets any resume that was
		// waiting for focus.
		detachListeners();
		paused = true;
		pendingPlay = false;
		// The surface is already gone, so the stop deferred from surfaceDestroyed happens now.
		if (destroyLater)
		{
			stopPlayer(false);
			Timber.d("stopPlayer called in onPause method in BasePlayerActivity");
			destroyLater = false;
		}
		else
		{
			// Saves the position and records in lastState how onResume should come back. It
			// becomes PLAYING if the player was playing, or if it was held only by pausedByPa or
			// pausedByDecompression, and PAUSED if it was paused. A playing player is paused here
			// with resumeDeferred cleared.
			if (isPlayerReady())
			{
				savePosition();
				if (isPlaying())
				{
					getPlaybackState().lastState = PlayerState.PLAYING;
					getPlaybackState().currentState = PlayerState.PAUSED;
					pausePlayer();
					resumeDeferred = false;
				}
				else if (getPlaybackState().pausedByPa || getPlaybackState().pausedByDecompression)
				{
					getPlaybackState().lastState = PlayerState.PLAYING;
				}
				else if (getPlaybackState().isPaused())
				{
					getPlaybackState().lastState = PlayerState.PAUSED;
				}
			}
			// Cleared so that onResume needs a fresh focus event before it treats the window as
			// focused.
			focusPending = false;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// focused is rebuilt from the focus events seen since onPause.
		focused = focusPending && !unfocused;
		focusPending = false;
		attachListeners();
		// The bar's max is the system maximum for the music stream, so bar values map one to one
		// onto stream volume steps.
		volumeBar.setMax(AppCore.getInstance().getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(AppCore.getInstance().volumeLevel);
		paused = false;
		// A surface created while paused starts playback once the activity resumes.
		if (resumeSurface)
		{
			resumeSurface = false;
			startPlayback();
		}
		// Resumes only if onPause recorded PLAYING and nothing blocks playback.
		if (isPlayerReady() && !isInfoDialogShown() && getPlaybackState().lastState == PlayerState.PLAYING && AppCore.getInstance().portalEnabled
				&& !ConnectionGuard.getInstance().isPublicAnnouncementActive() && !ConnectionGuard.getInstance().isDecompressionActive())
		{
			getPlaybackState().currentState = PlayerState.PLAYING;
			requestResume();
			updatePlayPauseIcon();
		}
		// Once the movie is prepared, lastState is cleared so it is used for one resume only.
		if (getPlaybackState().isPrepared())
		{
			getPlaybackState().lastState = PlayerState.UNDEFINED;
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Takes the current system music volume as the level to keep, then starts the 500 ms poll
		// that restores it if it drifts. onStop removes the poll.
		AppCore.getInstance().volumeLevel = AppCore.getInstance().getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
		mainHandler.postDelayed(volumeRunnable, 500);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Any drag shows the controls. Only the progress bar sets seekTracking, which freezes
		// periodic bar updates until onStopTrackingTouch.
		showControls();
		if (seekBar.getId() == R.id.rw_mediacontroller_progress)
		{
			seekTracking = true;
		}
	}
	
	@Override
	protected void onStop()
	{
		mainHandler.removeCallbacks(volumeRunnable);
		super.onStop();	
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (seekBar.getId() == R.id.rw_mediacontroller_progress)
		{
			seekTracking = false;
			if (!getPlaybackState().isPrepared())
			{
				// An unprepared movie keeps the drag value only as the saved position stored in
				// onProgressChanged.
				return;
			}
			final int duration = getDuration();
			// The long cast keeps duration*progress from overflowing int: 600000*150000 is 9e10.
			// With max 600000 and duration 600000, progress 150000 seeks to 150000 ms.
			final int seek = (int) ((long) (duration) * seekBar.getProgress() / seekBar.getMax());
			seekTo(seek);
		}
		else if (seekBar.getId() == R.id.rw_volume_bar)
		{
			// The final volume level is stored in AppCore and applied. Auto-hide is re-armed after
			// either bar.
			AppCore.getInstance().volumeLevel = volumeBar.getProgress();
			setVolume(AppCore.getInstance().volumeLevel, false);
		}
		scheduleAutoHide();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Buttons work as press-then-release. ACTION_DOWN dims the button to half alpha and
		// records its bounds, and ACTION_UP restores alpha and acts only if the release point
		// still lies inside those bounds. The method returns true for events it handles and false
		// otherwise.
		if (animating)
		{
			return true;
		}
		// Any touch that gets past the fade check stops the hide timer first.
		cancelAutoHide();
		if (view.getId() == R.id.rw_rew)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				rewindBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				return true;
			case MotionEvent.ACTION_UP:
				view.setAlpha(1.0f);
				// getX and getY are relative to the view, so the view's left and top are added to
				// compare them with bounds in parent coordinates.
				if (rewindBounds != null && !rewindBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
				{
					scheduleAutoHide();
					return true;
				}
				// During a pending seek, rewind counts back from the queued target, so each tap
				// steps back another 10 s. For example, target 60000 becomes 50000, and the next
				// tap gives 40000.
				if (seekPending)
				{
					seekTo(seekTarget - 10000);
				}
				else
				{
					seekTo(getCurrentPosition() - 10000);
				}
				return true;
			default:
				break;
			}
		}
		else if (view.getId() == R.id.rw_pause)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				pauseBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				return true;
			case MotionEvent.ACTION_UP:
				view.setAlpha(1.0f);
				if (pauseBounds != null && !pauseBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
				{
					scheduleAutoHide();
					return true;
				}
				togglePlayPause();
				return true;
			default:
				break;
			}
		}
		else if (view.getId() == R.id.rw_close)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				closeBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
				return true;
			case MotionEvent.ACTION_UP:
				view.setAlpha(1.0f);
				if (closeBounds != null && !closeBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY()))
				{
					scheduleAutoHide();
					return true;
				}
				// Close is ignored until the player is ready.
				if (isPlayerReady())
				{
					onBackPressed();
				}
				return true;
			default:
				break;
			}
		}
		else if (view.getId() == R.id.rw_volume_control)
		{
			// Touches inside the volume panel only restart the hide timer.
			scheduleAutoHide();
			return true;
		}
		else if (view.getId() == R.id.rw_backgroundArea || view.getId() == R.id.rw_subtitle_view)
		{
			// A tap on the background or subtitle area toggles the overlay on release. Down and
			// move are consumed, which keeps the rest of the gesture, including the release,
			// coming to this listener.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_OUTSIDE:
				return true;
			case MotionEvent.ACTION_UP:
				if (isControlsVisible())
				{
					scheduleHide(0);
				}
				else
				{
					showControls();
				}
				return true;
			default:
				break;
			}
		}
		return false;
	}

	@Override
	public void updatePublicAnnouncement(final boolean animate)
	{
		// While an announcement is active, an open ControlsEvent dialog window is hidden, not
		// dismissed, and playback pauses. pausedByPa is set only if the user had not already
		// paused. When the announcement ends, the dialog is shown again; with no dialog, playback
		// resumes only if pausedByPa alone held it. pausedByPa is cleared in both cases.
		super.updatePublicAnnouncement(animate);
		if (ConnectionGuard.getInstance().isPublicAnnouncementActive())
		{
			if (isInfoDialogShown())
			{
				ControlsEvent dialog = findFragment(ControlsEvent.class);
				if (dialog.getDialog() != null)
				{
					dialog.getDialog().hide();
				}
			}
			pausePlayback();
			if (!getPlaybackState().pausedByUser)
			{
				getPlaybackState().pausedByPa = true;
			}
			// seekTracking is cleared so the refresh below is not skipped by a drag that was cut
			// short.
			seekTracking = false;
			if (isPlayerReady() && getPlaybackState().isPrepared())
			{
				updateProgressDisplay(getCurrentPosition(), true);
			}
			
		}
		else
		{
			if (isInfoDialogShown())
			{
				ControlsEvent dialog = findFragment(ControlsEvent.class);
				if (dialog.getDialog() != null)
				{
					dialog.getDialog().show();
				}
			}
			else
			{
				if (getPlaybackState().isPrepared() && getPlaybackState().pausedByPa && !getPlaybackState().pausedByDecompression && !getPlaybackState().pausedByDialog)
				{
					resumePlayback();
				}
			}
			getPlaybackState().pausedByPa = false;
			updatePlayPauseIcon();
		}
	}

	@Override
	public void updateDecompression(final boolean animate)
	{
		// Follows the same scheme as updatePublicAnnouncement, using pausedByDecompression.
		// Resuming requires that neither pausedByPa nor pausedByDialog still holds a pause.
		super.updateDecompression(animate);
		if (ConnectionGuard.getInstance().isDecompressionActive())
		{
			if (isInfoDialogShown())
			{
				ControlsEvent dialog = findFragment(ControlsEvent.class);
				if (dialog.getDialog() != null)
				{
					dialog.getDialog().hide();
				}
			}
			pausePlayback();
			if (!getPlaybackState().pausedByUser)
			{
				getPlaybackState().pausedByDecompression = true;
			}
			seekTracking = false;
			if (isPlayerReady() && getPlaybackState().isPrepared())
			{
				updateProgressDisplay(getCurrentPosition(), true);
			}
		}
		else
		{
			if (isInfoDialogShown())
			{
				ControlsEvent dialog = findFragment(ControlsEvent.class);
				if (dialog.getDialog() != null)
				{
					dialog.getDialog().show();
				}
			}
			else
			{
				if (getPlaybackState().isPrepared() && getPlaybackState().pausedByDecompression && !getPlaybackState().pausedByPa && !getPlaybackState().pausedByDialog)
				{
					resumePlayback();
				}
			}
			getPlaybackState().pausedByDecompression = false;
			updatePlayPauseIcon();
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// focusPending tells onResume that a focus event has arrived. Losing focus sets unfocused,
		// and regaining it after a loss runs any resume that requestResume deferred.
		focusPending = true;
		if (!hasFocus)
		{
			unfocused = true;
			focused = false;
		}
		else if (!focused)
		{
			focused = true;
			unfocused = false;
			if (pendingPlay)
			{
				resumePlayer();
			}
			pendingPlay = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Timber.d("surfaceChanged, holder=" + holder + ", format=" + format + ", width=" + width + ", height=" + height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Timber.d("surfaceCreated, holder=" + holder);
		// A surface arriving while paused is left for onResume to start. One arriving while a stop
		// is still deferred to onPause is ignored.
		if (destroyLater || paused)
		{
			Timber.w("WARNING: Ignoring surfaceCreated call: destroyLater = " + destroyLater + ", isPaused = " + paused);
			if (paused)
			{
				resumeSurface = true;
			}
			return;
		}
		startPlayback();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Timber.d("surfaceDestroyed, holder=" + holder);
		// Cancels a running load, then stops the player at once if already paused. If the surface
		// goes before onPause, the stop waits for onPause through destroyLater.
		cancelLoadTask();
		if (!paused)
		{
			Timber.w("WARNING: Delaying destruction of the media player until onPause is called");
			destroyLater = true;
		}
		else
		{
			Timber.d("stopPlayer called in surfaceDestroyed method");
			stopPlayer(false);
		}
	}
	
	/**
	 * Runs prepareMovie on a background thread while the screen is kept on and the loading layout
	 * is shown. A false result hides the loader, lets the screen sleep again and shows an error
	 * naming movieToken.
	 */
	protected class LoadMovieTask extends AsyncTask<Void, Void, Boolean>
	{
		protected Boolean loadMovie(Void... unused)
		{
			return prepareMovie();
		}

		protected void handleResult(Boolean result)
		{
			super.onPostExecute(result);
			if (!result)
			{
				showLoading(false);
				surfaceView.setKeepScreenOn(false);
				Timber.e("Couldn't recognize source from movie.list file: " + movieToken);
				showErrorMessage("data format error:: " + movieToken);
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return this.loadMovie(params);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			handleResult(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			surfaceView.setKeepScreenOn(true);
			// showLoading sets the counter to 0, and -1 then empties it, leaving just the loading
			// text.
			showLoading(true);
			showLoadingProgress(-1);
		}
	}
}
