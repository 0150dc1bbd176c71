/*
 * Immutable figures from a status page plus the song title. ShoutcastInfoTask fills it from the
 * page's fields, and every failure returns the one shared EMPTY instance.
 */
package com.syratec;

/** What a station's server status page says. */
class TrackResult {
    /**
     * A parsed page of all zeros is a distinct object, so only == with empty() tells "no info"
     * apart from real zeros.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the station is on the air. */
    final int online;
    final int currentListeners;
    final int totalListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String songTitle;

    TrackResult(int online, int currentListeners, int totalListeners, int peakListeners, int maxListeners,
            int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared marker for no info; compared by identity. */
    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
