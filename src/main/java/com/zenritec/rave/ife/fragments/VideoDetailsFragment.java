/*
 * Shows the details page for one media item: a poster with a mirrored copy, title, a
 * year-duration-rating line, genres, synopsis, cast and directors, plus play and trailer buttons.
 * onCreateView inflates and styles the views with fonts and branding colors, resolves the playable
 * media (an episode for a series) into the media field and fills in the text. onViewCreated then
 * starts the poster load with this fragment as callback, and onSuccess puts the loaded drawable
 * into the mirror view. Button presses go through onTouch, attached in onResume and removed in
 * onPause: a down dims the button and records its bounds, and the matching up plays the movie or
 * trailer from the media field if the finger is still inside.
 */
package com.zenritec.rave.ife.fragments;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import timber.log.Timber;
import com.axinom.axdroid.library.util.TimeUtils;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.BrandingView;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.SeriesCollectionMedia;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.rave.ife.views.ProgressImageTarget;
import com.zenritec.s7.ife.R;

/**
 * Implements ProgressImageTarget.ImageLoadCallback so the poster load started in onViewCreated
 * reports back through onLoading, onSuccess and onFailure.
 */
public class VideoDetailsFragment extends BaseFragment implements ProgressImageTarget.ImageLoadCallback {

    private Button playButton;
    private Button trailerButton;
    private ImageView posterImage;
    private ProgressBar posterProgress;
    private ImageView mirrorImage;
    /**
     * Button bounds in parent coordinates, captured on ACTION_DOWN; null until the first press,
     * which onTouch treats as inside and onPause uses to decide whether to reset alpha.
     */
    private Rect playButtonRect;
    private Rect trailerButtonRect;
    /**
     * Playable media resolved in onCreateView: the episode for a series, otherwise the item
     * itself; playAsset reads it, so it is null before the view is created or when no episode
     * exists.
     */
    private Media media;

    private void playTrailer() {
        Timber.d("Trailer button pressed");
        playAsset(true);
    }

    private void playMovie() {
        Timber.d("Play button pressed");
        playAsset(false);
    }

    /**
     * The trailer flag picks the trailer or the movie asset. With no media or no matching asset, a
     * null asset and a null description are passed on to playAsset.
     */
    private void playAsset(boolean trailer) {
        MediaAsset asset = null;
        if (media != null) {
            asset = trailer ? media.getTrailerAsset() : media.getMovieAsset();
        }
        String description = asset != null ? asset.title : null;
        playAsset(asset, description, 
                null, null);
    }

    /**
     * Text is set only here, at view creation, after fonts and colors are applied to each view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rw_fragment_video_details, container, false);

        posterImage = (ImageView) view.findViewById(R.id.rw_details_image);
        posterProgress = (ProgressBar) view.findViewById(R.id.rw_details_image_progress);
        TextView titleView;
        TextView yearDurationTextView;
        TextView genresView;
        TextView synopsisView;
        TextView starringTextView;
        TextView directedTextView;
        
        playButton = (Button) view.findViewById(R.id.rw_details_play_button);
        ThemeHelper.applyStyle(playButton, StringKey.DETAILS_PLAY_BUTTON);
        trailerButton = (Button) view.findViewById(R.id.rw_details_trailer_button);
        // Clearing the transformation method keeps the trailer label exactly as the themed string
        // gives it, instead of any caps transform the button style applies.
        trailerButton.setTransformationMethod(null);
        ThemeHelper.applyStyle(trailerButton, StringKey.DETAILS_TRAILER_BUTTON);
        ViewUtils.setFont(trailerButton, ServerUrls.regularFontName);

        mirrorImage = (ImageView) view.findViewById(R.id.rw_details_image_mirror);
        titleView = (TextView) view.findViewById(R.id.rw_details_title);
        ViewUtils.setFont(titleView, ServerUrls.regularFontName);
        yearDurationTextView = (TextView) view.findViewById(R.id.rw_details_year_duration_pg);
        ViewUtils.setFont(yearDurationTextView, ServerUrls.lightFontName);
        genresView = (TextView) view.findViewById(R.id.rw_details_genres);
        ViewUtils.setFont(genresView, ServerUrls.lightFontName);
        synopsisView = (TextView) view.findViewById(R.id.rw_details_synopsis);
        ViewUtils.setFont(synopsisView, ServerUrls.regularFontName);
        LinearLayout starringLayout = (LinearLayout) view.findViewById(R.id.rw_details_starring_layout);     
        TextView starringTitleTextView = (TextView) view.findViewById(R.id.rw_details_starring_title);
        ViewUtils.setFont(starringTitleTextView, ServerUrls.regularFontName);
        starringTextView = (TextView) view.findViewById(R.id.rw_details_starring_text);
        ViewUtils.setFont(starringTextView, ServerUrls.regularFontName);
        LinearLayout directedByLayout = (LinearLayout) view.findViewById(R.id.rw_details_directed_by_layout);        
        TextView directedByTextView = (TextView) view.findViewById(R.id.rw_details_directed_by_title);
        ViewUtils.setFont(directedByTextView, ServerUrls.regularFontName);
        directedTextView = (TextView) view.findViewById(R.id.rw_details_directed_by_text);
        ViewUtils.setFont(directedTextView, ServerUrls.regularFontName);

        trailerButton.setText(ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_TRAILER));
        
        // Colors change only when a branding exists for this fragment's key; otherwise
        // primaryColor and secondaryColor keep the values they already hold, and are applied below
        // either way.
        BrandingView branding = AppCore.getInstance().getBrandingView(getBrandingKey());
        
        if (branding != null) {
			primaryColor = (ThemeHelper.parseColor(getActivity(),branding.detailPagePrimaryColor,branding.localDetailPagePrimaryColor));
			secondaryColor = (ThemeHelper.parseColor(getActivity(),branding.detailPageSecondaryColor,branding.localDetailPageSecondaryColor));	
        }

		// Primary color goes to titles and labels, secondary to body text; the trailer button uses
		// a fixed resource color regardless of branding.
		titleView.setTextColor(primaryColor);
        if (starringTitleTextView != null) starringTitleTextView.setTextColor(primaryColor);
        if (directedByTextView != null) directedByTextView.setTextColor(primaryColor);	
        trailerButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.rw_trailer_button_color));
        
        starringTextView.setTextColor(secondaryColor);    
        directedTextView.setTextColor(secondaryColor);
        synopsisView.setTextColor(secondaryColor);
        yearDurationTextView.setTextColor(secondaryColor);
        genresView.setTextColor(secondaryColor);

        // For a series the synopsis and playback come from the chosen episode, while the main
        // title, year, runtime, rating, genres, cast and directors still come from the series
        // item; the episode's own title appears in an extra view only when it is non-empty.
        if (mediaItem instanceof SeriesCollectionMedia) {
            media = getEpisode((SeriesCollectionMedia) mediaItem);
            if (media != null && !TextUtils.isEmpty(media.title)) {
                TextView titleTextView = (TextView) view.findViewById(R.id.rw_details_episode_title);
                ViewUtils.setFont(titleTextView, ServerUrls.regularFontName);
                titleTextView.setTextColor(primaryColor);
                titleTextView.setText(media.title);
                titleTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // A non-series item is cast directly to Media; a null mediaItem gives a null media and
            // leaves all text fields at their layout defaults.
            media = (Media) mediaItem;
        }
        if (media != null) {
            // The trailer button is hidden when the media has no trailer asset.
            trailerButton.setVisibility(media.getTrailerAsset() != null ? View.VISIBLE : View.GONE);

            // The separator is optional in the layout; when present, a boolean resource decides
            // whether it shows.
            View separator = view.findViewById(R.id.rw_details_separator_3);
            if (separator != null) {
                boolean showSep = getResources().getBoolean(R.bool.rw_show_details_separator);
                separator.setVisibility(showSep ? View.VISIBLE : View.GONE);
            }
            if (mediaItem.title != null) {
                titleView.setText(TextFormatter.format(mediaItem.title));
            }
            // Parts are joined with a separator only between present parts: year 2010,
            // runtimeSeconds 5400 and rating PG give 2010, separator, the STR_DETAILS_MIN format
            // filled with millisToMinutes(5,400,000), separator, PG; with year and runtime both 0
            // the rating stands alone with no leading separator.
            SpannableStringBuilder yearDurationBuilder = new SpannableStringBuilder();
            if (mediaItem.year > 0) {
                yearDurationBuilder.append(String.valueOf(mediaItem.year));
            }
            if (mediaItem.runtimeSeconds > 0) {
                if (mediaItem.year > 0) {
                	ViewUtils.appendSeparator(yearDurationBuilder);
                }
                yearDurationBuilder.append(String.format(ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_MIN),
                        TimeUtils.millisToMinutes(mediaItem.runtimeSeconds * 1000)));
            }
            if (!TextUtils.isEmpty(mediaItem.rating)) {
                if (mediaItem.runtimeSeconds > 0 || mediaItem.year > 0) {
                	ViewUtils.appendSeparator(yearDurationBuilder);
                }
                yearDurationBuilder.append(TextFormatter.format(mediaItem.rating));
            }
            yearDurationTextView.setText(yearDurationBuilder);
            // An empty builder, with no year, runtime or rating, hides the line instead of leaving
            // a blank row.
            yearDurationTextView.setVisibility(yearDurationBuilder.length() == 0 ? View.GONE : View.VISIBLE);
            // Genres come from mediaItem and the view stays visible even when the list is empty.
            genresView.setText(TextFormatter.format(mediaItem.getGenresList()));
            // The synopsis is read from media, so a series shows its episode's synopsis.
            if (TextUtils.isEmpty(media.synopsis)) {
                synopsisView.setVisibility(View.GONE);
            } else {
                synopsisView.setVisibility(View.VISIBLE);
                synopsisView.setText(TextFormatter.format(media.synopsis));
            }

            //starring
            if (TextUtils.isEmpty(mediaItem.artists)) {
                // With no artists the whole starring block is hidden when the layout has one,
                // otherwise just the combined text view.
                if (starringLayout != null) {
                    starringLayout.setVisibility(View.GONE);
                } else {
                    starringTextView.setVisibility(View.GONE);
                }
            } else {
                // Layouts with a starring block set label and names in separate views; others get
                // one view where only the label span, from index 0 to the label length, takes the
                // rw_TextViewStyleRave appearance and primary color. Example: a label Cast: spans
                // characters 0 to 5, leaving the space and names in the secondary color.
                String starringLabel = ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_STARRING) + ":";
                if (starringLayout != null) {
                    starringLayout.setVisibility(View.VISIBLE);
                    if (starringTitleTextView != null) starringTitleTextView.setText(starringLabel);
                    starringTextView.setText(mediaItem.artists);
                } else {
                    starringTextView.setVisibility(View.VISIBLE);
                    SpannableString str = new SpannableString(starringLabel + " " + mediaItem.artists);
                    str.setSpan(new TextAppearanceSpan(getActivity(), R.style.rw_TextViewStyleRave), 0, starringLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new ForegroundColorSpan(primaryColor), 0, starringLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    starringTextView.setText(str, TextView.BufferType.SPANNABLE);
                }
            }

            //directed  by
            if (TextUtils.isEmpty(mediaItem.directors)) {
                // Same rule as starring: no directors hides the block if present, else only the
                // combined view.
                if (directedByLayout != null) {
                    directedByLayout.setVisibility(View.GONE);
                } else {
                    directedTextView.setVisibility(View.GONE);
                }
            } else {
                // As for starring: separate label and names when the directed-by block exists,
                // otherwise one spanned view with only the label colored.
                String directedLabel = ThemeHelper.getString(getActivity(), StringKey.STR_DETAILS_DIRECTED_BY) + ":";
                if (directedByLayout != null) {
                    directedByLayout.setVisibility(View.VISIBLE);
                    if (directedByTextView != null) directedByTextView.setText(directedLabel);
                    directedTextView.setText(mediaItem.directors);
                } else {
                    directedTextView.setVisibility(View.VISIBLE);
                    SpannableString str = new SpannableString(directedLabel + " " + mediaItem.directors);
                    str.setSpan(new TextAppearanceSpan(getActivity(), R.style.rw_TextViewStyleRave), 0, directedLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    str.setSpan(new ForegroundColorSpan(primaryColor), 0, directedLabel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    directedTextView.setText(str, TextView.BufferType.SPANNABLE);
                }
            }
        }

        return view;
    }

    /**
     * The episode whose synopsis, trailer and movie a series shows: its single episode here.
     */
    protected Media getEpisode(SeriesCollectionMedia series) {
        return series.getSingleEpisode();
    }

    /**
     * No work at load start; posterProgress was already handed to ImageLoader.load along with this
     * callback.
     */
    @Override
    public void onLoading() {
    }

    @Override
    public void onSuccess(Drawable resource) {
        // The mirror is set only when a drawable arrived and getActivity() is non-null.
        if (resource != null && getActivity() != null) {
            setMirrorDrawable(resource, mirrorImage);
        }
    }

    /**
     * Poster loading starts only once the view exists, since ImageLoader needs posterImage and
     * posterProgress assigned in onCreateView; a null item or empty URL starts no load and leaves
     * the mirror unset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mediaItem != null) {
            String posterUrl = mediaItem.getPosterUrl();
            if (!TextUtils.isEmpty(posterUrl)) {
                ImageLoader.load(posterUrl, posterImage, posterProgress, this);
            }
        }
    }

    /**
     * Only logs the poster URL; the mirror is left as it was and playback is unaffected.
     */
    @Override
    public void onFailure() {
        Timber.e("image[" + mediaItem.getPosterUrl() + "] loading failed.");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN and UP on the two buttons are consumed; every other action or view falls
        // through to super.onTouch.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (v.getId() == R.id.rw_details_play_button) {
                // Returning true consumes the down, so the button's own press handling is skipped
                // and the matching up is delivered here; half alpha gives the pressed look.
                v.setAlpha(0.5f);
                // Bounds use the parent's coordinates, the same space the up position is converted
                // into below.
                playButtonRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                return true;
            } else if (v.getId() == R.id.rw_details_trailer_button) {
                v.setAlpha(0.5f);
                trailerButtonRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            if (v.getId() == R.id.rw_details_play_button) {
                v.setAlpha(1f);
                // The event position is relative to the button, so adding its left and top
                // converts it to parent coordinates: bounds 100,50 to 300,130 and an up at x 250,
                // y 40 check point 350,90, past the right edge at 300, so nothing plays. A null
                // rect, meaning no recorded down, plays anyway.
                if (playButtonRect == null || playButtonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    playMovie();
                }
                // Returning true here as well keeps the button's own click handling from also
                // running.
                return true;
            } else if (v.getId() == R.id.rw_details_trailer_button) {
                v.setAlpha(1f);
                // Same conversion and containment test as for the play button.
                if (trailerButtonRect == null || trailerButtonRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                    playTrailer();
                }
                return true;
            }
            break;
        }
        return super.onTouch(v, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Touch handling starts here and is removed again in onPause.
        playButton.setOnTouchListener(this);
        trailerButton.setOnTouchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the listeners stops presses while paused; alpha is reset because a down
        // without its up would otherwise leave a button dimmed, and the rect check skips buttons
        // that were never pressed.
        playButton.setOnTouchListener(null);
        trailerButton.setOnTouchListener(null);
        if (playButtonRect != null) {
            playButton.setAlpha(1f);
        }
        if (trailerButtonRect != null) {
            trailerButton.setAlpha(1f);
        }
    }
}
