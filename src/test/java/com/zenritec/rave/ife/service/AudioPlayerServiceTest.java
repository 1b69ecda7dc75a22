package com.zenritec.rave.ife.service;

import android.view.View;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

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
                Host.runUntil(() -> TestApp.showsText(mini, "Take-off") && TestApp.showsText(mini, "The Pilots feat. Ana - Night Sky"), 5000));
        assertTrue(Host.server().playbackEvents().toString(), Host.runUntil(() -> !TestApp.events("501-1", 1, null).isEmpty(), 5000));

        // now playing: the album's tracks; choosing one plays it and closes the list
        Host.tap("rw_aplayer_ellipsis_button");
        assertTrue(Host.runUntil(() -> Host.describe().contains("Fragment: NowPlayingFragment"), 5000));
        ListView tracks = (ListView) main.findViewById(R.id.rw_now_playing_list);
        assertTrue(Host.runUntil(() -> tracks.getChildCount() == 3, 5000));
        tracks.performItemClick(tracks.getChildAt(2), 2, 2);
        assertTrue("third track playing: " + Host.describe(), Host.runUntil(() -> !TestApp.events("501-3", 1, null).isEmpty()
                && TestApp.showsText(mini, "Landing") && !Host.describe().contains("Fragment: NowPlayingFragment"), 10000));
    }

    @Test
    public void publicAnnouncementPausesAndResumesTheTrack() {
        playFirstTrackOfNightSky();
        AudioPlaybackState state = AppCore.getInstance().getAudioPlaybackState();
        Host.server().setPaInterrupt(true);
        assertTrue("paused by the announcement: " + Host.server().playbackEvents(),
                Host.runUntil(() -> state.isPaused() && !TestApp.events("501-1", 3, null).isEmpty(), 10000));
        Host.server().setPaInterrupt(false);
        assertTrue("playing again after it: " + Host.server().playbackEvents(),
                Host.runUntil(() -> state.isPlaying() && !TestApp.events("501-1", 4, null).isEmpty(), 10000));
    }

    @Test
    public void aTrackWhoseSourceCannotBeReadIsSkipped() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(Host.server().baseUrl() + "/api/content/audio/501-1.wav"),
                new IOException("unreadable"));
        playFirstTrackOfNightSky();
        assertTrue("the second track plays: " + Host.server().playbackEvents(), Host.runUntil(() ->
                AppCore.getInstance().getAudioPlaybackState().currentTrack == 1 && !TestApp.events("501-2", 1, null).isEmpty(), 10000));
    }

    @Test
    public void aTrackChangeBeforeTheDelayedPlayStartsTheTrack() {
        MainActivity main = openNightSky();
        Host.tap("rw_track_item_play_button");
        AudioPlayerService.trackChanged(main.getApplicationContext());
        assertTrue("track playing: " + Host.server().playbackEvents(), Host.runUntil(() ->
                AppCore.getInstance().getAudioPlaybackState().isPlaying() && !TestApp.events("501-1", 1, null).isEmpty(), 10000));
    }

    /**
     * Main screen, Music, the album Night Sky, the first track's play button: the service plays it
     * and the mini player is shown.
     */
    public static MainActivity playFirstTrackOfNightSky() {
        MainActivity main = openNightSky();
        Host.tap("rw_track_item_play_button");
        assertTrue("track playing: " + Host.describe(), Host.runUntil(() -> HostServices.running(AudioPlayerService.class) != null
                && AppCore.getInstance().getAudioPlaybackState().isPlaying(), 20000));
        return main;
    }

    /** Main screen, Music, the album Night Sky with its tracks listed. */
    private static MainActivity openNightSky() {
        MainActivity main = TestApp.toMainScreen();
        MainFragment mainFragment = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.rw_main_fragment);
        mainFragment.openCategoryOfType(CategoryType.AUDIO);
        assertTrue(Host.runUntil(() -> TestApp.cellWithText(main, "Night Sky") != null, 20000));
        TestApp.cellWithText(main, "Night Sky").performClick();
        assertTrue("album tracks listed: " + Host.describe(), Host.runUntil(() -> main.findViewById(R.id.rw_track_item_play_button) != null
                && main.findViewById(R.id.rw_track_item_play_button).isShown(), 20000));
        Host.settle(1000, 5000);
        return main;
    }

}
