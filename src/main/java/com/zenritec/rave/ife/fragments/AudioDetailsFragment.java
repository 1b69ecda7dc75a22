/*
 * Shows the details page for one audio media item. It fills the title, artists, year and runtime,
 * genres and synopsis from the fragment's media item, loads the poster with a mirrored copy, and
 * lists the item's tracks through an inner adapter. The playback state shared in AppCore decides
 * which row is checked and which play button shows as active. Tapping a track or the poster goes
 * through playTrack, which either pauses or resumes through AudioPlayerService or passes the track
 * index to the listener. A local broadcast receiver, registered in onResume and removed in
 * onPause, keeps the rows in step with the player.
 */
package com.zenritec.rave.ife.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.axinom.axdroid.library.time.TimeFormatter;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.rave.ife.views.ProgressImageTarget;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

/**
 * Track play buttons report taps through TrackTouchListener, and the poster's play area reports
 * them through onTouch. onItemClick only re-syncs the checked row and never starts playback.
 */
public class AudioDetailsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		ProgressImageTarget.ImageLoadCallback {

	/**
	 * The inherited mediaItem cast to Media. When it is null, onCreateView leaves the text views,
	 * tracks and adapter unset.
	 */
	private Media media;
	/**
	 * Sorted tracks from the media. A row position, playbackState.currentTrack and the index given
	 * to playTrack all refer to this same array.
	 */
	private MediaAsset[] tracks;
	private View playOverlay;
	private ImageView posterImage;
	private ImageView mirrorImage;
	private ImageView readMoreButton;
	private TextView synopsisView;
	private ProgressBar imageProgress;
	private FrameLayout playArea;
	/**
	 * Play-area bounds captured on ACTION_DOWN and tested on ACTION_UP, so a release outside the
	 * area does not start playback.
	 */
	private Rect touchBounds;
	private ListView trackList;
	private TrackAdapter trackAdapter;
	private PlaybackReceiver playbackReceiver;
	/**
	 * True while the synopsis is opened to 20 lines. While it is true, the read-more button stays
	 * visible so the text can be collapsed again.
	 */
	private boolean expanded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		media = (Media) mediaItem;

		View view = inflater.inflate(R.layout.rw_fragment_audio_details, container, false);

		posterImage = (ImageView) view.findViewById(R.id.rw_details_image);
		readMoreButton = (ImageView) view.findViewById(R.id.rw_details_read_more_button);
		imageProgress = (ProgressBar) view.findViewById(R.id.rw_details_image_progress);
		mirrorImage = (ImageView) view.findViewById(R.id.rw_details_image_mirror);
		playArea = (FrameLayout) view.findViewById(R.id.rw_details_image_play);
		playOverlay = view.findViewById(R.id.rw_details_image_overlay);
		trackList = (ListView) view.findViewById(R.id.rw_details_track_list);
		// A transparent selector removes the list's press highlight, so each row shows its state
		// only through its own views.
		trackList.setSelector(android.R.color.transparent);
		synopsisView = (TextView) view.findViewById(R.id.rw_details_synopsis);
		ViewUtils.setFont(synopsisView, ServerUrls.regularFontName);

		// The read-more button may be missing from the layout, so every use of it is null-checked.
		if (readMoreButton != null) {
			ThemeHelper.applyStyle(readMoreButton, StringKey.DETAILS_READ_MORE_BUTTON);
		}

		TextView titleTextView = (TextView) view.findViewById(R.id.rw_details_title);
		ViewUtils.setFont(titleTextView, ServerUrls.regularFontName);
		TextView yearAndRuntimeTextView = (TextView) view.findViewById(R.id.rw_details_production_year_duration);
		ViewUtils.setFont(yearAndRuntimeTextView, ServerUrls.lightFontName);
		TextView genresTextView = (TextView) view.findViewById(R.id.rw_details_genres);
		ViewUtils.setFont(genresTextView, ServerUrls.lightFontName);
		TextView artistsTextView = (TextView) view.findViewById(R.id.rw_details_artist);
		ViewUtils.setFont(artistsTextView, ServerUrls.regularFontName);

		BrandingView branding = AppCore.getInstance().getBrandingView(getBrandingKey());

		// primaryColors and secondaryColors are fields of the base fragment. TrackAdapter also
		// reads them when it builds rows, so they are set here before the adapter is attached.
		primaryColors = ThemeHelper.parseColor(getActivity(), branding.detailPagePrimaryColor, branding.localDetailPagePrimaryColor);
		secondaryColors = ThemeHelper.parseColor(getActivity(), branding.detailPageSecondaryColor, branding.localDetailPageSecondaryColor);

		titleTextView.setTextColor(primaryColors);
		artistsTextView.setTextColor(primaryColors);
		synopsisView.setTextColor(secondaryColors);
		yearAndRuntimeTextView.setTextColor(secondaryColors);
		genresTextView.setTextColor(secondaryColors);

		if (media != null) {
			titleTextView.setText(TextFormatter.format(media.title));
			if (media.artists != null) {
				artistsTextView.setText(TextFormatter.format(media.artists));
			}
			else {
				artistsTextView.setVisibility(View.GONE);
			}
			// Builds the year and runtime line. With year 1999 and a runtime for which
			// formatDuration gives "04:05", the text becomes 1999, then the separator, then 4:05.
			// The separator is added only when both parts are present.
			SpannableStringBuilder builder = new SpannableStringBuilder();
			if (media.year > 0) {
				builder.append(String.valueOf(media.year));
			}
			// runtimeSeconds is multiplied by 1000 because formatDuration is given milliseconds.
			if (media.runtimeSeconds > 0L) {
				if (media.year > 0) {
					ViewUtils.appendSeparator(builder);
				}
				// Format duration
				String runtime = TimeFormatter.formatDuration(media.runtimeSeconds * 1000L);
				// Trim leading 0 if runtime string starts with it
				if ("0".equals(runtime.substring(0, 1))) {
					runtime = runtime.substring(1);
				}
				builder.append(runtime);
			}
			yearAndRuntimeTextView.setText(builder);
			// The line is hidden when neither a year nor a runtime was appended.
			yearAndRuntimeTextView.setVisibility((builder.length() == 0) ? View.GONE : View.VISIBLE);
			Timber.i("Setting genre " + TextFormatter.format(media.getGenresList()));
			genresTextView.setText(TextFormatter.format(media.getGenresList()));

			if (synopsisView != null) {
				if (TextUtils.isEmpty(media.synopsis)) {
					synopsisView.setVisibility(View.GONE);
					if (readMoreButton != null) {
						readMoreButton.setVisibility(View.GONE);
					}
				}
				else {
					synopsisView.setVisibility(View.VISIBLE);
					synopsisView.setText(TextFormatter.format(media.synopsis));
					Timber.i("Setting mSynopsis " + TextFormatter.format(media.synopsis));
					// Whether the read-more button shows can only be decided after the synopsis
					// has been laid out, so it is deferred to a layout listener.
					updateReadMoreVisibility();
				}
			}

			Timber.i("Setting assets " + (media.assets != null && media.assets.length > 0 ? media.assets[0].runtime : null));
			// tracks is set only on this path. When media is null it stays null, so the adapter
			// reports zero rows and a poster tap does nothing.
			tracks = media.getSortedTracks();
			trackAdapter = new TrackAdapter();
			// Single-choice mode lets setItemChecked mark exactly one row as the playing track.
			trackList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
			trackList.setAdapter(trackAdapter);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Load poster image
		String imageUrl = media.getPosterUrl();

		if (!TextUtils.isEmpty(imageUrl)) {
			// Passes this fragment as the callback, so a successful load reaches onSuccess, which
			// fills the mirror image.
			ImageLoader.load(imageUrl, posterImage, imageProgress, this);
		}

		// onResume and onPause register and unregister the receiver only when it is non-null, so
		// it must be created here first.
		playbackReceiver = new PlaybackReceiver();
	}

	@Override
	protected int getMirrorImageHeight() {
		// Height in pixels for the mirrored poster, used by the base fragment.
		return getResources().getDimensionPixelSize(R.dimen.rw_details_audio_image_mirror_height);
	}

	@Override
	public void onLoading() {

	}

	@Override
	public void onSuccess(Drawable d) {
		// Copies the loaded poster into the mirror view only when both the drawable and the view
		// exist.
		if (d != null && mirrorImage != null)
			setMirrorDrawable(d, mirrorImage);
	}

	@Override
	public void onFailure() {

	}

	/**
	 * Rebinds every row so the play buttons show the current playing or paused state. Broadcasts
	 * about another media item are ignored.
	 */
	private void refreshPlaybackState() {
		AudioPlaybackState playbackState = AppCore.getInstance()
				.getAudioPlaybackState();

		if (playbackState.media != null
				&& playbackState.media.mediaId == media.mediaId) {
			if (trackAdapter != null) {
				trackAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * When playback finishes, no row stays checked.
	 */
	private void onPlayFinished() {
		clearTrackSelection();
	}

	/**
	 * Clears every check, then checks currentTrack only when the shared state belongs to this
	 * media. It runs on resume, on row clicks, on track-change broadcasts and after each
	 * playTrack.
	 */
	public void updateTrackSelection() {
		AudioPlaybackState playbackState = AppCore.getInstance()
				.getAudioPlaybackState();

		clearTrackSelection();

		if (playbackState.media != null
				&& playbackState.media.mediaId == media.mediaId) {
			if (trackList != null && trackAdapter != null) {
				trackList.setItemChecked(playbackState.currentTrack, true);
			}
		}
	}

	/**
	 * Walks every adapter position, because the list keeps its checked state separately from the
	 * rows.
	 */
	private void clearTrackSelection() {
		if (trackList != null && trackAdapter != null) {
			for (int i = 0; i < trackAdapter.getCount(); i++) {
				trackList.setItemChecked(i, false);
			}
		}
	}

	/**
	 * Each call adds another global layout listener. The listener reads the synopsis layout after
	 * measuring; if its last line reports ellipsized characters, the text was cut short and the
	 * button is shown.
	 */
	private void updateReadMoreVisibility() {
		if (readMoreButton != null) {
			synopsisView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							Layout layout = synopsisView.getLayout();
							if (layout != null) {
								boolean isOverlapped = false;
								int lines = layout.getLineCount();
								if (lines > 0) {
									isOverlapped = layout.getEllipsisCount(lines - 1) > 0;
								}

								// Showing the button when expanded keeps a way to collapse the
								// text, even though nothing is ellipsized then.
								if (isOverlapped || expanded) {
									readMoreButton.setVisibility(View.VISIBLE);
								}
								else {
									readMoreButton.setVisibility(View.GONE);
								}
							}
						}
					});
		}
	}

	/**
	 * index points into tracks. The same index is compared with playbackState.currentTrack and
	 * passed to listener.onMediaPlay.
	 */
	private void playTrack(int index, boolean forcePlay) {
		Timber.i("Start audio track: Name = " + tracks[index].title + " and Length = "
				+ tracks[index].runtimeSeconds);
		// Resume/Pause the same track

		AudioPlaybackState playbackState = AppCore.getInstance()
				.getAudioPlaybackState();

		// Only a repeat tap on the current track of this same media toggles pause and resume. Any
		// other track, other media or forced play goes through the listener with the index.
		if (playbackState.media != null
				&& playbackState.media.mediaId == media.mediaId
				&& playbackState.currentTrack == index && !forcePlay) {
			// The shared state decides the direction: a playing track is paused, and any other
			// state is resumed.
			if (playbackState.isPlaying()) {
				AudioPlayerService.pause(getActivity().getApplicationContext());
			}
			else {
				AudioPlayerService.resume(getActivity().getApplicationContext());
			}

			// Rebinding right away flips the play or pause icon without waiting for a broadcast.
			if (trackAdapter != null) {
				trackAdapter.notifyDataSetChanged();
			}
		}
		else {
			if (listener != null) {
				listener.onMediaPlay(media, index);
			}
		}

		// The checked row is rebuilt from the shared state, whichever branch ran above.
		updateTrackSelection();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Switches the synopsis between 4 and 20 lines. The layout listener from
		// updateReadMoreVisibility then sees the new layout and sets the button again.
		if (v.getId() == R.id.rw_details_read_more_button) {
			if (expanded) {
				synopsisView.setMaxLines(4);
				expanded = false;
			}
			else {
				synopsisView.setMaxLines(20);
				expanded = true;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
		// In single-choice mode the list checks the clicked row before this call. Re-syncing puts
		// the check back on the playing track, so a click alone never moves it.
		updateTrackSelection();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the poster play area is handled here. Touches on other views fall through to the
		// base fragment.
		if (v.getId() == R.id.rw_details_image_play) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					playOverlay.setPressed(true);
					// The bounds use the parent's coordinates. Event coordinates are relative to
					// the view, so ACTION_UP adds the view's left and top before testing.
					touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					return true;
				case MotionEvent.ACTION_UP:
					playOverlay.setPressed(false);

					if (touchBounds.contains(v.getLeft() + (int) event.getX(), v
							.getTop() + (int) event.getY())) {
						if (tracks != null) {
							// forcePlay is true so a poster tap always hands track 0 to
							// the listener, even when track 0 of this media is already current,
							// instead of toggling pause.
							playTrack(0, true);
						}
					}
					// Returning true on ACTION_DOWN is what makes this view receive the matching
					// ACTION_UP and ACTION_CANCEL.
					return true;
				case MotionEvent.ACTION_CANCEL:
					playOverlay.setPressed(false);
					return true;
			}
		}
		return super.onTouch(v, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Touch, click and item listeners are attached only while the fragment is resumed and are
		// removed in onPause.
		playArea.setOnTouchListener(this);

		if (readMoreButton != null) {
			readMoreButton.setOnClickListener(this);
		}

		trackList.setOnItemClickListener(this);

		// The receiver is created in onViewCreated. Everything registered here is removed again in
		// onPause, so the two methods must stay paired.
		if (playbackReceiver != null) {
			// Each action added here has a matching case in PlaybackReceiver.onReceive.
			IntentFilter intentFilter = new IntentFilter();

			intentFilter
					.addAction("com.zenritec.s7.ife.services.action.PLAY_FINISHED");
			intentFilter
					.addAction("com.zenritec.s7.ife.services.action.PLAYER_TRACK_CHANGED");
			intentFilter
					.addAction("com.zenritec.s7.ife.services.action.PLAYER_STATE_CHANGED");

			LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(playbackReceiver, intentFilter);
		}

		// Catches up on track changes that happened while the fragment was paused and no
		// broadcasts were received.
		updateTrackSelection();
	}

	@Override
	public void onPause() {
		super.onPause();

		playArea.setOnTouchListener(null);

		if (readMoreButton != null) {
			readMoreButton.setOnClickListener(null);
		}

		trackList.setOnItemClickListener(null);

		if (playbackReceiver != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(playbackReceiver);
		}
	}

	/**
	 * Sends the three registered player actions to the matching refresh method. Any other action
	 * is ignored.
	 */
	private class PlaybackReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Cases must match the actions registered in onResume.
			switch (action) {
				case "com.zenritec.s7.ife.services.action.PLAY_FINISHED":
					onPlayFinished();
					break;
				case "com.zenritec.s7.ife.services.action.PLAYER_TRACK_CHANGED":
					updateTrackSelection();
					break;
				case "com.zenritec.s7.ife.services.action.PLAYER_STATE_CHANGED":
					refreshPlaybackState();
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Reads the outer tracks field each time it is called, so its count and items follow that
	 * array.
	 */
	private class TrackAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tracks == null ? 0 : tracks.length;
		}

		@Override
		public Object getItem(int position) {
			return tracks == null ? null : tracks[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			View view;
			// A newly inflated row builds its holder once and stores it in the view tag. Recycled
			// rows reuse that holder and skip the lookups.
			if (convertView == null) {
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.rw_item_audio_track, parent, false);

				TrackViewHolder holder = new TrackViewHolder();

				// The number, title and duration use a state list built from primaryColors for the
				// active-element state. The artist text uses secondaryColors.
				ColorStateList activeColor = ThemeHelper.createColorStateList(getActivity(), primaryColors, StringKey.COLOR_ACTIVE_ELEMENT);

				holder.playButton = (ImageView) view
						.findViewById(R.id.rw_track_item_play_button);
				holder.numberView = (TextView) view
						.findViewById(R.id.rw_track_item_number);
				holder.numberView.setTextColor(activeColor);
				ViewUtils.setFont(holder.numberView, ServerUrls.regularFontName);

				holder.titleView = (TextView) view
						.findViewById(R.id.rw_track_item_title);
				holder.titleView.setTextColor(activeColor);
				ViewUtils.setFont(holder.titleView, ServerUrls.regularFontName);

				holder.artistView = (TextView) view
						.findViewById(R.id.rw_track_item_artist);
				ViewUtils.setFont(holder.artistView, ServerUrls.regularFontName);

				if (holder.artistView != null) {
					holder.artistView.setTextColor(secondaryColors);
				}

				holder.durationView = (TextView) view
						.findViewById(R.id.rw_track_item_duration);
				holder.durationView.setTextColor(activeColor);
				ViewUtils.setFont(holder.durationView, ServerUrls.regularFontName);

				holder.separatorView = view
						.findViewById(R.id.rw_track_item_separator);

				view.setTag(holder);
			}
			else {
				view = convertView;
			}

			// Binding below runs for new and recycled rows alike, so every visibility is set
			// explicitly to undo a recycled row's previous state.
			TrackViewHolder holder = (TrackViewHolder) view.getTag();

			MediaAsset track = (MediaAsset) getItem(position);

			if (holder != null && track != null) {
				// Numbers are 1-based, so position 0 shows "1".
				holder.numberView.setText(String.valueOf(position + 1));

				if (TextUtils.isEmpty(track.title)) {
					holder.titleView.setVisibility(View.GONE);
				}
				else {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(TextFormatter
							.format(track.title));
				}

				if (holder.artistView != null) {
					// A track with no artists of its own falls back to the media's artists. If
					// both are empty, the artist line is hidden.
					String artists = null;
					if (TextUtils.isEmpty(track.artists)) {
						artists = media.artists;
					}
					else {
						artists = track.artists;
					}
					if (TextUtils.isEmpty(artists)) {
						holder.artistView.setVisibility(View.GONE);
					}
					else {
						holder.artistView.setVisibility(View.VISIBLE);
						holder.artistView.setText(TextFormatter
								.format(artists));
					}
				}

				// The duration uses the same millisecond conversion and leading-zero trim as the
				// header: "03:20" becomes "3:20".
				if (track.runtimeSeconds <= 0) {
					holder.durationView.setVisibility(View.GONE);
				}
				else {
					holder.durationView.setVisibility(View.VISIBLE);
					// Format duration
					String runtime = TimeFormatter.formatDuration(track.runtimeSeconds * 1000L);
					// Trim leading 0 if runtime string starts with it
					if ("0".equals(runtime.substring(0, 1))) {
						runtime = runtime.substring(1);
					}
					holder.durationView.setText(runtime);
				}

				AudioPlaybackState playbackState = AppCore.getInstance()
						.getAudioPlaybackState();
				// Only the current track of this media gets the active play drawable. Its selected
				// state follows isPlaying, which switches the drawable to its pause state.
				if (playbackState.media != null
						&& playbackState.media.mediaId == media.mediaId
						&& playbackState.currentTrack == position) {
					holder.playButton
							.setImageDrawable(ThemeHelper.createStateDrawable(getActivity(),
									StringKey.DETAILS_LIST_ITEM_PLAY_ACTIVE_BUTTON, StringKey.DETAILS_LIST_ITEM_PAUSE_BUTTON));
					holder.playButton.setSelected(playbackState.isPlaying());
				}
				else {
					holder.playButton
							.setImageDrawable(ThemeHelper.createStateDrawable(getActivity(),
									StringKey.DETAILS_LIST_ITEM_PLAY_BUTTON, StringKey.DETAILS_LIST_ITEM_PAUSE_BUTTON));
					holder.playButton.setSelected(false);
				}

				// The touch listener is cached in the play button's tag. A recycled row only
				// updates the listener's position, so a tap plays the row now shown rather than
				// the one first bound.
				TrackTouchListener listener = (TrackTouchListener) holder.playButton
						.getTag();

				if (listener == null) {
					listener = new TrackTouchListener(position);
					holder.playButton.setTag(listener);
					holder.playButton.setOnTouchListener(listener);
				}
				else {
					listener.setPosition(position);
				}

				// separator
				if (position == 0) {
					holder.separatorView.setVisibility(View.GONE);
				}
				else {
					holder.separatorView.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

		/**
		 * Dims the play button while it is pressed and calls playTrack with forcePlay false on a
		 * release inside the button. A repeated tap on the current track therefore toggles pause.
		 */
		private class TrackTouchListener implements View.OnTouchListener {

			private int position;
			private Rect pressedBounds;

			private TrackTouchListener(int position) {
				this.position = position;
			}

			public void setPosition(int position) {
				this.position = position;
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Actions other than down, up and cancel return false and are left unconsumed.
				boolean result = false;
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						v.setAlpha(0.5f);
						// Captured in the parent's coordinates, like touchBounds in the fragment's
						// onTouch. ACTION_UP offsets the event by the view's left and top to
						// compare against it.
						pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
						result = true;
						break;

					case MotionEvent.ACTION_UP:
						v.setAlpha(1.0f);
						if (pressedBounds.contains(v.getLeft() + (int) event.getX(),
								v.getTop() + (int) event.getY())) {
							playTrack(position, false);
						}
						result = true;
						break;
					case MotionEvent.ACTION_CANCEL:
						v.setAlpha(1.0f);
						result = true;
						break;
					default:
						break;
				}
				return result;
			}

		}

		/**
		 * Holds the views of one row, found once at inflation. artistView may be null when the
		 * layout has no artist field.
		 */
		private class TrackViewHolder {

			public TextView numberView;
			public TextView titleView;
			public TextView artistView;
			public TextView durationView;
			public View separatorView;
			public ImageView playButton;

		}
	}

}
