/*
 * Reads the stored player type from the app's private preferences, falling back to STREAM when
 * none is saved. The stored text must be a PlayerType constant name, since valueOf throws
 * IllegalArgumentException otherwise.
 */
package com.gallefen.safare.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's audio preferences.
 */
public final class PodcastPreferences {
    private static final String PREFERENCES = "com.gallefen.safare.net.PodcastPreferences";
    private static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
