package com.zenritec.rave.ife.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.application.BrandingConfig;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.models.BaseMedia;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.models.Language;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.ActivityUtils;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.views.DropDownSpinner;
import com.zenritec.rave.ife.views.FlightProgress;
import com.zenritec.rave.ife.views.LanguageDropDownAdapter;
import com.zenritec.s7.ife.R;
import timber.log.Timber;

/**
 * Controls how other fragments are displayed on the screen.
 */
public class MainFragment extends ContainerFragment
        implements View.OnTouchListener, CategoryFragment.OnCategoryChangedListener,
        BaseCollectionFragment.SwipeListener, BaseFragment.MediaFragmentListener,
        FlightProgress.FlightProgressCallback, LanguageDropDownAdapter.LanguageSelectionListener {

    //Current category index or -1 for none
    private int currentIndex = -1;

    /**
     * True when the normal player was expanded while HomeSliderFragment was the content. The mini
     * player is then kept invisible instead of removed.
     */
    private boolean sliderActive;

    private ImageView backgroundImage;

    /**
     * Bounds of the menu button in its parent's coordinates, recorded on ACTION_DOWN.
     */
    private Rect touchBounds;

    @Override
    public void onSwipeHome() {
        if (listener != null) {
            listener.onHomeRequested();
        }
    }

    @Override
    public void onSwipeDismiss() {
        // With nothing on top, this refreshes the current content instead.
        dismissFragments();
    }

    public interface MainFragmentListener {
        /**
         * Called when a menu button was pressed by the user.
         */
        void onMenuClicked();

        /**
         * Called when home section was requested by back swipe.
         */
        void onHomeRequested();

        void onBackRequested();

        /**
         * Called when the user changes a language of the application.
         */
        void onLanguageChanged();

        void onCategorySelected(int index);

        /**
         * Called when the fragment has been created.
         */
        void onMainReady();
    }

    // The MainFragmentListener to notify about the changes.
    private MainFragmentListener listener;

    private FlightProgress flightProgressView;

    private View miniPlayerView;

    private LanguageDropDownAdapter languageSpinnerHelper;

    private FrameLayout menuButtonFrame;

    private Handler handler = new Handler();

    /**
     * Handles touch mainly to improve the feedback to the user once they touch the menu button.
     *
     * @param view  The view touched.
     * @param event The motion event provoking the action.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (view.getId() == R.id.rw_action_bar_menu_button_fl) {
                    // Undoes the 0.5 alpha set on ACTION_DOWN, whether or not the release counts
                    // as a click.
                    view.setAlpha(1f);

                    if (touchBounds != null) {
                        //Touch event with cancel gives the motion outside the button, we need to
                        //take the offset into account.
                        if (!touchBounds
                                .contains(view.getLeft() + (int) event.getX(),
                                        view.getTop() + (int) event.getY())) {
                            // A release outside the button restores the alpha and consumes the
                            // event without a menu click.
                            return true;
                        }
                    }

                    // listener is assigned from the context cast in onAttach, and this call does
                    // not check it for null.
                    listener.onMenuClicked();
                    result = true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                if (view.getId() == R.id.rw_action_bar_menu_button_fl) {
                    view.setAlpha(0.5f);
                    touchBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(),
                            view.getBottom());
                    result = true;
                }
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (flightProgressView != null) {
            flightProgressView.setCallback(this);
            flightProgressView.onResume();
        }

        menuButtonFrame.setOnTouchListener(this);
        languageSpinnerHelper.setListener(this);

        // Without a running audio service no player fragments should remain
        if (!AudioPlayerService.isRunning) {
            hideNowPlaying();

            hideAudioFragment(true);
            hideAudioFragment(false);
        }

        // Runs last so that a category queued by openCategory is opened after the listeners are
        // attached again.
        openPendingCategory();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (flightProgressView != null) {
            flightProgressView.setCallback(null);
            flightProgressView.clearClickListener();
        }

        // Undoes the registrations made in onResume, so the two methods must stay paired.
        menuButtonFrame.setOnTouchListener(null);
        languageSpinnerHelper.clearListener();
    }

    /**
     * Menu index to reopen on the next onResume, or -1 for none.
     */
    private int pendingIndex = -1;

    private void openPendingCategory() {
        if (pendingIndex != -1) {
            Category cat = getCategory(pendingIndex);
            // Cleared before opening so a later call does not open the same category twice.
            pendingIndex = -1;
            if (cat != null) {
                // Opens by type, not by index, so the first menu item of that type is selected
                // through the listener.
                openCategoryOfType(cat.getType());
            }
        }
    }

    public void openCategory(int index) {
        Category cat = getCategory(index);
        if (cat != null && cat.getType() == CategoryType.PORTAL) {
            Timber.i("open portal");
            // Remembers the category currently shown so that openPendingCategory, run from
            // onResume, opens it again. The portal itself never becomes currentIndex.
            pendingIndex = currentIndex;
            if (AppCore.getInstance().backToPortalButton.shouldShowLinkButton()) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(AppCore.getInstance().backToPortalButton.url));
                startActivity(intent);
            }
        } else {
            android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
            if (fragment instanceof OverlayFragment && ((OverlayFragment) fragment)
                    .dismissIfShown()) {
                // The tap only closed the e-reader details, so the requested category is not
                // opened. The current one is queued to be opened again by the next onResume.
                pendingIndex = currentIndex;
            } else {
                // Choosing the category already shown while nothing is on top does nothing.
                // currentIndex is updated even when the index has no category, and in that case
                // the content is left as it was.
                if (currentIndex != index || isAnyFragmentVisible()) {
                    hideNowPlaying();
                    hideAudioPlayer();
                    hideOverlayFragment();

                    currentIndex = index;

                    if (cat != null) {
                        showContent(MainFragment.this.createFragment(cat));
                    }
                }
            }
        }
    }

    @Override
    public void onCategoryChanged(Category category) {
        if (category.getType() == CategoryType.DEVICE_PAIRING) {
            ThemeHelper.setImageBackground(backgroundImage, StringKey.PAIR_GUIDE_BG);
        } else if (category.getType() == CategoryType.HOME_SCREEN && ThemeHelper.hasPages() &&
                getResources().getBoolean(R.bool.rw_home_page_slider_enabled)) {
            ColorDrawable colorDrawable = new ColorDrawable(
                    ContextCompat.getColor(getContext(), R.color.rw_app_background));
            backgroundImage.setImageDrawable(colorDrawable);
        } else {
            // All "home_" views use the generic home background
            if (category.view.contains("home_")) {
                category.view = "home";
            }
            ThemeHelper.setGuidePageBackground(backgroundImage, category);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (MainFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement MainFragmentListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        listener.onMainReady();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rw_fragment_main, container, false);
        backgroundImage = (ImageView) v.findViewById(R.id.rw_main_background);
        miniPlayerView = v.findViewById(R.id.rw_audio_mini_fragment_holder);
        setupActionBar(v);

        // The mini player is recreated along with the view whenever the audio service is running.
        if (AudioPlayerService.isRunning) {
            showAudioFragment(true);
        }

        return v;
    }

    /**
     * Initializes the action bar.
     *
     * @param rootView The main view holding all UI of this screen.
     */
    public void setupActionBar(View rootView) {
        View actionBarContainer = rootView.findViewById(R.id.rw_main_action_bar);
        int color = ThemeHelper.getColor(getActivity(), StringKey.COLOR_ACTION_BAR_BACKGROUND);
        actionBarContainer.setBackgroundColor(color);

        ImageView menuButton = (ImageView) rootView.findViewById(R.id.rw_action_bar_menu_button);

        menuButtonFrame = (FrameLayout) rootView.findViewById(R.id.rw_action_bar_menu_button_fl);

        DropDownSpinner dropDownSpinner =
                (DropDownSpinner) rootView.findViewById(R.id.rw_action_bar_lang_spinner);

        languageSpinnerHelper = new LanguageDropDownAdapter(getActivity(), dropDownSpinner);
        languageSpinnerHelper.setDropDownEnabled(true);
        if (AppCore.getInstance().configuration != null) {
            languageSpinnerHelper.setLanguages(AppCore.getInstance().configuration
                    .availableLanguages, AppCore.getInstance().language);
        }

        // isSingleLanguage depends on the languages set just above, so that call must stay before
        // this check.
        if (languageSpinnerHelper.isSingleLanguage()) {
            dropDownSpinner.setVisibility(View.GONE);
        } else {
            boolean showAsIconOnly = getResources().getBoolean(R.bool.rw_show_lang_as_icon);
            ViewGroup.LayoutParams params = dropDownSpinner.getLayoutParams();
            if (showAsIconOnly) {
                params.width = getResources()
                        .getDimensionPixelSize(R.dimen.rw_action_bar_lang_width_icon_only);
            } else {
                params.width = getResources().getDimensionPixelSize(R.dimen.rw_action_bar_lang_width);
            }
            dropDownSpinner.setLayoutParams(params);

            languageSpinnerHelper.setCompactMode(showAsIconOnly);

            if (AppCore.getInstance().configuration != null) {
                languageSpinnerHelper.setLanguages(AppCore.getInstance().configuration
                        .availableLanguages, AppCore.getInstance().language);
            }
        }

        ImageView icon = (ImageView) rootView.findViewById(R.id.rw_action_bar_logo);
        ThemeHelper.setImageBackground(icon, StringKey.ACTION_BAR_LOGO);

        ThemeHelper.setImageBackground(menuButton, StringKey.NAV_ACTION_BAR_ICON);

        //If loading is in process now, we init progress view otherwise it's null
        if (AppCore.getInstance().flightInfoEnabled) {
            flightProgressView =
                    new FlightProgress(rootView.findViewById(R.id.rw_action_bar_flight_progress),
                            getActivity());
        }
    }

    /**
     * Tries to open the specified category.
     *
     * @param categoryType The type of the category to try to open
     */
    public void openCategoryOfType(CategoryType categoryType) {
        // Any overlay is removed without animation before a category is chosen.
        hideFragment(R.id.rw_overlay_fragment_holder, false);
        // Only the first menu item of the requested type is selected.
        for (int i = 0; i < BrandingConfig.getInstance().getMenuItems().length; i++) {
            Category category = getCategory(i);
            if (category != null && categoryType.equals(category.getType())) {
                if (listener != null) {
                    listener.onCategorySelected(i);
                }
                break;
            }
        }
    }

    @Override
    public void onNowPlayingRequested() {
        // A second request while the popup is open closes it.
        if (AppCore.getInstance().trialMode) {
            hideNowPlaying();
        } else {
            showNowPlaying();
        }
    }

    @Override
    public void onBackSwipeRequested() {
        if (listener != null) {
            listener.onBackRequested();
        }
    }

    @Override
    public void onBackNavigationRequested() {
        if (listener != null) {
            listener.onBackRequested();
        }
    }

    /**
     * Replaces the mini player by the normal audio player.
     */
    @Override
    public void onPlayerExpandRequested() {
        // Records whether the home slider is the content at the moment of expanding. hideFragment
        // relies on this to keep the mini player hidden rather than removed.
        sliderActive = getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder) instanceof HomeSliderFragment;
        hideNowPlaying();
        hideAudioFragment(true);
        showAudioFragment(false);
    }

    /**
     * Hides the now playing popup and both audio players.
     */
    @Override
    public void onPlayerCloseRequested() {
        hideNowPlaying();
        hideAudioFragment(true);
        hideAudioFragment(false);
    }

    @Override
    public void onNowPlayingDismissRequested() {
        hideNowPlaying();
    }

    /**
     * Hides the now playing popup and the mini player.
     */
    @Override
    public void onMiniPlayerCloseRequested() {
        hideNowPlaying();
        hideAudioFragment(true);
    }

    /**
     * Shows the nowPlaying popup.
     */
    private void showNowPlaying() {
        if (getActivity() != null) {
            ActivityUtils.hideKeyboard(getActivity());
        }
        // trialMode serves as the open flag of the now-playing popup. It is set here, cleared in
        // hideNowPlaying, and checked by onNowPlayingRequested to toggle the popup.
        AppCore.getInstance().trialMode = true;
        NowPlayingFragment fragment = new NowPlayingFragment();
        fragment.setListener(MainFragment.this);
        replaceFragment(fragment, R.id.rw_now_playing_popup_fragment_holder, true);
    }

    /**
     * Performs fragment replacement.
     *
     * @param fragment         Fragment to load into the specified container
     * @param containerId      ID of the container
     * @param addToBackStack   Indicates whether the slide animation is applied
     */

    private void replaceFragment(
            android.support.v4.app.Fragment fragment, int containerId,
            boolean addToBackStack) {

        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (addToBackStack) {
            transaction
                    .setCustomAnimations(R.anim.rw_slide_in_from_bottom_to_top,
                            R.anim.rw_slide_out_from_top_to_bottom);
        }

        transaction.replace(containerId, fragment).commit();
    }

    private void showAudioFragment(boolean mini) {
        PlayerFragment audioFragment;

        int container;
        if (mini) {
            audioFragment = new AudioMiniPlayerFragment();
            container = R.id.rw_audio_mini_fragment_holder;
            miniPlayerView.setBackgroundColor(
                    ContextCompat.getColor(getContext(), R.color.rw_details_background));
        } else {
            audioFragment = new NormalAudioFragment();
            container = R.id.rw_audio_normal_fragment_holder;
        }
        audioFragment.setListener(this);

        replaceFragment(audioFragment, container, true);
    }

    /**
     * Hides the specified fragment.
     *
     * @param containerId    ID of the container where fragment is placed
     * @param animate        Indicates if animation should be applied
     */
    private boolean hideFragment(int containerId, boolean animate) {
        boolean hidden = false;

        android.support.v4.app.FragmentManager fm = getChildFragmentManager();

        android.support.v4.app.Fragment fragment = fm.findFragmentById(containerId);

        if (fragment != null) {
            // Mini player with the home slider as content
            if (containerId == R.id.rw_audio_mini_fragment_holder) {
                android.support.v4.app.Fragment contentFrag = fm
                        .findFragmentById(R.id.rw_content_fragment_holder);

                if (contentFrag instanceof HomeSliderFragment) {
                    // When the normal player was expanded over the home slider, the mini player is
                    // only made invisible and kept in place, and true is returned as if it were
                    // removed. hideAudioPlayer shows that same view again once the normal player
                    // closes.
                    if (sliderActive) {
                        //hide view to show it later
                        if (fragment.getView() != null) {
                            fragment.getView().setVisibility(View.INVISIBLE);
                        }
                        return true;
                    }
                    ((HomeSliderFragment) contentFrag).rebuildSlider();
                    ((HomeSliderFragment) contentFrag).rebuildSlider();
                }

                if (contentFrag instanceof HomeSliderFragment) {
                    ((HomeSliderFragment) contentFrag).rebuildSlider();
                }
            }

            android.support.v4.app.FragmentTransaction transaction = fm.beginTransaction();

            if (animate) {
                transaction
                        .setCustomAnimations(R.anim.rw_slide_in_from_bottom_to_top,
                                R.anim.rw_slide_out_from_top_to_bottom);
            }

            transaction.remove(fragment).commit();
            hidden = true;
        }

        return hidden;
    }

    private boolean isAudioNormalVisible() {
        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rw_audio_normal_fragment_holder);
        return fragment != null;
    }

    private boolean isNowPlayingVisible() {
        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rw_now_playing_popup_fragment_holder);
        return fragment != null;
    }

    /**
     * Close method for overlays, now playing popups, and audio.
     */
    public boolean onBackPressed() {
        boolean dismissedAFragment = false;

        // Returns false when nothing is on top, leaving the back press to the caller.
        if (isAnyFragmentVisible()) {
            dismissFragments();
            dismissedAFragment = true;
        }

        return dismissedAFragment;
    }

    /**
     * Checks if any fragment is visible on the screen at the moment.
     */
    private boolean isAnyFragmentVisible() {

        // The mini player does not count as being on top.
        android.support.v4.app.Fragment overlayFragment = getChildFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
        return isNowPlayingVisible() || isAudioNormalVisible() || overlayFragment != null;
    }

    /**
     * Dismisses all fragments, which are currently on the screen. If no fragments displayed, then
     * refresh current section.
     */
    private void dismissFragments() {
        // |= is used instead of || so that all three hides run even after one of them succeeds.
        boolean playerHidden = hideNowPlaying();
        playerHidden |= hideAudioPlayer();
        playerHidden |= dismissOverlay();

        // Nothing was closed by the steps above. This includes the case of a plain overlay,
        // because dismissOverlay reports true only for closed e-reader details. The overlay is
        // then removed and the content refreshed.
        if (!playerHidden) {
            hideOverlayFragment();
            refreshContent();
        }
    }

    /**
     * Hides now playing popup.
     *
     * @return Indicates whether the popup was hidden or not.
     */
    private boolean hideNowPlaying() {
        // Cleared even when no popup was present, so the next request always opens it.
        AppCore.getInstance().trialMode = false;
        return hideFragment(R.id.rw_now_playing_popup_fragment_holder, true);
    }

    /**
     * Hides audio player.
     *
     * @return Indicates whether the player was hidden or not.
     */
    private boolean hideAudioPlayer() {
        if (isAudioNormalVisible()) {
            // sliderActive set means the mini player still exists but is invisible, so it is shown
            // again instead of a new one being created. The flag is cleared so the next expand
            // decides afresh.
            if(sliderActive){
                sliderActive = false;
                android.support.v4.app.Fragment fragment = getChildFragmentManager()
                        .findFragmentById(R.id.rw_audio_mini_fragment_holder);
                if(fragment != null && fragment.getView() != null){
                    fragment.getView().setVisibility(View.VISIBLE);
                }
            } else {
                // Otherwise the mini player was removed on expand, so closing the normal player
                // puts a fresh mini player back before the normal one is removed below.
                showAudioFragment(true);
            }
        }
        return hideAudioFragment(false);
    }

    /**
     * Hides overlay fragment.
     *
     * @return Indicates whether overlay fragment was hidden or not.
     */
    private boolean hideOverlayFragment() {
        return hideFragment(R.id.rw_overlay_fragment_holder, true);
    }

    /**
     * Dismiss the fragment that is currently shown on top of it.
     *
     * @return True if some details fragment was dismissed.
     */
    private boolean dismissOverlay() {
        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);

        if (fragment != null) {

            if (fragment instanceof OverlayFragment &&
                    ((OverlayFragment) fragment).isDetailsShown()) {

                ((OverlayFragment) fragment).hideDetails();

                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    private void refreshContent() {

        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
        if (fragment != null && fragment instanceof BaseCollectionFragment) {
            ((BaseCollectionFragment) fragment).refresh();
        }
    }

    /**
     * Creates a fragment for media content, based on type of the media.
     */
    private BaseFragment createMediaFragment(BaseMedia media) {
        BaseFragment fragment = null;
        String type = media.type;
        // media.type must not be null, because a switch on a null String throws
        // NullPointerException. The case strings are matched exactly and case-sensitively. Any
        // other type yields null, which onMediaSelected skips.
        switch (type) {
            case "VIDEO":
                fragment = new VideoDetailsFragment();
                break;
            case "SingleEpisode":
            case "BoxedEpisode":
                fragment = new EpisodeFragment();
                break;
            case "AUDIO":
                fragment = new AudioDetailsFragment();
                break;
            case "PUBLICATION":
                fragment = new OverlayFragment();
                break;
            case "ARTICLE":
                fragment = ((Media) media).hasNewsText() || !((Media) media).hasNewsMovie() ? new NewsTextDetailsFragment() : new NewsVideoDetailsFragment();
                break;
            default:
                break;
        }

        Category category = getCategory(currentIndex);

        if (fragment != null && category != null) {
            fragment.setMedia(media);
            fragment.setCategoryView(category.view);
            fragment.setListener(this);
        }

        return fragment;
    }

    private android.support.v4.app.Fragment createFragment(Category category) {

        CategoryType type = category.getType();
        CategoryFragment fragment = null;

        switch (type) {
            case VIDEO:
                fragment = new CollectionDetailsFragment();
                break;
            case TV:
                fragment = new CollectionDetailsFragment();
                break;
            case NEWS:
                fragment = new CollectionListFragment();
                break;
            case AUDIO:
                fragment = new AudioCategoryFragment();
                break;
            case EREADER:
                fragment = new EreaderFragment();
                break;
            case DEVICE_PAIRING:
                fragment = DevicePairingFragment.newInstance();
                break;
            case MAP_WEB_VIEW:
                fragment = new MapFragment();
                break;
            case SURVEY_WEB_VIEW:
                fragment = new SurveyFragment();
                break;
            case CONTROL_WEB_VIEW:
                fragment = new PageFragment();
                break;
            default:
                // Every type not listed above, including HOME_SCREEN, lands here. The slider is
                // chosen only when pages exist and the slider flag is enabled, matching the
                // background rule in onCategoryChanged.
                if (ThemeHelper.hasPages()
                        && getResources().getBoolean(R.bool.rw_home_page_slider_enabled)) {
                    fragment = new HomeSliderFragment();
                } else {
                    fragment = new HomeFragment();
                }
        }

        // Only collection fragments receive the swipe callbacks.
        if (fragment instanceof BaseCollectionFragment) {
            ((BaseCollectionFragment) fragment).setSwipeListener(this);
        }
        // Every branch above assigns a fragment, so fragment is never null here.
        fragment.setCategory(category);
        fragment.setCategoryListener(this);

        return fragment;
    }

    @Override
    public void onMediaSelected(BaseMedia media) {
        android.support.v4.app.Fragment fragment = createMediaFragment(media);
        //In case media type is unknown
        if (fragment != null) {
            showOverlay(fragment);
        }
    }

    @Override
    public void onLanguageSelected(Language language) {
        // The change is applied only when the GUI language differs from the current one. A null
        // current language, a null new language or a null guiLanguage all count as a change.
        if (AppCore.getInstance().language == null ||
                language == null ||
                language.guiLanguage == null || !language.guiLanguage
                .equals(AppCore.getInstance().language.guiLanguage)) {
            Timber.i("New current language = " + language);
            AppCore.getInstance().language = language;
            listener.onLanguageChanged();
        }
    }

    @Override
    public void onMediaPlay(Media media, int playList) {
        AudioPlaybackState audioPlaybackState = AppCore.getInstance()
                .getAudioPlaybackState();
        // The new media is set first so that the progress reset below applies to its current
        // track, starting at 0 of 0.
        audioPlaybackState.setNewMedia(media, playList);

        // Anything still playing is paused before the new track's progress is reset.
        if (audioPlaybackState.isPlaying()) {
            AudioPlayerService.pause(getActivity().getApplicationContext());
        }

        audioPlaybackState.updateProgress(audioPlaybackState.getCurrentTrack().assetId,0,0);
        showAudioFragment(true);
        // Play starts after the platform medium animation time plus 400 ms, measured from when the
        // mini player is shown just above. For example, a medium animation time of 400 ms gives an
        // 800 ms delay.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Not played once the fragment has left its activity.
                if (getActivity() != null) {
                    AudioPlayerService.play(getActivity().getApplicationContext());
                }
            }
        }, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 400);
    }

    /**
     * Resets the alpha of the audio mini-player, if any.
     */
    public void resetMiniPlayerAlpha() {
        AudioMiniPlayerFragment playerFragment = (AudioMiniPlayerFragment) getChildFragmentManager()
                .findFragmentById(R.id.rw_audio_mini_fragment_holder);

        if (playerFragment != null) {
            playerFragment.resetAlpha();
        }
    }

    /**
     * Pauses the music playing in the audio player or slider, if any.
     */
    public void pauseAudioAndSlider() {
        PlayerFragment playerFragment = (NormalAudioFragment) getChildFragmentManager()
                .findFragmentById(R.id.rw_audio_normal_fragment_holder);

        if (playerFragment != null) {
            playerFragment.pausePlayback();
        }

        android.support.v4.app.Fragment contentFrag = getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);

        if (contentFrag instanceof HomeSliderFragment) {
            ((HomeSliderFragment) contentFrag).updateSliderForAnnouncement();
        }
    }

    /**
     * Stops the music playing in the audio player or slider, if any.
     */
    public void stopPlayback() {
        PlayerFragment playerFragment = (NormalAudioFragment) getChildFragmentManager()
                .findFragmentById(R.id.rw_audio_normal_fragment_holder);

        if (playerFragment != null) {
            AudioPlayerService.stop(getActivity().getApplicationContext());
        }

        android.support.v4.app.Fragment contentFrag = getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
        if (contentFrag instanceof HomeSliderFragment) {
            ((HomeSliderFragment) contentFrag).updateSliderForDecompression();
        }
    }

    /**
     * Resumes the music in the audio player and pauses the slider, if any.
     */
    public void resumePlayback() {
        PlayerFragment playerFragment = (NormalAudioFragment) getChildFragmentManager()
                .findFragmentById(R.id.rw_audio_normal_fragment_holder);

        if (playerFragment != null) {
            playerFragment.startPlayback();
        }

        android.support.v4.app.Fragment contentFrag = getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);

        if (contentFrag instanceof HomeSliderFragment) {
            ((HomeSliderFragment) contentFrag).pauseSlider();
        }
    }

    /**
     * Toggles the music in the audio player and resumes the slider, if any.
     */
    public void togglePlayback() {
        PlayerFragment playerFragment = (NormalAudioFragment) getChildFragmentManager()
                .findFragmentById(R.id.rw_audio_normal_fragment_holder);

        if (playerFragment != null) {
            playerFragment.togglePlayPause();
        }

        android.support.v4.app.Fragment contentFrag = getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);

        if (contentFrag instanceof HomeSliderFragment) {
            ((HomeSliderFragment) contentFrag).resumeSlider();
        }
    }

    /**
     * Refreshes the overlay fragment
     */
    public void refreshOverlay() {
        BaseFragment fragment = (BaseFragment) getChildFragmentManager()
                .findFragmentById(R.id.rw_overlay_fragment_holder);
        if (fragment != null) {
            fragment.refresh();
        }
    }

    /**
     * Notifies the e-reader overlay fragment, if shown, that an e-mail was submitted.
     */
    public void dismissOverlayFragment() {
        android.support.v4.app.Fragment fragment = getChildFragmentManager().findFragmentById(R.id.rw_overlay_fragment_holder);
        if (fragment != null) {
            if (fragment instanceof OverlayFragment) {
                ((OverlayFragment) fragment).onEmailSubmitted();
            }
        }
    }

    private boolean hideAudioFragment(boolean mini) {
        return hideFragment((mini) ? R.id.rw_audio_mini_fragment_holder :
                R.id.rw_audio_normal_fragment_holder, true);
    }

    /**
     * This returns a Category Object for the given index. The index is simply the position in the
     * list of menu items.
     */
    private Category getCategory(int categoryIndex) {
        Category category;
        // Returns null for a negative index, for one at or past the end, or when there are no menu
        // items. Callers check for null.
        if ((BrandingConfig.getInstance().getMenuItems() != null) &&
                (BrandingConfig.getInstance().getMenuItems().length
                        > categoryIndex) && (categoryIndex > -1)) {
            category = BrandingConfig.getInstance().getMenuItems()[categoryIndex];
        } else {
            category = null;
        }
        return category;
    }

    /**
     * Shows a fragment as overlay on the top of the main content.
     *
     * @param fragment The fragment with content to display
     */
    private void showOverlay(android.support.v4.app.Fragment fragment) {
        replaceFragment(fragment, R.id.rw_overlay_fragment_holder, true);
    }

    /**
     * Shows a fragment in the main content space.
     *
     * @param fragment The fragment with content to display
     */
    private void showContent(android.support.v4.app.Fragment fragment) {
        replaceFragment(fragment, R.id.rw_content_fragment_holder, false);
    }

    /**
     * Determines whether the control page fragment is shown as the main content.
     *
     * @return Whether the control page fragment is the main content.
     */
    public boolean isControlPageContent() {
        return getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder) instanceof PageFragment;
    }

    /**
     * Updates the flight data progress if there is a progress indicator.
     */
    public void updateFlightProgress(int timeToDestination, int distanceToDestination, int cityPairDistance) {
        if (flightProgressView != null) {
            flightProgressView.setFlightData(timeToDestination, distanceToDestination, cityPairDistance);
        }
    }

    /**
     * Redraws the flight progress from the latest flight data.
     */
    public void updateFlightProgressOverlay() {
        if (flightProgressView != null) {
            flightProgressView.onResume();
        }
    }

    @Override
    public void onFlightProgressClick() {
        openCategoryOfType(CategoryType.MAP_WEB_VIEW);
    }
}
