/*
 * Hosts the main screen: a content fragment plus a left sliding-menu fragment, and routes menu
 * choices, pairing changes, route updates, dialogs and cabin states between them. A menu choice
 * goes from onCategorySelected to slideMenuFragment.selectItem, and onMenuItemSelected passes an
 * index on to mainFragment.openCategory. While ConnectionGuard reports a public announcement or
 * decompression, the menu is closed and its touch mode set to NONE. Touch goes back to MARGIN when
 * the state ends, or when content is refreshed and the portal is enabled. Leaving the app takes
 * two back presses within 2000 ms, and the second one stops audio and resets app state before
 * finishing.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.application.BrandingConfig;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.dialogs.EmailDialogFragment;
import com.zenritec.rave.ife.fragments.MainFragment;
import com.zenritec.rave.ife.fragments.PageFragment;
import com.zenritec.rave.ife.fragments.DevicePairingFragment;
import com.zenritec.rave.ife.fragments.SlideMenuFragment;
import com.zenritec.rave.ife.managers.ConnectionGuard;
import com.zenritec.rave.ife.managers.PairingManager;
import com.zenritec.rave.ife.models.Category;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.utils.ActivityUtils;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.rave.ife.utils.ViewUtils;
import com.zenritec.s7.ife.R;

import timber.log.Timber;

public class MainActivity extends PlayerActivity
	implements MainFragment.MainFragmentListener, SlideMenuFragment.SlideMenuCallbacks,
	PageFragment.Listener, DevicePairingFragment.PairDeviceListener {

    /**
     * Looked up in onCreate after setContentView and null-checked before most uses.
     */
    private MainFragment mainFragment;
    /**
     * Assigned in setupSlidingMenu. onMenuClicked, onHomeRequested, updatePublicAnnouncement and
     * updateDecompression use it without a null check, so they depend on onCreate having run.
     */
    private SlideMenuFragment slideMenuFragment;
    /**
     * Created with the activity on the main thread and used only to post the back-press reset.
     */
    private Handler handler = new Handler();
    /**
     * True only within the 2000 ms after a first back press, until exitResetTask clears it.
     */
    private boolean backPressedOnce;
    private Runnable exitResetTask;

    @Override
    public void onBackPressed() {
        // A blocked press is dropped entirely: no toast, and no change to the double-press state.
        if(!isBackPressAllowed()){
            return;
        }

        // The main fragment gets the press first, and a press it consumes does not count toward
        // exiting.
        if (mainFragment != null && mainFragment.onBackPressed()){
            return;
        }

        // Example: a press at t=0 shows the toast and sets the flag, and a second press before
        // t=2000 exits. A press at t=2500 finds the flag cleared and starts over.
        if (!backPressedOnce) {
            ViewUtils.showToast(ThemeHelper.getString(getApplicationContext(), StringKey.STR_PRESS_BACK_AGAIN), getApplicationContext());
            backPressedOnce = true;
            handler.postDelayed(exitResetTask, 2000);
        } else {
            // Teardown before finishing: stop the audio service, reload configuration, set
            // shouldAskForPassword and reset ThemeHelper.
            AudioPlayerService.stop(getApplicationContext());

            AppCore.getInstance().refreshConfiguration();
            AppCore.getInstance().shouldAskForPassword = true;
            ThemeHelper.reset();

            super.onBackPressed();
        }
    }

    /**
     * Builds a left-side SlidingMenu that opens by dragging from the screen edge
     * (TOUCHMODE_MARGIN) and fades the content by 0.35 while open.
     */
    private void setupSlidingMenu() {
        SlidingMenu slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.rw_slide_menu_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.rw_slide_menu_shadow);
        slidingMenu.setBehindWidthRes(R.dimen.rw_sliding_menu_width);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // The fragment lookup at the end of this method relies on this menu layout having been
        // inflated first.
        slidingMenu.setMenu(R.layout.rw_view_sliding_menu);
        slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                // On open, the mini player's alpha is reset and the keyboard is hidden so neither
                // stays over the menu.
                if (mainFragment != null)
                    mainFragment.resetMiniPlayerAlpha();

                ActivityUtils.hideKeyboard(MainActivity.this);
            }
        });

        slidingMenu.setBackgroundColor(ThemeHelper.getColor(this, StringKey.COLOR_MENU_ITEM_NORMAL));

        slideMenuFragment = (SlideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.rw_slide_menu_fragment_holder); // slide menu fragment
        slideMenuFragment.setSlidingMenu(slidingMenu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rw_activity_main);

        // Must run before onCategorySelected(0), which forwards to slideMenuFragment and would
        // skip the first selection while it is null.
        setupSlidingMenu();
        mainFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.rw_main_fragment);

        onCategorySelected(0);

        refreshSlideMenu();
        exitResetTask = new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void refreshSlideMenu() {
        if(slideMenuFragment!=null)
            slideMenuFragment.refreshMenu();
    }

    /**
     * Once content is ready, applies the current pairing state so the menu items match it.
     */
    @Override
    protected void onContentReady() {
        onPairStateChanged(PairingManager.getInstance().isPaired());
    }

    @Override
    public void onMenuClicked() {
        // The menu does not open during an announcement or decompression, while the portal is
        // disabled, or before a configuration has loaded.
        if(ConnectionGuard.getInstance().isPublicAnnouncementActive() || ConnectionGuard.getInstance().isDecompressionActive()){
            return;
        }

        if(!AppCore.getInstance().portalEnabled) {
            return;
        }

        if(AppCore.getInstance().configuration == null) {
            return;
        }

        ActivityUtils.hideKeyboard(this);

        // Works as a toggle: a shown menu is closed, a hidden one is opened.
        if (slideMenuFragment.isMenuShown())
            slideMenuFragment.toggleMenu();
        else slideMenuFragment.showMenu();
    }

    @Override
    public void onMainReady() {
    }

    @Override
    public void onHomeRequested() {
        // Goes back to the first menu item before showing the error dialog.
        slideMenuFragment.selectItem(0, false);
        showErrorDialog();
    }

    @Override
    public void onBackRequested() {
        showErrorDialog();
    }

    @Override
    public void onLanguageChanged() {
        resetApplication();
    }

    @Override
    public void onControlRequested() {
        // Takes the first menu item whose type is CONTROL_WEB_VIEW and passes its array index as
        // the category index. Example: items [home, movies, control] select index 2. If none
        // match, nothing happens.
        Category[] categories = BrandingConfig.getInstance().getMenuItems();
        for (int i = 0; i < categories.length; i++) {
            Category category = categories[i];
            if (CategoryType.CONTROL_WEB_VIEW.getValue().equals(category.type)) {
                onCategorySelected(i);
                break;
            }
        }
    }

    @Override
    public void onRetry() {
        // A retry repeats the pairing refresh done in onContentReady.
        onPairStateChanged(PairingManager.getInstance().isPaired());
    }

    @Override
    protected void onRouteUpdate(int timeToDestination, int distanceToDestination, int cityPairDistance) {
        super.onRouteUpdate(timeToDestination, distanceToDestination, cityPairDistance);
        if (mainFragment != null)
        	mainFragment.updateFlightProgress(timeToDestination, distanceToDestination, cityPairDistance);
    }

    @Override
    public void onDialogAction(DialogFragment dialog) {
        super.onDialogAction(dialog);
        // Only the email dialog also closes the main fragment's overlay.
        if(dialog instanceof EmailDialogFragment){
            if (mainFragment != null) {
                mainFragment.dismissOverlayFragment();
            }
        }
    }

    public void setSlideMenuEnabled(Boolean enabled){
        if(slideMenuFragment != null){
            slideMenuFragment.setSlidingEnabled(enabled);
        }
    }

    /**
     * On return to foreground, playback resumes and the menu is closed and locked. refreshContent
     * or the end of an announcement or decompression sets MARGIN touch again.
     */
    @Override
    public void onReturnToForeground() {
        super.onReturnToForeground();

        if (mainFragment != null)
            mainFragment.resumePlayback();

        if(slideMenuFragment != null){
            if(slideMenuFragment.isMenuShown()){
                slideMenuFragment.toggleMenu();
            }
            slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    @Override
    public void refreshContent() {
        super.refreshContent();

        if (mainFragment != null)
            mainFragment.togglePlayback();

        if(slideMenuFragment != null) {
            // Touch is turned back on only when the portal is enabled and neither blocking state
            // is active.
            if(AppCore.getInstance().portalEnabled && !ConnectionGuard.getInstance().isPublicAnnouncementActive() && !ConnectionGuard.getInstance().isDecompressionActive()) {
                slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_MARGIN);
            }
        }
    }

    @Override
    public void onCategorySelected(int index) {
        if (slideMenuFragment != null)
            slideMenuFragment.selectItem(index, false);
    }

    @Override
    public void onMenuItemSelected(int index) {
        // Hides the keyboard, then asks the main fragment to open the chosen category index.
        ActivityUtils.hideKeyboard(this);
        Timber.d("onMenuItemSelected with index: " + index);

        if (mainFragment != null)
            mainFragment.openCategory(index);
    }

    @Override
    public void onPairStateChanged(boolean isPaired) {
        // Menu items are rebuilt before the menu is redrawn. If pairing is lost while the control
        // page is showing, the first category is selected instead.
        BrandingConfig.getInstance().refreshMenuItems();
        refreshSlideMenu();
        if (!isPaired && (mainFragment != null && mainFragment.isControlPageContent())) {
            onCategorySelected(0);
        }
    }

    @Override
    public void updatePublicAnnouncement(boolean show) {
        super.updatePublicAnnouncement(show);

        if (mainFragment != null) {
            mainFragment.refreshOverlay();
        }

        // Reads the state from ConnectionGuard, not from show. The menu touch is restored only
        // when back presses are allowed.
        if(ConnectionGuard.getInstance().isPublicAnnouncementActive()){
            if(slideMenuFragment.isMenuShown()){
                slideMenuFragment.toggleMenu();
            }
            slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_NONE);
        } else{
            if (isBackPressAllowed()) {
                slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_MARGIN);
            }
        }
    }

    @Override
    public void updateDecompression(boolean show) {
        super.updateDecompression(show);

        // Playback is stopped on every call, whether decompression starts or ends.
        if(mainFragment != null){
            mainFragment.stopPlayback();
        }

        if(ConnectionGuard.getInstance().isDecompressionActive()){
            if(slideMenuFragment.isMenuShown()){
                slideMenuFragment.toggleMenu();
            }
            slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_NONE);
        } else{
            if (isBackPressAllowed()) {
                slideMenuFragment.setTouchMode(SlidingMenu.TOUCHMODE_MARGIN);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With request code 5 and RESULT_OK, a result with action "KEY_INTENT_OPEN_MAP" opens the
        // map category, and any other result refreshes the flight progress overlay. All other
        // results go to the superclass.
        if (requestCode == 5 && resultCode == RESULT_OK) {
            if (mainFragment != null) {
                if (data != null && "KEY_INTENT_OPEN_MAP".equals(data.getAction())) {
                    mainFragment.openCategoryOfType(CategoryType.MAP_WEB_VIEW);
                } else {
                    mainFragment.updateFlightProgressOverlay();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
