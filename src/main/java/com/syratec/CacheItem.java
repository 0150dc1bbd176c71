/*
 * A mutable record whose public fields default to state NONE, not pinned, an empty file name and
 * zero progress; empty() just returns such a fresh instance.
 */
package com.syratec;

/** One address in the audio cache: its state, whether its file is in the cache, the file's name there, the play progress. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
