/*
 * Exercises both video players end to end by driving the UI. The helpers walk from the main screen
 * through a category and an item's details to Play, then wait for the player activity and for the
 * server to log a start event. The tests then act on the player through its track lists, seek bar,
 * Back and overlay tap. They check both what is on screen and the playback events the server
 * recorded, read through TestApp.events by movie id, event number and value. Every wait goes
 * through Host.runUntil with a limit, and each assertion message carries the server log or a
 * screen description.
 */
package com.zenritec.rave.ife.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.dialogs.ControlsEvent;
import com.zenritec.rave.ife.fragments.MainFragment;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoPlaybackTest {

    @Test
    public void moviePlaysAndReportsAnAudioTrackChange() {
        DivXPlayerActivity player = playMovie("The Long Flight");
        selectTrack(player, R.id.rw_languages_list, "Deutsch");
        // The failure message names event 8 with value deu an AUDIO_CHANGE. It is polled rather
        // than checked once, so the report has time to reach the server.
        assertTrue("AUDIO_CHANGE deu reported: " + Host.server().playbackEvents(),
                Host.runUntil(() -> !TestApp.events("101-movie", 8, "deu").isEmpty(), 10000));
    }

    @Test
    public void subtitlesShowOnTimeAndOffClearsThem() {
        DivXPlayerActivity player = playMovie("The Long Flight");
        selectTrack(player, R.id.rw_subtitles_list, "English");
        TextView subtitles = (TextView) player.findViewById(R.id.rw_subtitle_view);
        assertTrue("first English cue shown: " + Host.describe(),
                Host.runUntil(() -> subtitles.getText().toString().contains("Tower, this is flight 42."), 10000));
        selectTrack(player, R.id.rw_subtitles_list, "Off");
        // Turning subtitles off must first reach the server as event 9 with value off before the
        // cue timing is checked.
        assertTrue(Host.runUntil(() -> !TestApp.events("101-movie", 9, "off").isEmpty(), 10000));
        // the next English cue runs from 4.0 to 6.5 s
        assertTrue(Host.runUntil(() -> player.getCurrentPosition() > 5000, 10000));
        // By position 5000 the player is inside the next English cue, so an empty view shows that
        // Off took effect, not that the cue had not started yet.
        assertTrue("no cue text after Off: " + subtitles.getText(), subtitles.getText().toString().isEmpty());
    }

    @Test
    public void positionSavedOnBackIsUsedOnTheNextPlay() {
        DivXPlayerActivity player = playMovie("The Long Flight");
        // Playing to at least 3000 before Back gives a saved position for the replay to resume
        // from.
        assertTrue(Host.runUntil(() -> player.getCurrentPosition() >= 3000, 10000));
        player.onBackPressed();
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 10000));
        Host.tap("rw_details_play_button");
        // The second player must be a new activity, so comparing with the old player keeps the
        // finished instance from matching.
        assertTrue(Host.runUntil(() -> Host.current() instanceof DivXPlayerActivity && Host.current() != player, 20000));
        // Two start events for 101-movie means the first play and this replay; index 1 is the
        // replay.
        assertTrue("second start: " + Host.server().playbackEvents(), Host.runUntil(() -> TestApp.events("101-movie", 1, null).size() == 2, 20000));
        int startedAt = (Integer) TestApp.events("101-movie", 1, null).get(1).get("time");
        // The replay's time is compared with 3, the saved position in the units the event reports.
        assertTrue("restarted at the saved position: " + Host.server().playbackEvents(), startedAt >= 3);
    }

    @Test
    public void episodeEndMovesOnToTheNextEpisode() {
        DivXPlayerActivity player = play(CategoryType.TV, "Cabin Crew");
        assertFalse(TestApp.events("2011-movie", 1, null).isEmpty());
        SeekBar bar = (SeekBar) player.findViewById(R.id.rw_mediacontroller_progress);
        // Setting the bar 2000 short of its maximum and calling onStopTrackingTouch directly
        // applies the seek the way a finished drag would, so the episode soon reaches its end.
        bar.setProgress(bar.getMax() - 2000);
        player.onStopTrackingTouch(bar);
        assertTrue("episode 1 completed, episode 2 started: " + Host.server().playbackEvents(),
                Host.runUntil(() -> !TestApp.events("2011-movie", 6, null).isEmpty() && !TestApp.events("2012-movie", 1, null).isEmpty(), 20000));
        // The next episode plays in the same activity instance, with no new player launched.
        assertTrue(Host.current() == player);
    }

    @Test
    public void flightInfoPausesAndItsConfirmOpensTheMap() {
        DivXPlayerActivity player = playMovie("The Long Flight");
        Host.tap("rw_ttd_overlay");
        assertTrue("PAUSED reported: " + Host.server().playbackEvents(),
                Host.runUntil(() -> !TestApp.events("101-movie", 3, null).isEmpty() && player.isInfoDialogShown(), 10000));
        // The dialog's positive button is what leads back to MainActivity; the map is recognised
        // by the fragment name in Host.describe's text.
        TestApp.press(TestApp.dialog(ControlsEvent.class), DialogInterface.BUTTON_POSITIVE);
        assertTrue("map shown: " + Host.describe(), Host.runUntil(() -> Host.current() instanceof MainActivity
                && Host.describe().contains("Fragment: MapFragment"), 20000));
    }

    @Test
    public void nativePlayerPlaysTheStreamAndFinishesWithOk() {
        tapPlay(CategoryType.VIDEO, "Harbour Days");
        assertTrue(Host.runUntil(() -> Host.current() instanceof NativePlayerActivity, 20000));
        NativePlayerActivity player = (NativePlayerActivity) Host.current();
        assertTrue(Host.runUntil(player::isPlaying, 20000));
        // The duration comes from the stream the server gives for Harbour Days.
        assertEquals(300000, player.getDuration());
        SeekBar bar = (SeekBar) player.findViewById(R.id.rw_mediacontroller_progress);
        bar.setProgress(bar.getMax() - 2000);
        // The same near-end seek as in the episode test, but here playback ends by closing the
        // player.
        player.onStopTrackingTouch(bar);
        assertTrue(Host.runUntil(() -> Host.current() instanceof MainActivity, 20000));
        // The shadow still holds the result code after the activity has gone, so RESULT_OK shows
        // the player finished normally.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
    }

    /** Main screen, Movies, the movie's details, Play: the DivX player on top with the movie started. */
    static DivXPlayerActivity playMovie(String title) {
        return play(CategoryType.VIDEO, title);
    }

    /**
     * Waits first for the DivX player to be on top, then for any start event. Passing null for the
     * id and value means the call does not name the movie, so TV episodes work too.
     */
    static DivXPlayerActivity play(CategoryType category, String title) {
        tapPlay(category, title);
        assertTrue(Host.runUntil(() -> Host.current() instanceof DivXPlayerActivity, 20000));
        assertTrue("STARTED reported: " + Host.server().playbackEvents(),
                Host.runUntil(() -> !TestApp.events(null, 1, null).isEmpty(), 20000));
        return (DivXPlayerActivity) Host.current();
    }

    /** Main screen, the category, the item's details, Play. */
    static MainActivity tapPlay(CategoryType category, String title) {
        MainActivity main = TestApp.toMainScreen();
        MainFragment mainFragment = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.rw_main_fragment);
        // The category is opened through the main fragment directly, not by a menu tap.
        mainFragment.openCategoryOfType(category);
        assertTrue(Host.runUntil(() -> TestApp.cellWithText(main, title) != null, 20000));
        TestApp.cellWithText(main, title).performClick();
        // The Play button must be both present and shown, because findViewById can find it before
        // the details are visible.
        assertTrue(Host.runUntil(() -> main.findViewById(R.id.rw_details_play_button) != null
                && main.findViewById(R.id.rw_details_play_button).isShown(), 20000));
        // Lets the details screen settle after it becomes visible, so the Play tap reaches a
        // laid-out button.
        Host.settle(1000, 5000);
        Host.tap("rw_details_play_button");
        return main;
    }

    /** Opens the track panel and taps the row with the text in the audio or subtitle list. */
    static void selectTrack(DivXPlayerActivity player, int listId, String text) {
        ListView list = (ListView) player.findViewById(listId);
        // The panel may already be open from an earlier call, so rw_selection is tapped only when
        // the list is hidden.
        if (!list.isShown()) {
            Host.tap("rw_selection");
        }
        assertTrue("track panel shows " + text + ": " + Host.describe(),
                Host.runUntil(() -> TestApp.childWithText(list, text) != null, 5000));
        View row = TestApp.childWithText(list, text);
        // performItemClick is given the row's adapter position and item id, both looked up from
        // the row view, so the list's listener gets the same arguments a real tap would give.
        list.performItemClick(row, list.getPositionForView(row), list.getItemIdAtPosition(list.getPositionForView(row)));
        // Runs pending work so the selection is handled before the caller goes on.
        Host.pump();
    }

}
