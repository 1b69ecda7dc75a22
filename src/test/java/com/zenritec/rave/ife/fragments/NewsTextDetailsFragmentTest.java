/*
 * Opens news articles from the news list and checks the parts of each one. The article text
 * arrives from the server, the play button shows only when there is a video and the caption only
 * when there is an image. Two toggles are tested: font size, which scales text and title together,
 * and colour theme, which flips between the dark and light colours. The theme choice carries over
 * to the next article opened from the same list.
 */
package com.zenritec.rave.ife.fragments;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.constants.StringKey;
import com.zenritec.rave.ife.utils.ThemeHelper;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A news article: its text from the server, the text-size toggle and the dark/light toggle that later articles keep. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewsTextDetailsFragmentTest {

    @Test
    public void textSizeAndThemeToggle() {
        MainActivity main = TestApp.toMainScreen();
        RecyclerView news = BrowseTest.openCategory(main, CategoryType.NEWS, CollectionListFragment.class, 3);
        NewsTextDetailsFragment article = BrowseTest.open(main, news, "Clear skies for the holidays", NewsTextDetailsFragment.class);
        TextView text = (TextView) article.getView().findViewById(R.id.rw_details_text);
        TextView title = (TextView) article.getView().findViewById(R.id.rw_details_title);
        // The body text comes from the server after the view is built, so the test polls for its
        // opening words.
        assertTrue("article text from the server", Host.runUntil(() -> text.getText().toString().startsWith("Forecasters expect calm"), 10000));
        assertEquals("no video, no play button", View.GONE, article.getView().findViewById(R.id.rw_details_play_news_item).getVisibility());
        assertEquals("Clouds over the coast", caption(article));

        float textSize = text.getTextSize();
        float titleSize = title.getTextSize();
        Host.tap("rw_details_button_font_size");
        // One tap scales both text and title by 1.2, and the 0.5 px tolerance allows for rounding.
        // For example, 32 px becomes 38.4 and may be stored as 38. The second tap restores the
        // exact original size, so the toggle has two states rather than growing with each tap.
        assertEquals(textSize * 1.2, text.getTextSize(), 0.5);
        assertEquals(titleSize * 1.2, title.getTextSize(), 0.5);
        Host.tap("rw_details_button_font_size");
        assertEquals(textSize, text.getTextSize(), 0.01);

        // Expected colours come from ThemeHelper by key, not from fixed values. Articles start in
        // the dark theme.
        int dark = ThemeHelper.getColor(main, StringKey.COLOR_NEWS_DETAILS_DARK_PRIMARY_COLOR);
        int light = ThemeHelper.getColor(main, StringKey.COLOR_NEWS_DETAILS_LIGHT_PRIMARY_COLOR);
        assertEquals(dark, title.getCurrentTextColor());
        Host.tap("rw_details_button_color_theme");
        assertEquals(light, title.getCurrentTextColor());
        assertEquals(light, text.getCurrentTextColor());

        // The second article opens already light, so the theme setting outlives a single fragment.
        // Tapping the toggle there flips it back to dark.
        NewsTextDetailsFragment next = BrowseTest.open(main, news, "Markets rise on travel demand", NewsTextDetailsFragment.class);
        TextView nextTitle = (TextView) next.getView().findViewById(R.id.rw_details_title);
        assertEquals("the next article keeps the light theme", light, nextTitle.getCurrentTextColor());
        assertEquals("with a video, the play button shows", View.VISIBLE, next.getView().findViewById(R.id.rw_details_play_news_item).getVisibility());
        assertEquals("no image, no caption", "", caption(next));
        Host.tap("rw_details_button_color_theme");
        assertEquals(dark, nextTitle.getCurrentTextColor());
    }

    /**
     * Trimmed so that a blank caption compares equal to the empty string.
     */
    private static String caption(NewsTextDetailsFragment article) {
        return ((TextView) article.getView().findViewById(R.id.rw_details_image_description)).getText().toString().trim();
    }
}
