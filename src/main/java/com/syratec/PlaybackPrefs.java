/*
 * Both answers are worked out on every call rather than stored: the cache follows the current
 * external storage state, and auto-download is always on.
 */
package com.syratec;

import android.os.Environment;

/** The audio cache's settings, read by the cache service and the screens. */
public final class PlaybackPrefs {
    /** The cache lives on external storage, so it can be used while that is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued items are downloaded when the screens bring their cache states up to date. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
