// Stand-in for a DRM video engine's player interface
// (com.divx.android.playerpack.reference.player.IMediaPlayer). Implemented by the stand-in
// MediaPlayer, which decodes nothing. Times are in ms; track numbers start at 0, -1 is "none".
package com.divx.android.playerpack.reference.player;

import android.view.Surface;

public interface IMediaPlayer {

    String getVersion();

    void setSurface(Surface surface);

    /** The playback server's endpoints; the stand-in uses the first. */
    void setEndpointConfig(String serverUrl, String licenseUrl);

    void setDataSource(String ticket, String mimeType, String token, String language, String country);

    /** Fetches the movie data; Message 2013 (prepared) or an error message follows. */
    void prepareAsync();

    void start();

    void pause();

    void release();

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void seekTo(int positionMs);

    int getAudioTrackCount();

    String getAudioTrackLanguage(int track);

    int getCurrentAudioTrack();

    void setCurrentAudioTrack(int track);

    int getSubtitleTrackCount();

    String getSubtitleTrackLanguage(int track);

    int getCurrentSubtitleTrack();

    /** -1 turns subtitles off. */
    void setCurrentSubtitleTrack(int track);
}
