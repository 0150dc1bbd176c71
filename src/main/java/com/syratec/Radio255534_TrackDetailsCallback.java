/*
 * A TrackInfoCallback bound to one owner and one item. onTrackInfo takes the looked-up details, or
 * null, and turns them into the owner's track fields before opening DLG_TRACK_INFO. Title and
 * description always come from the item; artist, album and year come from the details.
 */
package com.syratec;

final class Radio255534_TrackDetailsCallback implements TrackInfoCallback {
    final Radio255534 owner;
    final AudioItem item;

    Radio255534_TrackDetailsCallback(final Radio255534 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills the owner's track fields from this item and the details, then shows the track info
     * dialog after removing the progress dialog.
     */
    @Override
    public final void onTrackInfo(final TrackDetails trackDetails) {
        this.owner.removeDialog(Radio255534.DLG_GETTING_INFO);
        this.owner.clearTrackInfo();
        // The title is the item's even when details arrive.
        this.owner.trackTitle = this.item.title;
        // Without details, artist, album and year are cleared so values from an earlier track are
        // not shown.
        if (trackDetails != null) {
            this.owner.trackArtist = trackDetails.artist;
            this.owner.trackAlbum = trackDetails.album;
            this.owner.trackYear = trackDetails.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        // Always cleared here, whatever the details contain.
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.refreshTrackInfo();
        // Set only after every track field has been assigned.
        this.owner.showingTrackInfo = true;
        // This runs after showingTrackInfo is set and the fields are filled.
        // Radio255534_ShowTrackInfoRunnable uses the reverse order and prepares before filling.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Radio255534.DLG_TRACK_INFO);
    }
}
