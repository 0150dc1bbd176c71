package com.syratec;

final class Radio255535$16
    implements TrackInfoCallback
{
    final Radio255535 this$0;
    final AudioItem val$a;

    Radio255535$16(Radio255535 radio, AudioItem item)
    {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackdetails)
    {
        // Dialog 3 is closed before dialog 2 is shown with the new info.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        // Null details blank artist, album and year so values from an earlier track are not shown.
        if (trackdetails != null)
        {
            this$0.trackInfoArtist = trackdetails.artist;
            this$0.trackInfoAlbum = trackdetails.album;
            this$0.trackInfoYear = trackdetails.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // The fields are set and refreshed before the dialog is prepared and shown, so it opens
        // with current values.
        this$0.refreshTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
