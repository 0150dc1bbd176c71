/*
 * A single mode, STREAM, carrying a fixed integer value; PodcastPreferences stores and reads it by
 * constant name.
 */
package com.syratec;

/** How the playback service plays its tracks; the screens pass the value as the PLAYER_TYPE extra. */
public enum PlayerType {
    STREAM(3);

    public final int value;

    PlayerType(int value) {
        this.value = value;
    }
}
