package com.zenritec.rave.ife.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.constants.CategoryType;
import com.zenritec.rave.ife.fragments.MainFragment;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import standin.host.Host;
import standin.host.HostServices;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AudioPlayerServiceTest {

    @Test
    public void albumTrackPlaysInTheServiceAndTheMiniPlayerShowsIt() {
        MainActivity main = playFirstTrackOfNightSky();
        View mini = main.findViewById(R.id.rw_audio_mini_fragment_holder);
        assertTrue("mini player shows the track: " + Host.describe(),
                Host.runUntil(() -> showsText(mini, "Take-off") && showsText(mini, "The Pilots feat. Ana - Night Sky"), 5000));
        assertTrue(Host.server().playbackEvents().toString(), Host.runUntil(() -> event("501-1", 1) != null, 5000));

        // now playing: the album's tracks; choosing one plays it and closes the list
        Host.tap("rw_aplayer_ellipsis_button");
        assertTrue(Host.runUntil(() -> Host.describe().contains("Fragment: NowPlayingFragment"), 5000));
        ListView tracks = (ListView) main.findViewById(R.id.rw_now_playing_list);
        assertTrue(Host.runUntil(() -> tracks.getChildCount() == 3, 5000));
        tracks.performItemClick(tracks.getChildAt(2), 2, 2);
        assertTrue("third track playing: " + Host.describe(), Host.runUntil(() -> event("501-3", 1) != null
                && showsText(mini, "Landing") && !Host.describe().contains("Fragment: NowPlayingFragment"), 10000));
    }

    @Test
    public void publicAnnouncementPausesAndResumesTheTrack() {
        playFirstTrackOfNightSky();
        AudioPlaybackState state = AppCore.getInstance().getAudioPlaybackState();
        Host.server().setPaInterrupt(true);
        assertTrue("paused by the announcement: " + Host.server().playbackEvents(),
                Host.runUntil(() -> state.isPaused() && event("501-1", 3) != null, 10000));
        Host.server().setPaInterrupt(false);
        assertTrue("playing again after it: " + Host.server().playbackEvents(),
                Host.runUntil(() -> state.isPlaying() && event("501-1", 4) != null, 10000));
    }

    /**
     * Main screen, Music, the album Night Sky, the first track's play button: the service plays it
     * and the mini player is shown.
     */
    public static MainActivity playFirstTrackOfNightSky() {
        MainActivity main = TestApp.toMainScreen();
        MainFragment mainFragment = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.rw_main_fragment);
        mainFragment.openCategoryOfType(CategoryType.AUDIO);
        assertTrue(Host.runUntil(() -> cellWithText(main, "Night Sky") != null, 20000));
        cellWithText(main, "Night Sky").performClick();
        assertTrue("album tracks listed: " + Host.describe(), Host.runUntil(() -> main.findViewById(R.id.rw_track_item_play_button) != null
                && main.findViewById(R.id.rw_track_item_play_button).isShown(), 20000));
        Host.settle(1000, 5000);
        Host.tap("rw_track_item_play_button");
        assertTrue("track playing: " + Host.describe(), Host.runUntil(() -> HostServices.running(AudioPlayerService.class) != null
                && AppCore.getInstance().getAudioPlaybackState().isPlaying(), 20000));
        return main;
    }

    /** The first playback event the server recorded for the asset with that state. */
    public static Map<String, Object> event(String assetId, int state) {
        for (Map<String, Object> event : Host.server().playbackEvents()) {
            if (assetId.equals(event.get("asset_id")) && Integer.valueOf(state).equals(event.get("state"))) {
                return event;
            }
        }
        return null;
    }

    private static View cellWithText(MainActivity main, String text) {
        ViewGroup list = (ViewGroup) main.findViewById(R.id.rw_collection_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
