/*
 * A ShoutcastInfoTask.ItemCallback for one item of a Radio255534. A result is passed on to the
 * owner's showTrackInfo with that item, and a response with code -3 or -1 records its URL in the
 * owner's lastBadUrl.
 */
package com.syratec;

final class Radio255534_TrackInfoItemCallback implements ShoutcastInfoTask.ItemCallback {
    final Radio255534 owner;
    final AudioItem item;

    Radio255534_TrackInfoItemCallback(final Radio255534 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        this.owner.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onResponse(final String url, final int code) {
        // Codes -3 and -1 both record the URL. Any other code leaves lastBadUrl unchanged.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadUrl = url;
                break;
        }
    }
}
