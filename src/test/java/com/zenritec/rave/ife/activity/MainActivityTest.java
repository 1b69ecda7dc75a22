/*
 * Robolectric tests of the main screen, each starting from TestApp.toMainScreen and driving it
 * with Host taps and raw touch events. They check the slide menu's rows and navigation, the home
 * link, that a swipe over the slider opens no menu, that cabin announcements close and block the
 * menu, and the double-back exit. The helpers at the end find fragments by container id.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.fragments.CollectionDetailsFragment;
import com.zenritec.rave.ife.fragments.HomeSliderFragment;
import com.zenritec.rave.ife.fragments.SlideMenuFragment;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen: the slide menu of the configuration's categories, its rules, the home links and the exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Test
    public void menuListsTheConfigurationsCategoriesAndOpensTheChosenOne() {
        MainActivity main = TestApp.toMainScreen();
        // Home content is shown before any menu choice.
        assertTrue(content(main) instanceof HomeSliderFragment);

        Host.tap("rw_action_bar_menu_button_fl");
        assertTrue("the menu button opens the menu", slideMenu(main).isMenuShown());
        // unpaired: no seat control; the unknown GAMES item of the configuration is dropped
        assertEquals(Arrays.asList("Home", "Movies", "TV", "News", "Music", "Magazines", "Flight map", "Survey",
                "Pair device", "Back to portal"), menuTexts(main));

        Host.tapText("Movies");
        // Waited for, since the content swap happens after the tap returns.
        assertTrue(Host.describe(), Host.runUntil(() -> content(main) instanceof CollectionDetailsFragment, 5000));
        assertFalse("choosing closes the menu", slideMenu(main).isMenuShown());

        // the portal row opens the back-to-portal page in the browser and keeps the category shown
        Host.tap("rw_action_bar_menu_button_fl");
        Host.tapText("Back to portal");
        // Intents leaving the app are recorded; the first one is the portal view.
        assertTrue(Host.runUntil(() -> !Host.intentsToOtherApps().isEmpty(), 5000));
        Intent portal = Host.intentsToOtherApps().get(0);
        assertEquals(Intent.ACTION_VIEW, portal.getAction());
        assertTrue(portal.getDataString(), portal.getDataString().endsWith("/api/pages/portal.html"));
        // Opening the portal must not replace the Movies content chosen before.
        assertTrue(content(main) instanceof CollectionDetailsFragment);
    }

    @Test
    public void homeLinkButtonOpensTheHomePageLink() {
        TestApp.toMainScreen();
        Host.settle(500, 5000);
        Host.tap("rw_link_button");
        // Exactly one outside intent, so the tap fires nothing else.
        assertEquals(1, Host.intentsToOtherApps().size());
        assertTrue(Host.intentsToOtherApps().get(0).getDataString().endsWith("/api/pages/portal.html"));
    }

    @Test
    public void aSwipeOverTheHomeSliderMovesNoMenuAlsoAfterAReturnToTheApp() {
        MainActivity main = TestApp.toMainScreen();
        // Leaving and returning first checks that the swipe rule survives a pause and resume.
        Host.leaveAndReturn();
        View window = main.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // Down at x 5 on the left edge, moved to x 200 and released at the same height: a
        // rightward drag from the edge, sent through the decor view like a real touch.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 300, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200, 300, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 200, 300, 0));
        assertFalse(slideMenu(main).isMenuShown());
    }

    @Test
    public void menuIsClosedAndBlockedDuringAnnouncementAndDecompression() {
        MainActivity main = TestApp.toMainScreen();
        // The cabin topics must be subscribed first, or the PA set below would never reach the
        // app.
        CabinEvents.awaitSubscriptions();
        Host.tap("rw_action_bar_menu_button_fl");
        assertTrue(slideMenu(main).isMenuShown());

        Host.server().setPaInterrupt(true);
        // The menu is open when the PA starts, so this checks that the PA closes it, not just that
        // it stays shut.
        assertTrue("a PA closes the menu", Host.runUntil(() -> !slideMenu(main).isMenuShown(), 5000));
        // Called directly, bypassing the button, so the method's own guard is what keeps the menu
        // closed.
        main.onMenuClicked();
        assertFalse("no menu during a PA", slideMenu(main).isMenuShown());

        Host.server().setPaInterrupt(false);
        Host.server().setDecompression(true);
        assertTrue(Host.runUntil(() -> CabinEvents.overlayText(main).equals(main.getString(R.string.rw_cabin_decompression)), 5000));
        main.onMenuClicked();
        assertFalse("no menu during decompression", slideMenu(main).isMenuShown());

        Host.server().setDecompression(false);
        // Waits for the overlay to go, so the reopening below is not still blocked by
        // decompression.
        assertTrue(Host.runUntil(() -> CabinEvents.overlayText(main).isEmpty(), 5000));
        Host.tap("rw_action_bar_menu_button_fl");
        assertTrue("the menu opens again afterwards", slideMenu(main).isMenuShown());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeavesTheApp() {
        MainActivity main = TestApp.toMainScreen();
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        // 2200 runs past the two-second window, so the next back counts as a first press again.
        Host.runFor(2200);
        main.onBackPressed();
        assertFalse("a second back after two seconds only warns again", main.isFinishing());
        // Each of the two warned presses showed its own toast.
        assertEquals(2, ShadowToast.shownToastCount());

        main.onBackPressed();
        assertTrue("a second back within two seconds leaves", main.isFinishing());
        // Once the app has wound down, no activity is left on top.
        assertTrue(Host.runUntil(() -> Host.current() == null, 5000));
    }

    static SlideMenuFragment slideMenu(MainActivity main) {
        return (SlideMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.rw_slide_menu_fragment_holder);
    }

    /**
     * The content fragment lives in the main fragment's child manager, not the activity's; this
     * throws if the main fragment is missing.
     */
    static Fragment content(MainActivity main) {
        Fragment mainFragment = main.getSupportFragmentManager().findFragmentById(R.id.rw_main_fragment);
        return mainFragment.getChildFragmentManager().findFragmentById(R.id.rw_content_fragment_holder);
    }

    /** The rows' titles as the menu draws them. */
    static List<String> menuTexts(MainActivity main) {
        ListView menu = (ListView) slideMenu(main).getView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter, so rows off screen are read too, in adapter
            // order.
            View row = menu.getAdapter().getView(i, null, menu);
            texts.add(((TextView) row.findViewById(R.id.rw_menu_item_title)).getText().toString());
        }
        return texts;
    }
}
