/*
 * Writes a published AudioCacheMap to an app-private JSON file, in the format
 * AudioCacheLoader.load reads back. As an IntentService it handles one request at a time on a
 * worker thread. It puts itself in the foreground on creation, using a download notification that
 * AudioCacheUpdater reuses. The map must be published under the same name before the request
 * arrives, or the result is ERROR.
 */
package com.syratec;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map that AudioCacheService published under FILENAME to the app's file of that name, as
 * JSON ({key: {state, pinned, fileName, progress}}), and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The service is started as a foreground service, so it must show a notification. */
    static void startForeground(IntentService service) {
        // The notification is built on channel id "audio_cache"; this method does not create that
        // channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate happens before any request is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
        // ERROR stands unless the save succeeds, so it covers both an unpublished name and a
        // failed write.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException ignored) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syratec.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.syratec.extra.FILENAME", filename));
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            // state is stored by its enum name so that valueOf can read it back in the loader.
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("pinned", item.pinned)
                    .put("fileName", item.fileName).put("progress", item.progress));
        }
        // MODE_PRIVATE truncates the file, so each save writes the whole map rather than appending
        // changes.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
