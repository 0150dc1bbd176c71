/*
 * Records one finished download in a cache file without going through the service's main thread.
 * It edits the published map when there is one, so live state sees the change. Otherwise it reads
 * the file's map, or starts a new one, and writes the result with AudioCacheSaver.save.
 */
package com.syratec;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * published under that name, else the file, else a new map), saves it and broadcasts SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reuses the saver's notification so this service can run in the foreground as well.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syratec.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.syratec.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file means a first save, not an error; other read or parse
                    // failures become ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // The state is set on the item, not by setStatus, whose listener belongs to the service's main thread.
            map.setFilename(key, new File(intent.getStringExtra("com.syratec.extra.PATH")).getName());
            map.setCached(key, true);
            map.getItem(key).state = CacheItem.CacheState.DOWNLOADED;
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syratec.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
