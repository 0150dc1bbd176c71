package com.syratec;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays a screen's playlist in the background. (Skeleton: the playback issue writes the rest.) */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager loaded this playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded this playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
