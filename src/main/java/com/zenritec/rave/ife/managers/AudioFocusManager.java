/*
 * Wraps the system AudioManager focus API for the music stream. requestFocus asks for lasting
 * focus with this object as the focus callback, and abandonFocus releases focus with the same
 * object. While focus is held, the system calls onAudioFocusChange, which hands each known focus
 * code to one listener method.
 */
package com.zenritec.rave.ife.managers;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up the audio focus for music playback and passes focus changes on to a
 * listener.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioFocusListener listener;

    public AudioFocusManager(Context context, AudioFocusListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * True when the focus was granted.
     */
    public boolean requestFocus() {
        // Any result other than granted, such as a failed request, gives false.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        // The same callback object used in requestFocus is passed here, which is how the system
        // matches the release to the request.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                listener.onAudioFocusGain();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                listener.onAudioFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                listener.onAudioFocusLossTransient();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                listener.onAudioFocusLossTransientCanDuck();
                // Any other code is ignored and the listener is not called.
                break;
        }
    }

    public interface AudioFocusListener {

        void onAudioFocusGain();

        void onAudioFocusLoss();

        void onAudioFocusLossTransient();

        void onAudioFocusLossTransientCanDuck();
    }
}
