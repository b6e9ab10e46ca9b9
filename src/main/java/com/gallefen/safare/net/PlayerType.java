package com.gallefen.safare.net;

/**
 * How the player service plays a track.
 */
public enum PlayerType {
    /**
     * The only type, and the default PodcastPreferences returns when none is stored.
     */
    STREAM
}
