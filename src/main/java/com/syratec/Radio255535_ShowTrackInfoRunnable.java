/*
 * A Runnable for one Radio255535 and one item. It replaces the screen's track info with the item's
 * own title and description, blanks the other fields and opens the info dialog.
 */
package com.syratec;

final class Radio255535_ShowTrackInfoRunnable
    implements Runnable
{
    final Radio255535 owner;
    final AudioItem item;

    Radio255535_ShowTrackInfoRunnable(Radio255535 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the info dialog with only the item's own title and description. The looked-up
        // fields are blank.
        owner.removeDialog(Radio255535.GET_TRACK_INFO_DIALOG);
        owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, and refreshTrackInfo runs
        // afterwards.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        // The info dialog is opened by the literal id 2, while the progress dialog above is named
        // by GET_TRACK_INFO_DIALOG.
        owner.showDialog(2);
    }
}
