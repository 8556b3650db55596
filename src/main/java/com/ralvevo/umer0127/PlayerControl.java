package com.ralvevo.umer0127;

import android.media.MediaPlayer;

/**
 * The media player an AudioService plays through, telling which controls it offers.
 */
public class PlayerControl extends MediaPlayer {
    /**
     * SEEK_TO is the only capability, so hasCapability answers true for every non-null value.
     */
    enum Capability { SEEK_TO }

    boolean hasCapability (final Capability capability) {
        // A MediaPlayer can seek in every clip it plays.
        return capability == Capability.SEEK_TO;

    }

}
