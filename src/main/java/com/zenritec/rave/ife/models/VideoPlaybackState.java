package com.zenritec.rave.ife.models;

import com.zenritec.rave.ife.constants.PlayerState;

/**
 * The state of one video's playback: player state, position in milliseconds, the chosen engine
 * tracks (selectedAudioTrack, selectedSubtitleTrack) and their positions in the player's lists
 * (the *Index fields): the first audio track and no subtitles (-1) at first; and why playback
 * was paused.
 */
public class VideoPlaybackState {
    public final String mediaId;
    public PlayerState currentState = PlayerState.UNDEFINED;
    public PlayerState lastState = PlayerState.UNDEFINED;
    public int position;
    public int selectedAudioTrack = 0;
    public int selectedSubtitleTrack = -1;
    public int selectedAudioTrackIndex = 0;
    public int selectedSubtitleTrackIndex = -1;
    public boolean pausedByUser;
    public boolean pausedByPa;
    public boolean pausedByDecompression;
    public boolean pausedByDialog;

    public VideoPlaybackState(String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * True once the player is prepared: PREPARED, PLAYING or PAUSED.
     */
    public boolean isPrepared() {
        return currentState == PlayerState.PREPARED || currentState == PlayerState.PLAYING
                || currentState == PlayerState.PAUSED;
    }

    public boolean isPaused() {
        return currentState == PlayerState.PAUSED;
    }
}
