/*
 * Runs SetRingtoneService's intent handling directly, records which local broadcasts it sends, and
 * then checks the device's default sound for the given type. setAsSound registers the recorder and
 * builds the intent with the track and the sound type. It then calls onHandleIntent on this thread
 * and idles the main looper so the broadcasts are delivered.
 */
package com.syratec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as a sound: its audio is copied and the sound set, or ERROR is broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they are received. JUnit makes a new instance for each test, so every
     * test starts with an empty list.
     */
    private final List<String> actions = new ArrayList<>();

    private void setAsSound(String url, int type) {
        IntentFilter filter = new IntentFilter("com.syratec.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.syratec.SetRingtoneService.ERROR");
        // Registered before the service runs, so no broadcast it sends can be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.syratec.SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Chime", "", AudioItem.TrackType.FILE))
                .putExtra("com.syratec.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly keeps the work synchronous, unlike startService.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through a main-thread handler, so actions stays empty
        // until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copiesTheAudioAndSetsItAsTheAlarmSound() throws Exception {
        File source = File.createTempFile("chime", ".mp3");
        Files.write(source.toPath(), new byte[] { 1, 2, 3 });
        // A file URI pointing at real bytes, so the service has something to copy.
        setAsSound(Uri.fromFile(source).toString(), RingtoneManager.TYPE_ALARM);

        assertEquals(List.of("com.syratec.SetRingtoneService.RINGTONE_SET"), actions);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        // Reading the default alarm URI through the content resolver must give back the source's
        // three bytes.
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(new byte[] { 1, 2, 3 }, copy.readAllBytes());
        }
    }

    @Test
    public void unreadableAudioBroadcastsErrorAndLeavesTheRingtone() {
        // The path does not exist, so opening the source fails.
        setAsSound("file:///missing/chime.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("com.syratec.SetRingtoneService.ERROR"), actions);
        // No default ringtone was set beforehand, so null shows that the failure changed nothing.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
