package com.syratec;

/**
 * Fills radio's track-info fields from the item and the loaded details, then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{

    final Radio255538 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio255538 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null details leave artist, album and year blank instead of null.
        if (trackDetails != null)
        {
            radio.trackInfoArtist = trackDetails.artist;
            radio.trackInfoAlbum = trackDetails.album;
            radio.trackInfoYear = trackDetails.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Views are updated before showingTrackInfo is set and the dialog is shown.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
