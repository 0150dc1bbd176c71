package com.syratec;

/**
 * Shows the track info dialog with only the item's title and description; artist, album and year
 * stay blank.
 */
final class TrackInfoDialogRunnable implements Runnable
{

    final Radio255538 radio;
    final AudioItem item;

    TrackInfoDialogRunnable(Radio255538 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(Radio255538.DIALOG_GETTING_TRACK_INFO);
        radio.clearTrackInfo();
        // Unlike TrackInfoLoadedCallback, prepareTrackInfoDialog runs before the fields are
        // filled.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(Radio255538.DIALOG_TRACK_INFO);
    }
}
