package com.ralvevo.umer0127;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for an AudioService, and pauses its playback when focus is
 * lost.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper (final AudioService service, final AudioManager audioManager) {
        this.service = service;
        this.audioManager = audioManager;

    }

    boolean requestFocus (final AudioFocusRequest request) {
        return audioManager.requestAudioFocus (request) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }

    @SuppressWarnings ("deprecation")
    boolean requestFocus (final int durationHint) {
        // This older API identifies the request by this listener, so abandonFocus() must pass the
        // same object.
        return audioManager.requestAudioFocus (this, service.getStreamType (), durationHint) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }

    boolean abandonFocus (final AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest (request) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }

    @SuppressWarnings ("deprecation")
    boolean abandonFocus () {
        return audioManager.abandonAudioFocus (this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

    }

    @Override
    public void onAudioFocusChange (final int focusChange) {
        // AUDIOFOCUS_LOSS, AUDIOFOCUS_LOSS_TRANSIENT and AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK are
        // the negative values. A lasting loss also takes the service out of the foreground.
        if (focusChange < 0) {
            // Focus gains are ignored here, so playback does not resume by itself.
            service.focusState = AudioService.FocusState.NoFocus;
            service.pause (focusChange == AudioManager.AUDIOFOCUS_LOSS);

        }

    }

}
