/*
 * Numbers the player states from 0 to 11 in declaration order, so getValue() equals ordinal() for
 * every constant; PAUSED reports 3.
 */
package com.zenritec.rave.ife.constants;

/**
 * Player states. getValue() is the number reported to the server in playback events.
 */
public enum PlayerState {
    UNDEFINED(0),
    STARTED(1),
    PLAYING(2),
    PAUSED(3),
    RESUMED(4),
    STOPPED(5),
    COMPLETE(6),
    BUFFERING(7),
    AUDIO_CHANGE(8),
    SUBTITLE_CHANGE(9),
    PREPARING(10),
    PREPARED(11);

    private final int value;

    PlayerState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
