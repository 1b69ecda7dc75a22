/*
 * Drives a boxed TV series through the main screen. The test opens the TV category and picks the
 * series, then switches season through the spinner's popup list and taps episode rows. Last it
 * presses play and checks the extras the player activity receives and the media list AppCore keeps
 * for what follows. The private helpers look up the overlay fragment again on every call. Values
 * are always read from the live view tree, never from views kept across steps, because a season
 * switch reloads the rows.
 */
package com.zenritec.rave.ife.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.DivXPlayerActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.models.Media;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A boxed series: the season drop-down and the episode list pick the episode the play button plays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EpisodeFragmentTest {

    @Test
    public void seasonAndEpisodeSelectionPickWhatPlaysAndWhatFollows() {
        MainActivity main = TestApp.toMainScreen();
        RecyclerView tv = BrowseTest.openCategory(main, CategoryType.TV, CollectionDetailsFragment.class, 2);
        BrowseTest.open(main, tv, "Cabin Crew", EpisodeFragment.class);
        assertEquals("Season 1", text(main, R.id.rw_details_season_spinner));
        assertEquals(Arrays.asList("1. Boarding", "2. Turbulence"), episodeRows(main));
        assertEquals("Boarding", text(main, R.id.rw_details_episode_title));

        // The season spinner opens a ListPopupWindow, and Robolectric's shadow returns the most
        // recent one. Clicking position 1 of its two entries selects the second season.
        details(main).findViewById(R.id.rw_details_season_spinner).performClick();
        ListView seasons = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals(2, seasons.getAdapter().getCount());
        seasons.performItemClick(seasons.getAdapter().getView(1, null, seasons), 1, 1);
        // The season switch finishes asynchronously, so the test polls for up to 5000 ms until the
        // title shows season 2's first episode. The current screen description goes into the
        // failure message.
        assertTrue("season 2 shown: " + Host.describe(), Host.runUntil(() -> "Layover".equals(text(main, R.id.rw_details_episode_title)), 5000));
        assertEquals("Season 2", text(main, R.id.rw_details_season_spinner));
        assertEquals(Arrays.asList("1. Layover", "2. Final Approach"), episodeRows(main));
        assertEquals("Cabin Crew", text(main, R.id.rw_details_title));

        // Row indices follow the child order of the episode LinearLayout. Tapping row 1 and then
        // row 0 shows that the selection moves both ways, and it leaves episode 1 of season 2
        // chosen for playback.
        row(main, 1).performClick();
        assertTrue("episode 2 shown", Host.runUntil(() -> "Final Approach".equals(text(main, R.id.rw_details_episode_title)), 5000));
        assertEquals("The crew comes home.", text(main, R.id.rw_details_synopsis));
        row(main, 0).performClick();
        assertTrue("episode 1 shown", Host.runUntil(() -> "Layover".equals(text(main, R.id.rw_details_episode_title)), 5000));

        Host.tap("rw_details_play_button");
        assertTrue("player started: " + Host.describe(), Host.runUntil(() -> Host.current() instanceof DivXPlayerActivity, 10000));
        // The extras carry the series title and the season and episode labels exactly as the
        // spinner and row display them, for example "Season 2" and "1. Layover".
        Intent player = Host.current().getIntent();
        assertEquals("2021-movie", player.getStringExtra("KEY_INTENT_MOVIE_ID"));
        assertEquals("Cabin Crew", player.getStringExtra("KEY_INTENT_MOVIE_TITLE"));
        assertEquals("Season 2", player.getStringExtra("KEY_INTENT_MOVIE_SEASON"));
        assertEquals("1. Layover", player.getStringExtra("KEY_INTENT_MOVIE_EPISODE"));
        assertTrue(player.getBooleanExtra("KEY_INTENT_IS_EPISODE", false));
        assertTrue(player.getBooleanExtra("KEY_INTENT_IS_PROTECTED", false));
        // After playback starts, AppCore's media list holds only the later episodes of the chosen
        // season. Starting at episode 1 of season 2 leaves just "Final Approach", so no season 1
        // episode is queued.
        List<String> following = new ArrayList<>();
        for (Media next : AppCore.getInstance().getMediaList()) {
            following.add(next.title);
        }
        assertEquals("the rest of season 2 follows", Arrays.asList("Final Approach"), following);
    }

    /**
     * Returns the root view of whichever fragment sits in the overlay holder right now.
     */
    private static View details(MainActivity main) {
        return Passenger.shown(main, R.id.rw_overlay_fragment_holder).getView();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) details(main).findViewById(id)).getText().toString();
    }

    private static View row(MainActivity main, int index) {
        return ((LinearLayout) details(main).findViewById(R.id.rw_details_episode_list)).getChildAt(index);
    }

    /**
     * Reads each row's title label in child order, so both the order and the number prefix are
     * compared.
     */
    private static List<String> episodeRows(MainActivity main) {
        ViewGroup list = (ViewGroup) details(main).findViewById(R.id.rw_details_episode_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.rw_episode_item_title)).getText().toString());
        }
        return rows;
    }
}
