/*
 * A TrackInfoCallback for one Radio255535 and one item. onTrackInfo receives the looked-up
 * details, which may be null, fills the screen's track fields from them and from the item, and
 * opens the info dialog.
 */
package com.syratec;

final class Radio255535_TrackDetailsCallback
    implements TrackInfoCallback
{
    final Radio255535 owner;
    final AudioItem item;

    Radio255535_TrackDetailsCallback(Radio255535 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails details)
    {
        // The progress dialog is closed before the info dialog is shown with the new info.
        owner.removeDialog(Radio255535.GET_TRACK_INFO_DIALOG);
        owner.clearTrackInfo();
        // The title always comes from the item, never from the details.
        owner.trackInfoTitle = item.title;
        // Null details blank artist, album and year so values from an earlier track are not shown.
        if (details != null)
        {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is blank whether or not details arrived, as in
        // Radio255535_ShowTrackInfoRunnable.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fields are set and refreshed before the dialog is prepared and shown, so it opens
        // with current values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
