package com.syratec;

final class Radio255534$17 implements Runnable {
    final Radio255534 owner;
    final AudioItem item;

    Radio255534$17(final Radio255534 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 for this item with only title and description. All other track fields are
     * blanked rather than kept from an earlier track.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio255534.access$5200(this.owner);
        Radio255534.access$5400(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Radio255534.access$5000(this.owner);
        // Set only after every track field has been assigned.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
