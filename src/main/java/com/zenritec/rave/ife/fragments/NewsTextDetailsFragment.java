/*
 * Shows a news article's title, byline, date and genres, image caption, image and HTML body, and
 * lets the reader switch between normal and larger text and between a light and dark theme.
 * onCreateView binds the views, records each text view's starting pixel size and the theme colors,
 * and fills in the metadata. onViewCreated sizes the image, schedules its load and applies the
 * stored theme. onActivityCreated fetches the body through the app's request queue. The theme
 * lives in the static ServerUrls.newsLightTheme, so later instances inherit it. onTouch handles
 * button presses; onResume attaches the listeners and onPause removes them.
 */
package com.zenritec.rave.ife.fragments;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.request.HtmlContentRequest;
import com.zenritec.rave.ife.utils.AnalyticsTracker;
import com.zenritec.rave.ife.utils.ImageLoader;
import com.zenritec.rave.ife.utils.TextFormatter;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.rave.ife.views.ProgressImageTarget;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

/**
 * A details fragment that represents layout with text and image
 */
public class NewsTextDetailsFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, ProgressImageTarget.ImageLoadCallback {

    /**
     * Normal and enlarged pixel sizes for each text view. onCreateView reads the normal value from
     * the inflated layout, and each Big value is 1.2 times it, so 20 px becomes 24 px.
     */
    private double textSize;
    private double textSizeBig;
    private double titleTextSize;
    private double titleTextSizeBig;
    private double authorTextSize;
    private double authorTextSizeBig;
    private double dateTextSize;
    private double dateTextSizeBig;
    private double imageDescriptionTextSize;
    private double imageDescriptionTextSizeBig;
    private TextView text;
    private TextView title;
    private TextView authorSource;
    private TextView dateCategory;
    private TextView imageDescription;
    private Button fontSizeButton;
    private Button colorThemeButton;
    private ProgressBar textProgress;
    private ProgressBar imageProgress;
    private ImageView detailsImage;
    private ImageView backgroundImage;
    private ImageView actionBarCover;
    /**
     * Article image URL, set in onViewCreated and read by loadImage when the delayed load runs.
     */
    private String imageUrl;
    private Drawable closeButton;
    private Drawable closeButtonDark;
    /**
     * The layout's own background drawable, kept so the dark theme can put it back after the light
     * theme has replaced it.
     */
    private Drawable originalBackground;
    /**
     * Bounds of the pressed button in its parent's coordinates, recorded on ACTION_DOWN and
     * checked on ACTION_UP.
     */
    private Rect touchBounds;
    /**
     * Light-theme text colors loaded in onCreateView. The secondary one is used for the caption,
     * byline and date.
     */
    protected int lightPrimaryColor;
    protected int lightSecondaryColor;
    private ImageView playNewsButton;

    /**
     * Picks one of four icons from the current theme and from whether the body text is at its
     * recorded normal size. Any other size counts as big.
     */
    private void updateFontButtonIcon() {
        StringKey fontButtonKey;
        if (text.getTextSize() == textSize) {
            fontButtonKey = ServerUrls.newsLightTheme ? StringKey.NEWS_FONT_BUTTON_LIGHT : StringKey.NEWS_FONT_BUTTON_DARK;
        } else {
            fontButtonKey = ServerUrls.newsLightTheme ? StringKey.NEWS_FONT_BUTTON_LIGHT_BIG : StringKey.NEWS_FONT_BUTTON_DARK_BIG;
        }
        ThemeHelper.applyStyle(fontSizeButton, fontButtonKey);
    }

    private void applyTheme(boolean enable) {
        // The static flag is set first so that onTouch's toggle and updateFontButtonIcon read the
        // new theme.
        ServerUrls.newsLightTheme = enable;
        if (enable) {
            actionBarCover.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rw_news_detail_page_action_bar_dark));

            title.setTextColor(lightPrimaryColor);
            text.setTextColor(lightPrimaryColor);
            imageDescription.setTextColor(lightSecondaryColor);
            authorSource.setTextColor(lightSecondaryColor);
            dateCategory.setTextColor(lightSecondaryColor);

            closeImageView.setImageDrawable(closeButtonDark);
            ThemeHelper.setImageBackground(backgroundImage, StringKey.COLOR_NEWS_DETAILS_LIGHT_BG);
            ThemeHelper.applyStyle(colorThemeButton, StringKey.NEWS_ABC_BUTTON_LIGHT);
        } else {
            actionBarCover.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

            title.setTextColor(darkPrimaryColor);
            text.setTextColor(darkPrimaryColor);
            imageDescription.setTextColor(darkSecondaryColor);
            authorSource.setTextColor(darkSecondaryColor);
            dateCategory.setTextColor(darkSecondaryColor);

            closeImageView.setImageDrawable(closeButton);
            backgroundImage.setImageDrawable(originalBackground);
            ThemeHelper.applyStyle(colorThemeButton, StringKey.NEWS_ABC_BUTTON_DARK);
        }
        // The font icon has light and dark variants, so it must be refreshed whenever the theme
        // changes.
        updateFontButtonIcon();
    }

    private void loadImage() {
        ImageLoader.load(imageUrl, detailsImage, imageProgress, this);
    }

    /**
     * The toggle compares the body text's current size with its recorded normal size, and the
     * other four views follow the body text. So all five are either normal or big together. Sizes
     * are set in pixels because the stored values came from getTextSize, which returns pixels.
     */
    private void toggleTextSize() {
        if (text.getTextSize() == textSize) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSizeBig);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) titleTextSizeBig);
            imageDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) imageDescriptionTextSizeBig);
            authorSource.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) authorTextSizeBig);
            dateCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) dateTextSizeBig);
        } else {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) titleTextSize);
            imageDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) imageDescriptionTextSize);
            authorSource.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) authorTextSize);
            dateCategory.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) dateTextSize);
        }
        updateFontButtonIcon();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Each text view's size is read right after its font is applied, so the layout's size
        // becomes the normal baseline that toggleTextSize compares against.
        final View rootView = inflater.inflate(R.layout.rw_fragment_news_text_details, container, false);
        backgroundImage = (ImageView) rootView.findViewById(R.id.rw_details_background);
        actionBarCover = (ImageView) rootView.findViewById(R.id.rw_news_action_bar_cover);
        closeButton = ThemeHelper.getDrawable(getActivity(), StringKey.DETAILS_CLOSE_BUTTON);
        closeButtonDark = ThemeHelper.getDrawable(getActivity(), StringKey.DETAILS_CLOSE_BUTTON_DARK);
        detailsImage = (ImageView) rootView.findViewById(R.id.rw_details_image);
        imageProgress = (ProgressBar) rootView.findViewById(R.id.rw_details_image_progress);
        textProgress = (ProgressBar) rootView.findViewById(R.id.rw_details_text_progress);
        fontSizeButton = (Button) rootView.findViewById(R.id.rw_details_button_font_size);
        colorThemeButton = (Button) rootView.findViewById(R.id.rw_details_button_color_theme);
        playNewsButton = (ImageView) rootView.findViewById(R.id.rw_details_play_news_item);
        title = (TextView) rootView.findViewById(R.id.rw_details_title);
        ViewUtils.setFont(title, ServerUrls.regularFontName);
        titleTextSize = title.getTextSize();
        titleTextSizeBig = titleTextSize * 1.2;
        authorSource = (TextView) rootView.findViewById(R.id.rw_details_author_source);
        ViewUtils.setFont(authorSource, ServerUrls.lightFontName);
        authorTextSize = authorSource.getTextSize();
        authorTextSizeBig = authorTextSize * 1.2;
        dateCategory = (TextView) rootView.findViewById(R.id.rw_details_date_category);
        ViewUtils.setFont(dateCategory, ServerUrls.lightFontName);
        dateTextSize = dateCategory.getTextSize();
        dateTextSizeBig = dateTextSize * 1.2;
        text = (TextView) rootView.findViewById(R.id.rw_details_text);
        ViewUtils.setFont(text, ServerUrls.regularFontName);
        textSize = text.getTextSize();
        textSizeBig = textSize * 1.2;
        imageDescription = (TextView) rootView.findViewById(R.id.rw_details_image_description);
        ViewUtils.setFont(imageDescription, ServerUrls.regularFontName);
        imageDescriptionTextSize = imageDescription.getTextSize();
        imageDescriptionTextSizeBig = imageDescriptionTextSize * 1.2;
        darkPrimaryColor = ThemeHelper.getColor(getActivity(), StringKey.COLOR_NEWS_DETAILS_DARK_PRIMARY_COLOR);
        lightPrimaryColor = ThemeHelper.getColor(getActivity(), StringKey.COLOR_NEWS_DETAILS_LIGHT_PRIMARY_COLOR);
        darkSecondaryColor = ThemeHelper.getColor(getActivity(), StringKey.COLOR_NEWS_DETAILS_DARK_SECONDARY_COLOR);
        lightSecondaryColor = ThemeHelper.getColor(getActivity(), StringKey.COLOR_NEWS_DETAILS_LIGHT_SECONDARY_COLOR);

        final Media media = (Media) mediaItem;
        title.setText(TextFormatter.fromHtml(media.title));

        // The caption is wrapped in an italic tag before HTML formatting, so it always renders
        // italic.
        imageDescription.setText(TextFormatter.fromHtml("<i>" + media.getArticleImageCaption() + "</i>"));

        final SpannableStringBuilder authorSourceText = new SpannableStringBuilder();
        // A missing author or publisher leaves out its part and the separator.
        authorSourceText.append(media.authors != null ? media.authors : "");
        if (media.authors != null && media.publisher != null) {
            ViewUtils.appendSeparator(authorSourceText);
        }
        authorSourceText.append(media.publisher != null ? media.publisher : "");
        authorSource.setText(authorSourceText);
        // The byline is hidden only when both the author and the publisher are missing, which
        // leaves the builder empty.
        authorSource.setVisibility(authorSourceText.length() == 0 ? View.GONE : View.VISIBLE);

        final SpannableStringBuilder dateCategoryText = new SpannableStringBuilder();
        dateCategoryText.append(String.valueOf(media.displayDate));
        // Unlike the byline, the separator here is added unconditionally between the date and the
        // genre list.
        ViewUtils.appendSeparator(dateCategoryText);
        dateCategoryText.append(String.valueOf(media.getGenresList()));
        dateCategory.setText(dateCategoryText);
        dateCategory.setVisibility(dateCategoryText.length() == 0 ? View.GONE : View.VISIBLE);

        // The play button appears only when the media has a news movie.
        playNewsButton.setVisibility(!media.hasNewsMovie() ? View.GONE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a media item, neither the image nor the theme is set up.
        if (mediaItem == null) {
            return;
        }
        imageUrl = mediaItem.getArticleImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            // Heights are scaled by the ratio of the available width to a reference width. Example
            // on a phone: density 2 and an image height of 300 give 600; a width resource of 640
            // gives 1280; a 1080 px screen with 40 px padding leaves 1000; so the view gets 600 ×
            // 1000 / 1280 = 468 px after integer division.
            final float density = getResources().getDisplayMetrics().density;
            int height = (int) (mediaItem.getArticleImageHeight() * density);
            int width = (int) (density * getResources().getInteger(R.integer.rw_news_details_image_width));
            if (AppCore.getInstance().isTablet()) {
                // On tablets the available width is the fixed dimension resource rather than the
                // screen width minus padding.
                detailsImage.getLayoutParams().height = (int) (height * getResources().getDimension(R.dimen.rw_news_details_image_width) / width);
            } else {
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int padding = getResources().getDimensionPixelSize(R.dimen.rw_collection_horizontal_padding);
                detailsImage.getLayoutParams().height = height * (screenWidth - 2 * padding) / width;
            }

            // The load waits for the medium animation duration plus 100 ms. The Handler is bound
            // to the calling thread's looper, so loadImage runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadImage();
                }
            }, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 100);
        }

        // This must be captured before applyTheme, because the light theme replaces the background
        // image.
        originalBackground = backgroundImage.getDrawable();
        applyTheme(ServerUrls.newsLightTheme);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause, which clears the same three listeners.
        fontSizeButton.setOnTouchListener(this);
        colorThemeButton.setOnTouchListener(this);
        playNewsButton.setOnTouchListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        fontSizeButton.setOnTouchListener(null);
        colorThemeButton.setOnTouchListener(null);
        playNewsButton.setOnTouchListener(null);
    }

    @Override
    public void onLoading() {

    }

    /**
     * Of the three image-load callbacks, only failure does anything, and it only logs a warning.
     */
    @Override
    public void onFailure() {
        Timber.w("image[" + mediaItem.getPosterUrl() + "] loading failed.");
    }

    @Override
    public void onSuccess(Drawable drawable) {

    }

    /**
     * Requests the article's HTML text and shows it once it arrives.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Media media = (Media) mediaItem;
        // With no news text there is nothing to wait for, so the text spinner is hidden at once.
        if (media != null && media.hasNewsText()) {
            MediaAsset mediaAsset = media.getHtmlContent();
            final String assetId = mediaAsset.assetId;

            final HtmlContentRequest htmlContentRequest = new HtmlContentRequest(mediaAsset.playUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(final String html) {
                    // Analytics records a start only for a non-empty response. The body then
                    // appears after the same medium-animation-plus-100 ms delay used for the
                    // image.
                    if (text != null && !TextUtils.isEmpty(html)) {
                        AnalyticsTracker.trackEvent(PlayerState.STARTED, assetId, 0);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                text.setText(TextFormatter.fromHtml(html));
                                textProgress.setVisibility(View.GONE);
                            }
                        }, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 100);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError err) {
                    Timber.w("html content wasn't loaded correctly: " + err.getMessage());
                    // On error the spinner is hidden and the body stays empty.
                    textProgress.setVisibility(View.GONE);
                }
            });
            // The request goes through the app-wide Volley queue, which by default delivers both
            // listeners on the main thread.
            AppCore.getInstance().requestQueue.add(htmlContentRequest);
        } else {
            textProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the theme given by a checkable button's state; true selects light.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        applyTheme(isChecked);
    }

    /**
     * ACTION_DOWN on any of the three buttons records its bounds and consumes the event so that
     * ACTION_UP follows; the play button also dims to half alpha. On ACTION_UP the action runs
     * only if the lift point lies inside those bounds; the point is converted to parent
     * coordinates by adding getLeft and getTop. Example: for a button spanning x 100–200, a lift
     * at event x 120 gives 220, which is outside, so nothing happens. Other views and actions go
     * to super.onTouch.
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (v.getId() == R.id.rw_details_button_color_theme || v.getId() == R.id.rw_details_button_font_size) {
                    touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;
                } else if (v.getId() == R.id.rw_details_play_news_item) {
                    v.setAlpha(0.5f);
                    touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (v.getId() == R.id.rw_details_button_font_size) {
                    v.setAlpha(1f);
                    if (touchBounds != null && !touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        return true;
                    }
                    toggleTextSize();
                    return true;
                } else if (v.getId() == R.id.rw_details_button_color_theme) {
                    v.setAlpha(1f);
                    if (touchBounds != null && !touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        return true;
                    }
                    // Flips the stored theme and restyles every view to match.
                    applyTheme(!ServerUrls.newsLightTheme);
                    return true;
                } else if (v.getId() == R.id.rw_details_play_news_item) {
                    v.setAlpha(1f);
                    if (touchBounds != null && !touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                        return true;
                    }

                    final Media media = (Media) mediaItem;
                    // Plays the media's movie asset under the article title.
                    playAsset(media.getMovieAsset(), media.title, null, null);
                    return true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancelled press only restores full alpha and runs no action.
                if (v.getId() == R.id.rw_details_button_color_theme || v.getId() == R.id.rw_details_button_font_size
                        || v.getId()== R.id.rw_details_play_news_item) {
                    v.setAlpha(1f);
                    return true;
                }
                break;
        }
        return super.onTouch(v, event);
    }
}
