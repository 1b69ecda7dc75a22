/*
 * Holds the media, listener and category view given through setters, and the two text colours read
 * in onCreate. Once the view is built, initRootView finds an optional close button and makes it
 * act like Back. setMirrorDrawable draws a flipped, fading copy of a poster's lower part.
 * playAsset stores the asset and its title parts in pending fields and asks MediaTokenUtils for a
 * token. onTokenReceived later reads those fields to start a player activity.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenritec.rave.ife.activity.DivXPlayerActivity;
import com.zenritec.rave.ife.activity.NativePlayerActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.BaseMedia;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.models.MediaAsset;
import com.zenritec.rave.ife.models.TokenModel;
import com.zenritec.rave.ife.utils.MediaTokenUtils;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

/**
 * Base of the details overlays and the audio players: the media shown, the branding colours, the
 * close button and swipe-down of the overlay, the mirrored poster and the start of video playback.
 */
public class BaseFragment extends Fragment implements View.OnTouchListener {

    protected BaseMedia mediaItem;
    /**
     * Receives navigation and playback requests from subclasses; it is null until setListener is
     * called.
     */
    protected MediaFragmentListener listener;
    protected String categoryView;

    /**
     * Read from resources in onCreate; EpisodeFragment uses these two colours to mark the selected
     * episode.
     */
    protected int primaryColor;
    protected int secondaryColor;
    protected int primaryColors;
    protected int secondaryColors;
    protected int primaryTextColor;
    protected int secondaryTextColor;
    protected int darkPrimaryColor;
    protected int darkSecondaryColor;

    protected ImageView closeImageView;

    /**
     * State of the last playAsset call, kept in fields because the token arrives in a later
     * callback; a second call before then overwrites them, and onTokenReceived uses the newer
     * values.
     */
    private MediaAsset pendingAsset;
    private String pendingTitle;
    private String pendingSeason;
    private String pendingEpisode;

    /**
     * Callbacks to the fragment that hosts this one; BaseCollectionFragment uses onMediaSelected
     * to pass a loaded item up.
     */
    public interface MediaFragmentListener {
        void onMediaSelected(BaseMedia media);

        void onMediaPlay(Media media, int playList);

        void onNowPlayingRequested();

        void onBackSwipeRequested();

        void onBackNavigationRequested();

        void onPlayerExpandRequested();

        void onPlayerCloseRequested();

        void onNowPlayingDismissRequested();

        void onMiniPlayerCloseRequested();
    }

    public void setMedia(BaseMedia media) {
        this.mediaItem = media;
    }

    public void setCategoryView(String view) {
        this.categoryView = view;
    }

    public void setListener(MediaFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the cabin state changes while this fragment is on top.
     */
    public void refresh() {
    }

    /**
     * The branding view of the category this fragment was opened from.
     */
    public String getBrandingKey() {
        // Null until setCategoryView is called.
        return categoryView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity, which is why the colours are read here rather than in field
        // initialisers.
        primaryColor = ContextCompat.getColor(getActivity(), R.color.rw_details_text_main_color);
        secondaryColor = ContextCompat.getColor(getActivity(), R.color.rw_details_text_secondary_color);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initRootView(view);
    }

    /**
     * The close button of an overlay goes back, as the back key does.
     */
    protected void initRootView(View rootView) {
        closeImageView = (ImageView) rootView.findViewById(R.id.rw_details_close_button);
        // Layouts without a close button are allowed; the button is then skipped.
        if (closeImageView != null) {
            closeImageView.setImageDrawable(ThemeHelper.getDrawable(getActivity(), StringKey.DETAILS_CLOSE_BUTTON));
            closeImageView.setOnTouchListener(this);
        }
    }

    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The close button consumes all of its events, and returning true for ACTION_DOWN is what
        // makes the later ACTION_UP arrive here.
        if (v != null && v == closeImageView) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Half alpha while pressed; it is restored on release or cancel.
                v.setAlpha(0.5f);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                v.setAlpha(1f);
                // The activity is null once the fragment is detached, and the tap is then ignored.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setAlpha(1f);
            }
            return true;
        }
        return false;
    }

    /**
     * Height in pixels of the mirrored part of a poster.
     */
    protected int getMirrorImageHeight() {
        return getResources().getDimensionPixelSize(R.dimen.rw_details_image_mirror_height);
    }

    /**
     * Shows the lower part of the drawable upside down and fading out in the mirror view.
     */
    protected void setMirrorDrawable(Drawable drawable, ImageView mirrorView) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as plain colours, report -1 and are skipped.
        if (mirrorView == null || width <= 0 || height <= 0) {
            return;
        }
        // The poster is drawn as wide as the mirror view, so the mirror continues it.
        int viewWidth = mirrorView.getWidth() > 0 ? mirrorView.getWidth() : mirrorView.getLayoutParams().width;
        float scale = viewWidth > 0 ? viewWidth / (float) width : 1f;
        int mirrorWidth = Math.max(1, Math.round(width * scale));
        // Example: a 200 by 300 drawable and a 400-pixel view give scale 2, a bitmap 400 wide, and
        // a height of 600 capped at the mirror height, for instance 120.
        int mirrorHeight = Math.max(1, Math.min(Math.round(height * scale), getMirrorImageHeight()));
        // Bounds are set on a copy, so the original drawable, which may be showing the poster,
        // keeps its own bounds.
        Drawable copy = drawable.getConstantState() != null ? drawable.getConstantState().newDrawable().mutate() : drawable;
        Bitmap mirror = Bitmap.createBitmap(mirrorWidth, mirrorHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mirror);
        // Translating by the scaled height and then flipping y maps the drawable's bottom edge to
        // the bitmap's top. With scale 2, y = 300 lands at 0 and y = 240 at 120, so the bitmap
        // holds the lowest 60 source rows upside down.
        canvas.translate(0, height * scale);
        canvas.scale(scale, -scale);
        copy.setBounds(0, 0, width, height);
        copy.draw(canvas);
        // The matrix is reset so the fade rectangle is drawn in bitmap coordinates.
        canvas.setMatrix(null);
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, 0, 0, mirrorHeight, 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // DST_IN keeps the drawn pixels and multiplies their alpha by the gradient's, which runs
        // from partly opaque at the top to fully transparent at the bottom.
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, mirrorWidth, mirrorHeight, fade);
        mirrorView.setImageBitmap(mirror);
    }

    /**
     * Requests the asset's playback token, then starts the player activity: the DivX player for an
     * encrypted asset, the native player otherwise. season and episode are the player's title
     * parts of a series episode, null for anything else.
     */
    protected void playAsset(MediaAsset asset, String title, String season, String episode) {
        pendingAsset = asset;
        pendingTitle = title;
        pendingSeason = season;
        pendingEpisode = episode;
        AppCore.getInstance().setMediaAsset(asset);
        MediaTokenUtils.requestToken(asset, new MediaTokenUtils.TokenCallback() {
            @Override
            public void onToken(TokenModel tokenModel) {
                // A null token model counts as a failure and starts nothing.
                onTokenReceived(tokenModel, tokenModel != null, null, null, null, null);
            }
        }, new MediaTokenUtils.ErrorCallback() {
            @Override
            public void onError() {
                onAuthError();
            }
        });
    }

    protected void onTokenReceived(TokenModel tokenModel, boolean success, String iaToken, String apiToken, String taToken, String vbToken) {
        // Nothing starts once the fragment is detached or when no asset is pending.
        if (!success || getActivity() == null || pendingAsset == null) {
            return;
        }
        MediaAsset asset = pendingAsset;
        // Example: an encrypted asset opens DivXPlayerActivity and an unencrypted one opens
        // NativePlayerActivity; both receive the same extras.
        Intent intent = new Intent(getActivity(), asset.encrypted ? DivXPlayerActivity.class : NativePlayerActivity.class);
        intent.putExtra("KEY_INTENT_MOVIE_ID", asset.assetId);
        intent.putExtra("KEY_INTENT_MOVIE_TOKEN", tokenModel.token);
        intent.putExtra("KEY_INTENT_MOVIE_TICKET", tokenModel.ticket);
        intent.putExtra("KEY_INTENT_MOVIE_SERVER", tokenModel.getServerUrl());
        intent.putExtra("KEY_INTENT_IS_PROTECTED", asset.encrypted);
        intent.putExtra("KEY_INTENT_IS_TRAILER", "TRAILER".equals(asset.type));
        // Only a non-null episode marks the playback as an episode; EpisodeFragment passes one for
        // a series' movie.
        intent.putExtra("KEY_INTENT_IS_EPISODE", pendingEpisode != null);
        intent.putExtra("KEY_INTENT_MOVIE_SEASON", pendingSeason);
        intent.putExtra("KEY_INTENT_MOVIE_TITLE", pendingTitle);
        intent.putExtra("KEY_INTENT_MOVIE_EPISODE", pendingEpisode);
        // Started from the activity, so the result is delivered to the activity and not to this
        // fragment.
        getActivity().startActivityForResult(intent, 5);
    }

    /**
     * Only logs by default; subclasses can override it to react to a failed token request.
     */
    protected void onAuthError() {
        Timber.w("no playback token for the asset");
    }
}
