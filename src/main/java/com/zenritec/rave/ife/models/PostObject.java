package com.zenritec.rave.ife.models;

/**
 * A playback event reported to the server. state is a PlayerState value, time the position in
 * seconds, language the track language for audio and subtitle changes.
 */
public class PostObject {
    public String asset_id;
    public int state;
    public int time;
    public String language;
}
