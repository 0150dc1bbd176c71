/*
 * A second station screen that reuses all of Radio255536's behaviour with its own title, resource
 * arrays, manager playlist storage and track info handlers. The nested handler classes repeat
 * Radio255536's but hold a Radio255537 owner, and newTrackInfoTask is overridden so that its class
 * names resolve to them. Manager action names, intents and the playlist file already follow the
 * runtime class name in Radio255536, so only the manager playlist accessors need overriding.
 */
package com.syratec;

import android.widget.Toast;

/** The screen Radio255536 with its own stations, playlist manager and track-info helpers. */
public class Radio255537 extends Radio255536 {
    public Radio255537() {
        // These replace the values set by Radio255536's field initializers, which ran in the
        // superclass constructor before this body. onCreate reads them later.
        titleRes = R.string.Radio255537_activity_title;
        trackArrays = new int[] { R.array.Radio255537_track_files, R.array.Radio255537_track_titles,
                R.array.Radio255537_track_descriptions, R.array.Radio255537_track_types };
    }

    @Override
    TrackInfoTask<String> newTrackInfoTask(AudioItem audioItem) {
        // The body matches the superclass's, but here StationInfoCallback and the other names
        // refer to this class's nested classes, whose owner is a Radio255537.
        if (audioItem.type.isStream()) return new ShoutcastInfoTask(new StationInfoCallback(this, audioItem));
        return new UrlInfoTask(new FileDetailsCallback(this, audioItem), new NoFileDetailsRunnable(this, audioItem), new LookupFailedRunnable(this));
    }

    /**
     * Both accessors use Radio255537_PlaylistManager, the manager that managerIntent targets for
     * this class, so expandPlaylist and the broadcast receiver see one playlist.
     */
    @Override
    Playlist getManagerPlaylist() { return Radio255537_PlaylistManager.getCurrentPlaylist(); }

    @Override
    void setManagerPlaylist(Playlist playlist) { Radio255537_PlaylistManager.setCurrentPlaylist(playlist); }

    /**
     * Records -3 and -1 responses in this screen's lastBadUrl, which onContextItemSelected checks
     * before starting a stream lookup.
     */
    static final class StationInfoCallback implements ShoutcastInfoTask.ItemCallback
    {
        final Radio255537 owner;
        final AudioItem item;

        StationInfoCallback(Radio255537 radio, AudioItem audioItem)
        {
            owner = radio;
            item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result)
        {
            // showTrackInfo closes dialog 3 before showing dialog 2.
            owner.showTrackInfo(item, result);
        }

        /**
         * Only codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
         */
        @Override
        public final void onResponse(String url, int code)
        {
            if ((code == -3) || (code == -1))
                owner.lastBadUrl = url;
        }
    }

    static final class FileDetailsCallback implements TrackInfoCallback
    {
        final Radio255537 owner;
        final AudioItem item;

        FileDetailsCallback(Radio255537 radio, AudioItem audioItem)
        {
            owner = radio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackDetails details)
        {
            // Closes the progress dialog opened before the lookup.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            // With no details, the artist, album and year are set to empty strings so that
            // refreshTrackInfo never gets null text.
            if (details != null)
            {
                owner.trackInfoArtist = details.artist;
                owner.trackInfoAlbum = details.album;
                owner.trackInfoYear = details.year;
            }
            else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfo();
            // This is set before prepareTrackInfoDialog so the refresh reflects the track info being shown.
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class NoFileDetailsRunnable implements Runnable
    {
        final Radio255537 owner;
        final AudioItem item;

        NoFileDetailsRunnable(Radio255537 radio, AudioItem audioItem)
        {
            owner = radio;
            item = audioItem;
        }

        /**
         * This runs when no details are available. The title and description come from the item, and
         * the other fields are empty.
         */
        @Override
        public final void run()
        {
            // Unlike FileDetailsCallback there is nothing to choose here: artist, album, year and
            // Shoutcast are always blank.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfo();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }
    }

    static final class LookupFailedRunnable implements Runnable
    {
        final Radio255537 owner;

        LookupFailedRunnable(Radio255537 radio)
        {
            owner = radio;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            // Dialog 3 is removed first, so it does not stay open behind the message.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
