// Stand-in for a DRM video engine's player (com.divx.android.playerpack.reference.player.MediaPlayer),
// a device that decodes nothing. prepareAsync() fetches the movie data from the playback server
// (GET <endpoint>?ticket=..&token=.., see the stand-in server's /dcf): duration, audio and subtitle
// languages and subtitle cues. Playing then runs a clock on the main looper. Every event reaches
// the observers as an android.os.Message (notifyObservers(msg)) on the main thread:
// 2001 paused, 2002 playing, 2003 stopped, 2004 end of stream, 2005 audio track changed (arg1),
// 2006 subtitle track changed (arg1, -1 off), 2007 position (arg1 ms, every 250 ms while playing),
// 2008 server error (arg1 code, obj message), 2009 player error (arg1, see CommonErrors),
// 2013 prepared, 2017 next subtitle cue of the selected track (obj text, arg1 start ms, arg2
// duration ms; each cue is sent once the previous one has started).
package com.divx.android.playerpack.reference.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;

import com.divx.android.playerpack.reference.player.common.CommonErrors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

public class MediaPlayer extends Observable implements IMediaPlayer {

    private static final int TICK_MS = 250;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String endpoint;
    private String ticket;
    private String token;

    private boolean prepared;
    private boolean playing;
    private boolean released;

    private int durationMs;
    private List<String> audioTracks = new ArrayList<>();
    private List<String> subtitleTracks = new ArrayList<>();
    private Map<String, List<Cue>> cues = new HashMap<>();

    private int positionMs;
    private long lastTick;
    private int audioTrack;
    private int subtitleTrack;

    /** Index of the next cue to send and the start of the last cue sent (-1: none since a reset). */
    private int nextCue;
    private int lastSentStart = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            advanceClock();
            if (positionMs >= durationMs) {
                playing = false;
                send(2007, positionMs, 0, null);
                send(2004, 0, 0, null);
                send(2003, 0, 0, null);
                return;
            }
            send(2007, positionMs, 0, null);
            sendNextCue();
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * Starts at positionMs with the given audio and subtitle tracks; a track the movie lacks
     * becomes the first audio track and no subtitles.
     */
    public MediaPlayer(int positionMs, int audioTrack, int subtitleTrack) {
        this.positionMs = Math.max(0, positionMs);
        this.audioTrack = audioTrack;
        this.subtitleTrack = subtitleTrack;
    }

    @Override
    public String getVersion() {
        return "1.0 (stand-in, no decoding)";
    }

    /** Nothing is drawn. */
    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setEndpointConfig(String serverUrl, String licenseUrl) {
        endpoint = serverUrl;
    }

    @Override
    public void setDataSource(String ticket, String mimeType, String token, String language, String country) {
        this.ticket = ticket;
        this.token = token;
    }

    @Override
    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchMovieData();
            }
        }, "MediaPlayer-prepare").start();
    }

    @Override
    public void start() {
        if (!prepared || playing || released) {
            return;
        }
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        send(2002, 0, 0, null);
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void pause() {
        if (!playing) {
            return;
        }
        advanceClock();
        playing = false;
        handler.removeCallbacks(tick);
        send(2001, 0, 0, null);
    }

    /** Stops everything; a released player sends no more messages. */
    @Override
    public void release() {
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
        deleteObservers();
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public int getCurrentPosition() {
        if (playing) {
            return (int) Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - lastTick);
        }
        return positionMs;
    }

    @Override
    public int getDuration() {
        return durationMs;
    }

    @Override
    public void seekTo(int positionMs) {
        if (playing) {
            lastTick = SystemClock.uptimeMillis();
        }
        this.positionMs = Math.max(0, Math.min(durationMs, positionMs));
        resetCues();
        send(2007, this.positionMs, 0, null);
    }

    @Override
    public int getAudioTrackCount() {
        return audioTracks.size();
    }

    @Override
    public String getAudioTrackLanguage(int track) {
        return audioTracks.get(track);
    }

    @Override
    public int getCurrentAudioTrack() {
        return audioTrack;
    }

    @Override
    public void setCurrentAudioTrack(int track) {
        audioTrack = track;
        send(2005, track, 0, null);
    }

    @Override
    public int getSubtitleTrackCount() {
        return subtitleTracks.size();
    }

    @Override
    public String getSubtitleTrackLanguage(int track) {
        return subtitleTracks.get(track);
    }

    @Override
    public int getCurrentSubtitleTrack() {
        return subtitleTrack;
    }

    @Override
    public void setCurrentSubtitleTrack(int track) {
        subtitleTrack = track;
        resetCues();
        send(2006, track, 0, null);
    }

    /** Runs on the prepare thread; the outcome is handed to the main thread. */
    private void fetchMovieData() {
        try {
            String url = endpoint + (endpoint.contains("?") ? "&" : "?")
                    + "ticket=" + URLEncoder.encode(ticket, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int status = connection.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    final JSONObject data = new JSONObject(read(connection.getInputStream()));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onMovieData(data);
                        }
                    });
                } else {
                    InputStream errorStream = connection.getErrorStream();
                    String body = errorStream == null ? "" : read(errorStream);
                    int code = status;
                    String message = "HTTP " + status;
                    try {
                        JSONObject error = new JSONObject(body);
                        code = error.optInt("error", status);
                        message = error.optString("message", message);
                    } catch (JSONException e) {
                        // not a JSON error body: the HTTP status is the code
                    }
                    send(2008, code, 0, message);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            send(2009, CommonErrors.DPC_SERVER_UNREACHABLE, 0, null);
        } catch (JSONException e) {
            send(2009, CommonErrors.DPC_BAD_MOVIE_DATA, 0, null);
        }
    }

    private void onMovieData(JSONObject data) {
        if (released) {
            return;
        }
        try {
            durationMs = data.getInt("durationMs");
            audioTracks = strings(data.optJSONArray("audioTracks"));
            subtitleTracks = strings(data.optJSONArray("subtitleTracks"));
            JSONObject subtitles = data.optJSONObject("subtitles");
            cues = new HashMap<>();
            for (String language : subtitleTracks) {
                cues.put(language, cues(subtitles == null ? null : subtitles.optJSONArray(language)));
            }
        } catch (JSONException e) {
            send(2009, CommonErrors.DPC_BAD_MOVIE_DATA, 0, null);
            return;
        }
        if (audioTrack < 0 || audioTrack >= audioTracks.size()) {
            audioTrack = audioTracks.isEmpty() ? -1 : 0;
        }
        if (subtitleTrack < 0 || subtitleTrack >= subtitleTracks.size()) {
            subtitleTrack = -1;
        }
        positionMs = Math.min(positionMs, durationMs);
        resetCues();
        prepared = true;
        send(2013, 0, 0, null);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static List<Cue> cues(JSONArray array) throws JSONException {
        List<Cue> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject cue = array.getJSONObject(i);
            list.add(new Cue(cue.getInt("startMs"), cue.getInt("durationMs"), cue.getString("text")));
        }
        Collections.sort(list, new Comparator<Cue>() {
            @Override
            public int compare(Cue a, Cue b) {
                return a.start < b.start ? -1 : (a.start == b.start ? 0 : 1);
            }
        });
        return list;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void advanceClock() {
        long now = SystemClock.uptimeMillis();
        positionMs = (int) Math.min(durationMs, positionMs + now - lastTick);
        lastTick = now;
    }

    private List<Cue> selectedCues() {
        if (subtitleTrack < 0 || subtitleTrack >= subtitleTracks.size()) {
            return Collections.emptyList();
        }
        return cues.get(subtitleTracks.get(subtitleTrack));
    }

    /** After a seek or a track change, cues start again with the first that has not ended. */
    private void resetCues() {
        List<Cue> list = selectedCues();
        nextCue = 0;
        while (nextCue < list.size() && list.get(nextCue).start + list.get(nextCue).duration < positionMs) {
            nextCue++;
        }
        lastSentStart = -1;
    }

    /** Sends the next cue once the previous one has started, so a renderer can hold both. */
    private void sendNextCue() {
        List<Cue> list = selectedCues();
        if (nextCue < list.size() && (lastSentStart < 0 || positionMs >= lastSentStart)) {
            Cue cue = list.get(nextCue++);
            lastSentStart = cue.start;
            send(2017, cue.start, cue.duration, cue.text);
        }
    }

    /** Hands a message to the observers on the main thread, unless the player is released by then. */
    private void send(int what, int arg1, int arg2, Object obj) {
        final Message message = Message.obtain();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    setChanged();
                    notifyObservers(message);
                }
            }
        });
    }

    private static final class Cue {
        final int start;
        final int duration;
        final String text;

        Cue(int start, int duration, String text) {
            this.start = start;
            this.duration = duration;
            this.text = text;
        }
    }
}
