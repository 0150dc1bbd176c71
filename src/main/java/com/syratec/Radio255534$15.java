package com.syratec;

final class Radio255534$15 implements ItemResolver.ItemCallback {
    final Radio255534 owner;
    final AudioItem item;

    Radio255534$15(final Radio255534 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(final TrackResult result) {
        Radio255534.access$3100(this.owner, this.item, result);
    }
    
    @Override
    public final void onStatus(final String redirectUrl, final int resultCode) {
        // Codes -3 and -1 both record the URL. Any other code leaves lastBadUrl unchanged.
        switch (resultCode) {
            case -3:
            case -1: {
                this.owner.lastBadUrl = redirectUrl;
            }
            default: {
            }
        }
    }
}
