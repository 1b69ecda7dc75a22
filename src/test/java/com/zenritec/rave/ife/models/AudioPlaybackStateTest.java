/*
 * Checks AudioPlaybackState on a hand-built album. Tracks are ordered by track number with
 * non-track assets skipped, and stepping stops at both ends. Progress counts only for the current
 * track's id and resets on a step. An index outside the album, or no media at all, yields no
 * current track.
 */
package com.zenritec.rave.ife.models;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AudioPlaybackStateTest {

    private static MediaAsset asset(String id, String type, int track) {
        MediaAsset asset = new MediaAsset();
        asset.assetId = id;
        asset.type = type;
        asset.track = track;
        return asset;
    }

    private static AudioPlaybackState albumAt(int track) {
        Media album = new Media();
        // Assets are out of order and include an image, so the index must follow track numbers 1,
        // 2, 3 and skip the image.
        album.assets = new MediaAsset[] {asset("t3", "TRACK", 3), asset("img", "IMAGE", 0), asset("t1", "TRACK", 1), asset("t2", "TRACK", 2)};
        AudioPlaybackState state = new AudioPlaybackState();
        state.setNewMedia(album, track);
        return state;
    }

    @Test
    public void tracksStepInTrackNumberOrderAndStopAtTheEnds() {
        // Index 0 is the lowest track number, t1, not the first asset in the array.
        AudioPlaybackState state = albumAt(0);
        assertEquals("t1", state.getCurrentTrack().assetId);
        assertFalse(state.setPrevTrack());
        assertTrue(state.setNextTrack());
        assertTrue(state.setNextTrack());
        assertEquals("t3", state.getCurrentTrack().assetId);
        assertTrue(state.isLastTrack());
        assertFalse(state.setNextTrack());
        assertEquals("t3", state.getCurrentTrack().assetId);
        assertTrue(state.setPrevTrack());
        assertEquals("t2", state.getCurrentTrack().assetId);
    }

    @Test
    public void progressCountsOnlyForTheCurrentTrackAndRestartsOnAStep() {
        // At index 1 the current track is t2. Progress sent for t1 is ignored, progress for t2
        // sets the position to 40, and stepping to t3 resets it to 0.
        AudioPlaybackState state = albumAt(1);
        state.updateProgress("t1", 40, 200);
        assertEquals(0, state.getPosition());
        state.updateProgress("t2", 40, 200);
        assertEquals(40, state.getPosition());
        state.setNextTrack();
        assertEquals(0, state.getPosition());
    }

    @Test
    public void anIndexOutsideTheAlbumHasNoTrack() {
        // Index 5 lies past the three tracks, and a fresh state has no media; both give null.
        assertNull(albumAt(5).getCurrentTrack());
        assertNull(new AudioPlaybackState().getCurrentTrack());
    }
}
