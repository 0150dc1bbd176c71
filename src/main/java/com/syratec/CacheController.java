/*
 * Declares only a nested callback type, which receives an item's key and its new CacheState.
 */
package com.syratec;

/** What the audio cache service is to its clients; its listener hears each status change of a cached item. */
public interface CacheController {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
