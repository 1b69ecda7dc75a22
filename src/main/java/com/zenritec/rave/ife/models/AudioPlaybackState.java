/*
 * Keeps the album, the current track index and the player state that the audio screens and the
 * player share. The index always refers to media.getSortedTracks(), so every lookup reads that
 * array again. Moving to another track or to new media zeroes the progress. updateProgress accepts
 * new values only for the current track's asset id, so late reports for a track that was just left
 * are dropped.
 */
package com.zenritec.rave.ife.models;

import com.zenritec.rave.ife.constants.PlayerState;

/**
 * The shared state of audio playback: the album, the index of the current track in
 * media.getSortedTracks(), the player state and the progress of the current track in seconds.
 */
public class AudioPlaybackState {
    public PlayerState currentState = PlayerState.UNDEFINED;
    public boolean isSeeking;
    public boolean repeatTrack;
    public Media media;
    /**
     * Not range-checked when written: setNewMedia accepts any index, and getCurrentTrack returns
     * null when the index is out of range.
     */
    public int currentTrack;

    private int position;
    private int duration;

    public void setNewMedia(Media media, int track) {
        this.media = media;
        this.currentTrack = track;
        position = 0;
        duration = 0;
    }

    public boolean isPlaying() {
        return currentState == PlayerState.PLAYING;
    }

    public boolean isPaused() {
        return currentState == PlayerState.PAUSED;
    }

    /**
     * True once the player is prepared: PREPARED, PLAYING or PAUSED.
     */
    public boolean isPrepared() {
        return currentState == PlayerState.PREPARED || currentState == PlayerState.PLAYING
                || currentState == PlayerState.PAUSED;
    }

    /**
     * Null without media or when the index is outside the track list.
     */
    public MediaAsset getCurrentTrack() {
        if (media == null) {
            return null;
        }
        MediaAsset[] tracks = media.getSortedTracks();
        // For example, with three tracks, index 2 gives the last track and index 3 gives null.
        return currentTrack >= 0 && currentTrack < tracks.length ? tracks[currentTrack] : null;
    }

    /**
     * Stores the progress only when assetId is the current track's.
     */
    public void updateProgress(String assetId, int positionSeconds, int durationSeconds) {
        MediaAsset track = getCurrentTrack();
        // Progress is also ignored when the current track has no asset id.
        if (track != null && track.assetId != null && track.assetId.equals(assetId)) {
            position = positionSeconds;
            duration = durationSeconds;
        }
    }

    /**
     * Position of the current track in seconds.
     */
    public int getPosition() {
        return position;
    }

    public boolean hasNextTrack() {
        // For example, with four tracks, index 2 has a next track and index 3 does not.
        return media != null && currentTrack < media.getSortedTracks().length - 1;
    }

    public boolean hasPrevTrack() {
        // Only the lower bound is checked; index 0 has no previous track.
        return media != null && currentTrack > 0;
    }

    /**
     * Moves to the next track; false, with nothing changed, at the last one.
     */
    public boolean setNextTrack() {
        if (!hasNextTrack()) {
            return false;
        }
        // Progress is zeroed together with the index change, so the new track starts at 0 seconds.
        currentTrack++;
        position = 0;
        duration = 0;
        return true;
    }

    /**
     * Moves to the previous track; false, with nothing changed, at the first one.
     */
    public boolean setPrevTrack() {
        if (!hasPrevTrack()) {
            return false;
        }
        currentTrack--;
        position = 0;
        duration = 0;
        return true;
    }

    /**
     * Also true without media, since hasNextTrack is then false.
     */
    public boolean isLastTrack() {
        return !hasNextTrack();
    }

    /**
     * Forgets the media and the progress; repeatTrack is kept.
     */
    public void reset() {
        currentState = PlayerState.UNDEFINED;
        isSeeking = false;
        media = null;
        currentTrack = 0;
        position = 0;
        duration = 0;
    }
}
