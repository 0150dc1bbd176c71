/*
 * Holds the tag strings TrackInfoTask collects. It is built only when at least one tag is
 * non-empty.
 */
package com.syratec;

/** A file's tags; a missing tag is "". */
class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
