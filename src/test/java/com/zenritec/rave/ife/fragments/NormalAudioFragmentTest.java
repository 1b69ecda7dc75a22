/*
 * Starts the first track of an album, opens the full player from the mini player's title, and
 * steps through the album with next and previous. It checks both the buttons' enabled state and
 * the AudioPlaybackState shared through AppCore. The album has three tracks, so currentTrack runs
 * from 0 to 2 and both ends disable a button.
 */
package com.zenritec.rave.ife.fragments;

import android.view.View;

import com.zenritec.rave.ife.TestApp;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.AppCore;
import com.zenritec.rave.ife.models.AudioPlaybackState;
import com.zenritec.rave.ife.service.AudioPlayerServiceTest;
import com.zenritec.s7.ife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NormalAudioFragmentTest {

    @Test
    public void previousAndNextStepThroughTheAlbumAndStopAtItsEnds() {
        MainActivity main = AudioPlayerServiceTest.playFirstTrackOfNightSky();
        Host.tap("rw_aplayer_title");
        assertTrue("full player shown: " + Host.describe(), Host.runUntil(() -> Host.describe().contains("Fragment: NormalAudioFragment"), 5000));
        // Lets pending player work finish before the button states are read.
        Host.settle(1000, 5000);
        View player = main.findViewById(R.id.rw_audio_normal_fragment_holder);
        AudioPlaybackState state = AppCore.getInstance().getAudioPlaybackState();
        assertFalse("no previous track on the first", player.findViewById(R.id.rw_aplayer_previous).isEnabled());

        Host.tap("rw_aplayer_next");
        // A playback event for the next asset together with its title on screen shows that the
        // step reached both the server and the UI.
        assertTrue(Host.runUntil(() -> !TestApp.events("501-2", 1, null).isEmpty()
                && TestApp.showsText(player, "Cruising"), 10000));
        Host.tap("rw_aplayer_next");
        assertTrue(Host.runUntil(() -> !TestApp.events("501-3", 1, null).isEmpty() && state.isPlaying(), 10000));
        assertFalse("no next track on the last", player.findViewById(R.id.rw_aplayer_next).isEnabled());
        // Tapping the disabled next button leaves currentTrack at 2, the last index.
        Host.tap("rw_aplayer_next");
        assertEquals(2, state.currentTrack);

        Host.tap("rw_aplayer_previous");
        // Previous from the last track returns to index 1, and next becomes enabled again.
        assertTrue(Host.runUntil(() -> state.currentTrack == 1 && state.isPlaying()
                && TestApp.showsText(player, "Cruising"), 10000));
        assertTrue(player.findViewById(R.id.rw_aplayer_next).isEnabled());
    }
}
