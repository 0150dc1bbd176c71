/*
 * Runs once the track-details lookup for an item ends, and fills in radio's track-info fields. The
 * title and description always come from the item, while artist, album and year come from the
 * details. When the details are null, those three fields become empty strings.
 */
package com.syratec;

/**
 * Fills radio's track-info fields from the item and the loaded details, then shows the track info
 * dialog.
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
        radio.removeDialog(Radio255538.DIALOG_GETTING_TRACK_INFO);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // Null details still show the dialog, with artist, album and year as empty strings.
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // The dialog is prepared only after every field and view has been updated, just before it
        // is shown.
        radio.prepareTrackInfoDialog();
        radio.showDialog(Radio255538.DIALOG_TRACK_INFO);
    }
}
