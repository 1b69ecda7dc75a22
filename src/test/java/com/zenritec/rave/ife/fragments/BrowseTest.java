/*
 * Checks that browsing shows the server's items for each category and that each media type opens
 * the right details. openCategory taps the slide-menu row for a CategoryType. It waits for a
 * fresh, resumed content fragment of the expected class, with the overlay holder empty and exactly
 * the expected number of grid children. open taps the row with the matching title and waits for
 * the overlay details fragment to show that title. The static helpers take the activity, and the
 * private overloads pass this class's main.
 */
package com.zenritec.rave.ife.fragments;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.NativePlayerActivity;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.s7.ife.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing: a category's items come from the server, a tap opens the details that fit the media. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    private MainActivity main;

    @Before
    public void setUp() {
        main = TestApp.toMainScreen();
    }

    @Test
    public void moviesComeFromTheServerAndATapOpensTheMovie() {
        RecyclerView grid = openCategory(CategoryType.VIDEO, CollectionDetailsFragment.class, 3);
        // The order of the titles is the order of the grid's children.
        assertEquals(Arrays.asList("The Long Flight", "Northern Lights Express", "Harbour Days"), texts(grid, R.id.rw_collection_item_title));
        assertEquals(Arrays.asList("10 min", "8 min", "5 min"), texts(grid, R.id.rw_collection_item_addition_title));
        // Posters load after the list, so every visible cell's image is polled until none is null.
        assertTrue("posters loaded from the server", Host.runUntil(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.rw_collection_item_image)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        }, 10000));

        Fragment details = open(grid, "The Long Flight", VideoDetailsFragment.class);
        assertEquals("The Long Flight", text(details, R.id.rw_details_title));
        assertEquals("A pilot and her crew race a storm across the ocean.", text(details, R.id.rw_details_synopsis));
        // The mirror image is drawn after the poster loads, so it is polled too.
        assertTrue("poster and its mirror drawn", Host.runUntil(() ->
                ((ImageView) details.getView().findViewById(R.id.rw_details_image_mirror)).getDrawable() != null, 10000));

        Host.tap("rw_details_close_button");
        // Closing the details must empty the overlay holder.
        assertTrue("details closed", Host.runUntil(() -> Passenger.shown(main, R.id.rw_overlay_fragment_holder) == null, 5000));
    }

    @Test
    public void eachMediaTypeOpensItsOwnDetails() {
        RecyclerView tv = openCategory(CategoryType.TV, CollectionDetailsFragment.class, 2);
        // The counts are pluralised: 4 episodes, but 1 episode.
        assertEquals(Arrays.asList("4 episodes", "1 episode"), texts(tv, R.id.rw_collection_item_addition_title));
        assertEquals("Cabin Crew", text(open(tv, "Cabin Crew", EpisodeFragment.class), R.id.rw_details_title));
        // A one-episode show also opens EpisodeFragment, but shows its episode title and hides the
        // episode list.
        Fragment single = open(tv, "Sky Kitchen Special", EpisodeFragment.class);
        assertEquals("Galley Gourmet", text(single, R.id.rw_details_episode_title));
        assertEquals(View.GONE, single.getView().findViewById(R.id.rw_details_episodes_layout).getVisibility());

        RecyclerView news = openCategory(CategoryType.NEWS, CollectionListFragment.class, 3);
        assertEquals("Contrail Courier", texts(news, R.id.rw_collection_item_publisher).get(0));
        assertEquals(View.VISIBLE, news.getChildAt(0).findViewById(R.id.rw_collection_item_video_indicator).getVisibility());
        assertEquals("Markets rise on travel demand", text(open(news, "Markets rise on travel demand", NewsTextDetailsFragment.class), R.id.rw_details_title));

        // an album whose tracks are not on board yet opens too (Night Sky's details: AudioPlayerServiceTest)
        RecyclerView music = openCategory(CategoryType.AUDIO, AudioCategoryFragment.class, 2);
        assertEquals("Quiet Hours", text(open(music, "Quiet Hours", AudioDetailsFragment.class), R.id.rw_details_title));

        RecyclerView ereader = openCategory(CategoryType.EREADER, EreaderFragment.class, 3);
        // E-reader items open the general OverlayFragment.
        assertEquals("Sky Magazine", text(open(ereader, "Sky Magazine", OverlayFragment.class), R.id.rw_details_title));

        // a news item that is only a video: its details start the video straight away
        RecyclerView videoNews = openCategory(CategoryType.NEWS, CollectionListFragment.class, 3);
        // Tapping this row opens no details fragment, so the test waits for NativePlayerActivity
        // with the movie id extra 303-movie instead of using open.
        videoNews.getChildAt(texts(videoNews, R.id.rw_collection_item_title).indexOf("Runway cam: a morning at the hub")).performClick();
        assertTrue("news video plays: " + Host.describe(), Host.runUntil(() -> Host.current() instanceof NativePlayerActivity
                && "303-movie".equals(Host.current().getIntent().getStringExtra("KEY_INTENT_MOVIE_ID")), 15000));
    }

    /** Taps the slide menu's row of that type and waits until the category shows its items. */
    static RecyclerView openCategory(MainActivity main, CategoryType type, Class<? extends BaseCollectionFragment> screen, int items) {
        // The earlier content is kept so the wait rejects it. This is why opening NEWS a second
        // time passes only once a fresh fragment replaces the one already shown.
        Fragment before = Passenger.shown(main, R.id.rw_content_fragment_holder);
        Passenger.menuTap(main, type);
        assertTrue(type + " opens: " + Host.describe(), Host.runUntil(() -> {
            Fragment content = Passenger.shown(main, R.id.rw_content_fragment_holder);
            return content != before && screen.isInstance(content) && content.isResumed()
                    && Passenger.shown(main, R.id.rw_overlay_fragment_holder) == null;
        }, 10000));
        RecyclerView grid = (RecyclerView) Passenger.shown(main, R.id.rw_content_fragment_holder).getView().findViewById(R.id.rw_collection_view);
        // Waiting for the exact count keeps texts from reading rows that are not yet bound.
        assertTrue(type + " items listed: " + Host.describe(), Host.runUntil(() -> grid.getChildCount() == items, 10000));
        return grid;
    }

    /** Taps the item with that title and waits for the details it opens. */
    static <T extends Fragment> T open(MainActivity main, RecyclerView grid, String title, Class<T> detailsType) {
        List<String> titles = texts(grid, R.id.rw_collection_item_title);
        assertTrue(title + " listed in " + titles, titles.contains(title));
        // The child index equals the title's index because texts reads the children in the same
        // order.
        grid.getChildAt(titles.indexOf(title)).performClick();
        assertTrue(title + " opens " + detailsType.getSimpleName() + ": " + Host.describe(), Host.runUntil(() -> {
            Fragment details = Passenger.shown(main, R.id.rw_overlay_fragment_holder);
            // Also matching the title stops earlier details of the same class from satisfying the
            // wait, as when two shows in a row both open EpisodeFragment.
            return detailsType.isInstance(details) && details.isResumed()
                    && title.equals(text(details, R.id.rw_details_title));
        }, 10000));
        // Re-read after the wait, since the fragment seen inside the lambda cannot be returned
        // from it.
        return detailsType.cast(Passenger.shown(main, R.id.rw_overlay_fragment_holder));
    }

    /**
     * The fragment must have a view and the id must name a TextView; a null view throws
     * NullPointerException.
     */
    static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    static List<String> texts(RecyclerView grid, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(((TextView) grid.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private RecyclerView openCategory(CategoryType type, Class<? extends BaseCollectionFragment> screen, int items) {
        return openCategory(main, type, screen, items);
    }

    private <T extends Fragment> T open(RecyclerView grid, String title, Class<T> detailsType) {
        return open(main, grid, title, detailsType);
    }
}
