/*
 * Handles one request at a time on an IntentService worker thread. Each request names an
 * app-private file. load reads the whole file, parses its JSON object of items by key and builds a
 * new AudioCacheMap with no delete listener, which onHandleIntent publishes through
 * AudioCacheService.putCache. The outcome is sent as a local broadcast whose action ends in the
 * result, so receivers register for the results they care about.
 */
package com.syratec;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME that AudioCacheSaver wrote, publishes its map in AudioCacheService under
 * that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
        String result = "LOADED";
        try {
            // putCache runs only if load returned, so a failed read publishes nothing and the
            // result moves away from the LOADED default.
            AudioCacheService.putCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file gets its own result, separate from read and parse errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        // MERGE_AND_DELETE is only passed back, false when absent; this service does nothing else
        // with it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syratec.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.syratec.extra.FILENAME", filename)
                .putExtra("com.syratec.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.syratec.extra.MERGE_AND_DELETE", false)));
    }

    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 8 KB chunks until read returns -1; try-with-resources closes the stream even
        // when a read throws.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        // UTF-8 matches the encoding AudioCacheSaver writes with.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every entry must carry all four fields; a missing one throws JSONException, which
            // onHandleIntent reports as ERROR.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.pinned = entry.getBoolean("pinned");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            // Writing to items directly bypasses setStatus, so no status listener hears about
            // loaded entries.
            map.items.put(key, item);
        }
        return map;
    }
}
