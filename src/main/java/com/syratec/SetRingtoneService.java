/*
 * Handles one request per intent on the IntentService worker thread. It opens the track's audio,
 * inserts a new row in the shared audio collection flagged for the chosen sound type, copies the
 * bytes into that row, and makes the row the device default for that type. Exactly one local
 * broadcast ends every handled request: RINGTONE_SET on success, ERROR after a caught failure.
 */
package com.syratec;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Copies a track's audio into the shared audio collection and sets it as the ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.syratec.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.syratec.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.syratec.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "com.syratec.SetRingtoneService.RINGTONE_SET";
        // An unknown type still goes to the ringtones folder, but all three flags below are false
        // for it.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Assets are opened under the folder extra when it is non-empty, so folder "tones" and url
        // "bell.mp3" open "tones/bell.mp3". Any other item is streamed from its URL.
        try (InputStream in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)
                : new URL(item.url).openStream()) {
            ContentValues values = new ContentValues();
            // The name is the URL's last path segment, so "tones/bell.mp3" is stored as
            // "bell.mp3".
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The row is created before any bytes exist. Its URI is both where the copy writes and
            // what becomes the default.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end of the stream, which ends the copy.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | SecurityException e) {
            // Only IOException and SecurityException become ERROR. Any other exception leaves the
            // method before the broadcast.
            action = "com.syratec.SetRingtoneService.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
