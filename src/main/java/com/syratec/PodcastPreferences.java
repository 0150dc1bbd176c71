/*
 * Reads the stored name from the default shared preferences and maps it back to a constant;
 * valueOf throws IllegalArgumentException when the stored string names no PlayerType.
 */
package com.syratec;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public class PodcastPreferences {
    /** The player type stored under "player_type", STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
