/*
 * A Runnable holding one Radio255534 and one item. When run, it closes the owner's
 * DLG_GETTING_INFO dialog, puts the item's title and description into the owner's track fields
 * with every other field empty, and opens DLG_TRACK_INFO.
 */
package com.syratec;

final class Radio255534_ShowTrackInfoRunnable implements Runnable {
    final Radio255534 owner;
    final AudioItem item;

    Radio255534_ShowTrackInfoRunnable(final Radio255534 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the track info dialog for this item with only title and description. All other track
     * fields are blanked rather than kept from an earlier track.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Radio255534.DLG_GETTING_INFO);
        this.owner.clearTrackInfo();
        // Called before the fields below are assigned, whereas Radio255534_TrackDetailsCallback
        // calls it after them.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        this.owner.refreshTrackInfo();
        // Set only after every track field has been assigned.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Radio255534.DLG_TRACK_INFO);
    }
}
