/*
 * Drives AudioCacheService by hand the way the system would. Commands go straight to
 * onStartCommand, each service the app then asks for is built and started by runNext, and results
 * come from the local broadcasts that receiver turns into the events list. A local HTTP server on
 * a free port serves 20000 zero bytes, and /slow.mp3 pauses after the first 1000 until the release
 * latch opens. Each test waits on events or service state through await, which also pumps the main
 * looper.
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * All zeros, and only the length matters; it is checked against the cached file.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * One count, opened by cancelDownloadStopsIt or by tearDown. tearDown's countDown frees any
     * handler thread still blocked before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Every service built, so tearDown destroys them all, including the fresh one in
     * savedIndexComesBackInANewService.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private AudioCacheService service;
    /**
     * Stays -1 until a PROGRESS broadcast arrives; the first test needs a positive value.
     */
    private int progressShown = -1;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port and backlog 0 takes the default. url() reads the
        // chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpHandler audio = exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The full 20000-byte length is declared before any body, so the client knows the size
            // even while /slow is paused.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                // The flush makes the first 1000 bytes reach the client before the pause.
                out.flush();
                // "/slow.mp3" holds the rest back until the test lets it go.
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    try { release.await(); } catch (InterruptedException ignored) { }
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            }
        };
        // Contexts match by path prefix and ignore the query, so "/a.mp3?keep" lands here while
        // each query still names a separate cache entry. "/missing.mp3" matches no context and
        // gets a 404.
        server.createContext("/a.mp3", audio);
        server.createContext("/slow.mp3", audio);
        server.start();
        IntentFilter filter = new IntentFilter();
        // QUEUED, DOWNLOADING, DOWNLOADED and CANCELLED are not actions here; they arrive as the
        // STATUS extra of STATUS_CHANGE.
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.syratec.AudioCache.broadcast." + name);
        }
        filter.addAction("com.syratec.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        service = newService();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps what follows the last dot, so "com.syratec.AudioCache.broadcast.SAVED" gives
            // "SAVED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (name.equals("PROGRESS")) {
                // The service has heard it first: its notification shows the progress now.
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // getInt gives 0 when the notification carries no progress.
                progressShown = n.extras.getInt(Notification.EXTRA_PROGRESS);
                return;
            }
            // A full download therefore records "[QUEUED, DOWNLOADING, DOWNLOADED]".
            events.add(name.equals("STATUS_CHANGE") ? intent.getStringExtra("com.syratec.extra.STATUS") : name);
        }
    };

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
    }

    private AudioCacheService newService() {
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(AudioCacheService target, String action, String key, String value) {
        // Always flags 0 and start id 1. The action name is appended to the service's action
        // prefix.
        target.onStartCommand(new Intent("com.syratec.AudioCache.action." + action).putExtra(key, value), 0, 1);
    }

    /** Starts the next service the app asked for, as the system would; IntentServices run on their own thread. */
    @SuppressWarnings("unchecked")
    private IntentService runNext() throws Exception {
        // Started intents come out oldest first. When none are left this is null, and the next
        // line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        // IntentService queues the intent for its worker thread, so this returns before the work
        // ends.
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each idle runs what other threads posted
        // to the main looper, including local broadcast delivery.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checks once more, so a timeout fails the test here.
        assertTrue(done.getAsBoolean());
    }

    private String download(String path) throws Exception {
        // Cleared so that a DOWNLOADED from an earlier download cannot end the wait at once.
        events.clear();
        send(service, "DOWNLOAD", "com.syratec.extra.FROM_URI", url(path));
        runNext();
        await(() -> events.contains("DOWNLOADED"));
        return service.getCachePath(url(path));
    }

    @Test
    public void downloadLandsTheFileAndPlaysThenSaysAlreadyInCache() throws Exception {
        // The test expects the service to fire this once the file is in place. It is the first
        // broadcast the shadow records, since local broadcasts do not go through the context.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent("com.syratec.AudioCache.action.DOWNLOAD").putExtra("com.syratec.extra.FROM_URI", url("/a.mp3"))
                .putExtra("com.syratec.extra.AUTOPLAY", true).putExtra("com.syratec.extra.AUTOPLAY_INTENT", play), 0, 1);
        runNext();
        await(() -> events.contains("DOWNLOADED"));

        assertEquals(AUDIO.length, new File(service.getCachePath(url("/a.mp3"))).length());
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", events.toString());
        assertTrue(progressShown > 0);
        assertEquals("test.PLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // No runNext this time: a file already cached is answered without running any downloader,
        // and the service leaves the foreground.
        send(service, "DOWNLOAD", "com.syratec.extra.FROM_URI", url("/a.mp3"));
        await(() -> events.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        send(service, "DOWNLOAD", "com.syratec.extra.FROM_URI", url("/slow.mp3"));
        // The server now holds the body after 1000 bytes, until release opens.
        IntentService downloader = runNext();
        service.cancelDownload(url("/slow.mp3"));
        // Whatever cancelDownload started goes to the same downloader instance with start id 2,
        // not to a new one.
        downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 2);
        // The rest of the body is released only after the cancel, and the test still expects
        // CANCELLED and no file.
        release.countDown();
        await(() -> events.contains("CANCELLED"));
        assertFalse(new File(service.getCachePath(url("/slow.mp3"))).exists());
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        // The query keeps this entry apart from the one used in the second half.
        File file = new File(download("/a.mp3?delete"));
        send(service, "DELETE", "com.syratec.extra.FROM_URI", url("/a.mp3?delete"));
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());

        // A file that cannot be deleted (here a folder with a file in it) gives an error.
        String other = download("/a.mp3?keep");
        new File(other).delete();
        new File(other, "x").mkdirs();
        send(service, "DELETE", "com.syratec.extra.FROM_URI", url("/a.mp3?keep"));
        await(() -> events.contains("ERROR"));
    }

    @Test
    public void savedIndexComesBackInANewService() throws Exception {
        // Downloaded before any cache file is selected; its path must come out the same from the
        // fresh service at the end.
        String early = download("/a.mp3?before_a_cache_is_selected");
        service.selectCache("test_cache.dat");
        runNext(); // the loader: there is no file yet
        await(() -> events.contains("ERROR"));
        download("/a.mp3?saved");
        // This progress value must survive the save and the reload.
        service.setProgress(url("/a.mp3?saved"), 42);
        send(service, "SAVE_CACHE", "com.syratec.extra.FILENAME", "test_cache.dat");
        runNext();
        await(() -> events.contains("SAVED"));

        AudioCacheService.putCache("test_cache.dat", null); // as in a new process
        AudioCacheService fresh = newService();
        fresh.selectCache("test_cache.dat");
        runNext();
        await(() -> events.contains("LOADED"));
        // This service was built after the save, so the three values asserted below can only come
        // from the saved file.
        CacheItem item = fresh.getCacheItem(url("/a.mp3?saved"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        assertEquals(early, fresh.getCachePath(url("/a.mp3?before_a_cache_is_selected")));
    }

    @Test
    public void missingAddressGivesError() throws Exception {
        // No context serves this path, so the server answers 404 and the item ends in ERROR.
        send(service, "DOWNLOAD", "com.syratec.extra.FROM_URI", url("/missing.mp3"));
        runNext();
        await(() -> events.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url("/missing.mp3")).state);

        // The cache is switched while a download is under way: its end still takes the service out of the foreground.
        service.selectCache("first_cache.dat");
        runNext(); // its loader
        send(service, "DOWNLOAD", "com.syratec.extra.FROM_URI", url("/missing.mp3?switched"));
        // This switch comes after the DOWNLOAD was queued. Because runNext hands out the oldest
        // started intent, the next one is the downloader and not anything this call started.
        service.selectCache("switched_cache.dat");
        runNext(); // the downloader
        await(() -> shadowOf(service).isForegroundStopped());
    }
}
