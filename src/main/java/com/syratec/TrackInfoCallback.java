/*
 * TrackInfoTask calls this only when some tag is non-empty.
 */
package com.syratec;

/** Gets a file's tags when its lookup is done, on the UI thread. */
interface TrackInfoCallback {
    void onTrackInfo(TrackDetails details);
}
