package com.syratec;

/** The screen Radio255536 with its own stations, playlist manager and track-info helpers. */
public class Radio255537 extends Radio255536 {
    public Radio255537() {
        titleRes = R.string.Radio255537_activity_title;
        trackArrays = new int[] { R.array.Radio255537_track_files, R.array.Radio255537_track_titles,
                R.array.Radio255537_track_descriptions, R.array.Radio255537_track_types };
    }

    @Override
    TrackInfoTask<String> newTrackInfoTask(AudioItem audioItem) {
        if (audioItem.type.isStream()) return new ShoutcastInfoTask(new Radio255537$15(this, audioItem));
        return new UrlInfoTask(new Radio255537$16(this, audioItem), new Radio255537$17(this, audioItem), new Radio255537$18(this));
    }

    @Override
    Playlist getManagerPlaylist() { return Radio255537_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist) { Radio255537_PlaylistManager.setCurrentPlaylist(playlist); }
}
