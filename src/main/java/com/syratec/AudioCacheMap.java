/*
 * Holds the items of one cache index in a concurrent map keyed by download address. Setters create
 * an item on first write, while getters hand back an empty item for an unknown key, so reading
 * never starts tracking a key. setStatus reports every change to the status listener. merge folds
 * in another map and deletes replaced pinned files through FileDeleteTask, reporting each result
 * to the delete listener. makeFilename names files, and they resolve under the AudioCache folder
 * of external storage.
 */
package com.syratec;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The items of one cache index, by key (the address they are downloaded from). */
public class AudioCacheMap {
    /**
     * The filename argument receives the full path that was deleted, as built in merge.
     */
    public interface DeleteListener {
        void onDeleted(String key, String filename, boolean success);
    }

    /** A shared placeholder for no cache; nothing sets listeners on it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The screens read items from background tasks while the service changes them. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    /**
     * Assigned from outside this class; while it is null, status changes go unreported.
     */
    CacheController.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The key's item, which is added when the key is new. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Every setter goes through this method, so writing any field of an unknown key starts
        // tracking that key.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** The key's item, or an empty one when the key is unknown. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A read does not store anything, so isTracked stays false after reading an unknown key.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Every status set is told to the status listener. */
    public void setStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).pinned;
    }

    public void setCached(String key, boolean cached) {
        item(key).pinned = cached;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setFilename(String key, String filename) {
        item(key).fileName = filename;
    }

    public String getDirectory() {
        // Worked out again on each call, from external storage rather than the app's private
        // files.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /** The same address always gets the same name: its hash, then its last path segment ("1a2b3c_song.mp3"). */
    public String makeFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "");
    }

    /** The full path of a key's file, or of a file name that is no key; "" when there is no name. */
    public String getPath(String key) {
        CacheItem item = items.get(key);
        // A key with no item is taken as a bare file name, so getPath("a.mp3") gives the
        // AudioCache folder plus a.mp3.
        String name = item != null ? item.fileName : key;
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * Takes in the other map's items, which win over this map's for the same key. An item with no file
     * yet keeps the file of the item it replaces; a replaced file under another name is deleted.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem item = entry.getValue();
            // put replaces the old item first, so the incoming item is stored even when the steps
            // below adjust it.
            CacheItem old = items.put(key, item);
            // There is nothing to carry over or delete when there was no old item, the old item
            // had no file, or both items name the same file.
            if (old == null || old.fileName.length() == 0 || old.fileName.equals(item.fileName)) {
                continue;
            }
            if (item.fileName.length() == 0) {
                // The incoming item takes over the old file and its pinned flag, so an earlier
                // download stays tracked.
                item.fileName = old.fileName;
                item.pinned = old.pinned;
            } else if (old.pinned) {
                String path = new File(getDirectory(), old.fileName).getPath();
                new FileDeleteTask(success -> {
                    if (deleteListener != null) {
                        deleteListener.onDeleted(key, path, success);
                    }
                }).execute(path);
            }
        }
    }
}
