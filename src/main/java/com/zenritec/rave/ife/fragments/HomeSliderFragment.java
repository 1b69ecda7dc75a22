/*
 * Builds a home screen slider with one HomeSliderView per theme page, plus the same optional link
 * button as the plain home screen. Auto-cycling is started and paused by the lifecycle methods, by
 * pauseSlider and resumeSlider, and by the announcement and decompression update methods;
 * canAutoSlide combines the conditions they check. With two or more pages, the host MainActivity's
 * slide menu is disabled in onCreateView and onStart and enabled again in onStop. The view's top
 * margin can be set to minus the action bar height so the slider sits under the bar.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.config.ServerUrls;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.models.HomePageButtonModel;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.rave.ife.views.HomeSliderView;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

/**
 * Home screen with a cycling slider and an optional link button. Auto-sliding is allowed only
 * while the portal is enabled, no announcement or decompression is on, and pauseSlider has not
 * been called since the last resumeSlider.
 */
public class HomeSliderFragment extends CategoryFragment implements View.OnTouchListener, ViewPagerEx.OnPageChangeListener {

    /**
     * Assigned in onCreateView; the pause, resume, rebuild and lifecycle methods use it without a
     * null check, so they must run after the view is created.
     */
    private SliderLayout slider;
    /**
     * Set by pauseSlider and cleared by resumeSlider; canAutoSlide returns false while it is true.
     */
    private boolean sliderPaused;
    private Button linkButton;

    private Rect touchBounds;

    private void showLinkButton() {

        if (getView() != null) {
            linkButton = (Button) getView().findViewById(R.id.rw_link_button);
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setText(AppCore.getInstance().homePageButton.getTranslationForLang(AppCore.getInstance().language.apiLanguage));
            ViewUtils.setFont(linkButton, ServerUrls.regularFontName);
            ThemeHelper.applyLinkButtonStyle(linkButton);
            ThemeHelper.applyTextColor(getActivity(), linkButton, AppCore.getInstance().homePageButton.textColor, R.color.rw_home_page_link_button_text_color);
        }

    }

    private void openLink() {
        String url = AppCore.getInstance().homePageButton.url;
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            Timber.d("can't open url in browser, because it is empty or null");
        }
    }

    public void pauseSlider() {
        // Clears autoRecover and pauses cycling. The flag set next keeps onResume and the update
        // methods from restarting it until resumeSlider runs.
        slider.autoRecover = false;
        sliderPaused = true;
        slider.pauseAutoCycle();
    }

    public void resumeSlider() {

        // The flag is cleared even when the portal, announcement or decompression conditions block
        // a restart, so a later onResume or update call can start cycling once they allow it.
        sliderPaused = false;
        if (AppCore.getInstance().portalEnabled &&
                !ConnectionGuard.getInstance().isPublicAnnouncementActive() &&
                !ConnectionGuard.getInstance().isDecompressionActive()) {

            slider.autoRecover = true;
            slider.startAutoCycle();
        }
    }

    /**
     * Replaces all slides with one per current theme page and reapplies the negative top margin.
     * Unlike onViewCreated, it sets the margin whether or not the audio player service is running.
     * Without a view it does nothing.
     */
    public void rebuildSlider() {
        if (getView() != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getView().getLayoutParams();
            // A top margin of minus the action bar height; for example, a 56 px bar gives -56 px,
            // shifting the view up by 56 px.
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.rw_action_bar_height) * -1, 0, 0);

            slider.removeAllSliders();
            // One slide per page, each given only its index, counting from 0.
            for (int i = 0; i < ThemeHelper.getPages().length; i++) {
                HomeSliderView textSliderView = new HomeSliderView(getActivity());
                textSliderView.pageIndex = i;
                textSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                slider.addSlider(textSliderView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Creates the slides, the transition, the page duration and the page listener. It then
        // stops cycling for fewer than two pages, or disables the host's slide menu otherwise.
        View view = inflater.inflate(R.layout.rw_fragment_scrollable_home_screen, container, false);

        slider = (SliderLayout) view.findViewById(R.id.slider);
        slider.setCustomIndicator((PagerIndicator) view.findViewById(R.id.rw_custom_slider_indicator));

        for (int i = 0; i < ThemeHelper.getPages().length; i++) {
            HomeSliderView textSliderView = new HomeSliderView(getActivity());
            textSliderView.pageIndex = i;
            textSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
            slider.addSlider(textSliderView);
        }
        slider.setPresetTransformer(SliderLayout.Transformer.Default);
        // The transition length comes from an integer resource; the time each page stays comes
        // from ThemeHelper.getTimer().
        slider.setSliderTransformDuration(getResources().getInteger(R.integer.rw_home_page_sliding_animation_duration), null);
        slider.setDuration(ThemeHelper.getTimer());
        slider.addOnPageChangeListener(this);

        if (ThemeHelper.getPages().length < 2) {
            // a single page is not cycled
            slider.stopAutoCycle();
            // Zero pages also take this branch, since the test is fewer than two.
            slider.cyclingDisabled = true;
        } else {
            ((MainActivity) getActivity()).setSlideMenuEnabled(false);
        }
        return view;
    }

    /**
     * The page callbacks are empty; the listener registration has no effect on behaviour.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The view is pulled up under the action bar only when the audio player service is not
        // running.
        if (!AudioPlayerService.isRunning) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.rw_action_bar_height) * -1, 0, 0);
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Reads every condition fresh on each call; none is cached in the fragment.
     */
    public boolean canAutoSlide() {
        return AppCore.getInstance().portalEnabled &&
                !ConnectionGuard.getInstance().isPublicAnnouncementActive() &&
                !ConnectionGuard.getInstance().isDecompressionActive() &&
                !sliderPaused;
    }

    /**
     * A public announcement stops cycling. Otherwise cycling restarts only if canAutoSlide allows it.
     * Nothing happens before onCreateView.
     */
    public void updateSliderForAnnouncement() {
        if (slider != null) {
            if (ConnectionGuard.getInstance().isPublicAnnouncementActive()) {
                slider.autoRecover = false;
                slider.pauseAutoCycle();
            } else if (canAutoSlide()) {
                slider.autoRecover = true;
                slider.startAutoCycle();
            }
        }
    }

    /**
     * Like updateSliderForAnnouncement, but a decompression is what stops cycling.
     */
    public void updateSliderForDecompression() {
        if (slider != null) {
            if (ConnectionGuard.getInstance().isDecompressionActive()) {
                slider.autoRecover = false;
                slider.pauseAutoCycle();
            } else if (canAutoSlide()) {
                slider.autoRecover = true;
                slider.startAutoCycle();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is available for showLinkButton.
        if (HomePageButtonModel.shouldShowLinkButton(AppCore.getInstance().homePageButton)) {
            showLinkButton();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.rw_link_button) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    view.setAlpha(0.5f);
                    touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    return true;
                }

                case MotionEvent.ACTION_UP: {
                    view.setAlpha(1f);

                    // The release point is moved from button to parent coordinates to match
                    // touchBounds. A release that slid off the button only restores opacity.
                    if (touchBounds.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        openLink();
                    }
                    return true;
                }

                case MotionEvent.ACTION_CANCEL: {
                    view.setAlpha(1f);
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (linkButton != null) {
            linkButton.setOnTouchListener(this);
        }

        // Cycling restarts on resume only if canAutoSlide allows it.
        if (canAutoSlide()) {
            slider.startAutoCycle();
        }
        // Paired with the removal in onPause.
        slider.addOnPageChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (linkButton != null) {
            linkButton.setOnTouchListener(null);
        }
        // Paused unconditionally, without touching sliderPaused, so the next onResume can start it
        // again.
        slider.pauseAutoCycle();
        slider.removeOnPageChangeListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A return from another screen or app disables the slide menu again for multi-page sliders.
        if (ThemeHelper.getPages().length >= 2) {
            ((MainActivity) getActivity()).setSlideMenuEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Enables the slide menu again after onCreateView or onStart disabled it for multi-page
        // sliders. This assumes the host is MainActivity.
        slider.stopAutoCycle();
        ((MainActivity) getActivity()).setSlideMenuEnabled(true);
    }
}
