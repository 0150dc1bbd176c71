/*
 * Runs the same checks against each of the seven Radio2555NN_PlaylistManager IntentServices,
 * loaded by class name, for the LOAD, SAVE, EXPAND and CANCEL actions. Each manager is attached to
 * a context whose Resources answer made-up string arrays, so the EXPAND intent's resource ids 1 to
 * 4 pick files, titles, descriptions and types. An HttpServer on a loopback port serves .pls or
 * .m3u bodies, answers 404 for paths starting with /missing, and holds /slow requests on two
 * latches so a test can act while an expansion is waiting. Results are read from local broadcasts
 * and from each manager's static methods, found by name through call().
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The four jobs of each of the seven playlist managers, with .pls/.m3u served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The two-digit suffixes shared by each manager's class name and its action and broadcast
     * prefix.
     */
    private static final String[] SCREENS = { "32", "33", "34", "35", "36", "37", "38" };
    private static final String EXTRA = "com.syratec.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the maximum age; a file backdated by two days is older than
     * that.
     */
    private static final long DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    /**
     * Volatile because the test thread assigns the latches while the server's handler thread reads
     * them.
     */
    private volatile CountDownLatch requested;
    private volatile CountDownLatch release;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound,
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The .pls body has three entries, the second of which is not a URL, and no title for
            // the third; the .m3u body has Four FM and a line that is not a URL. The expand test
            // expects only the valid URLs to survive.
            String body = path.endsWith(".pls")
                    ? "[playlist]\nNumberOfEntries=3\nFile1=http://127.0.0.1/one\nTitle1=One FM\nFile2=not an address\n"
                            + "Title2=Bad\nFile3=http://127.0.0.1/three\nVersion=2\n"
                    : "#EXTM3U\n#EXTINF:-1,Four FM\nhttp://127.0.0.1/four?type=mp3\n#EXTINF:-1,Bad\nnowhere\n";
            try {
                // A slow request first signals that it has arrived, then blocks for up to 10 s
                // until release opens, keeping the manager's worker inside the fetch.
                if (path.startsWith("/slow")) {
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                // Headers must be sent before the body; a length of 0 makes HttpServer send a
                // chunked body of any length.
                exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 0);
                exchange.getResponseBody().write(body.getBytes("UTF-8"));
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Closing the exchange ends the response, so the manager's read finishes.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A manager attached to a context whose arrays 1..4 are the given files and their titles, descriptions, types. */
    private IntentService manager(String nn, final String... files) throws Exception {
        // Loaded by name, so one test body serves all seven managers through their no-argument
        // constructor.
        IntentService service = (IntentService) Class.forName("com.syratec.Radio2555" + nn + "_PlaylistManager").newInstance();
        final Resources res = context.getResources();
        final Resources arrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    // Id 1 gives the files, 2 gives "Station i", 3 empty descriptions, and any
                    // other id "stream"; for files {a, b}, id 2 yields ["Station 0", "Station 1"].
                    values[i] = id == 1 ? files[i] : id == 2 ? "Station " + i : id == 3 ? "" : "stream";
                }
                return values;
            }
        };
        // attachBaseContext is protected, so reflection installs the wrapper that hands out the
        // made-up arrays; it must happen before onCreate.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(service, new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        });
        // IntentService.onCreate starts the worker thread that onStartCommand later queues jobs
        // onto.
        service.onCreate();
        IntentFilter filter = new IntentFilter();
        // Adding the default category lets the filter match broadcasts sent with it; a filter
        // without it would reject them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR" }) {
            filter.addAction(prefix(nn) + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return service;
    }

    private static String prefix(String nn) {
        return "com.syratec.Radio2555" + nn + ".PlaylistManager.";
    }

    private static Intent intent(String nn, String action, String filename) {
        return new Intent(prefix(nn) + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expandIntent(String nn, String filename, boolean save) {
        return intent(nn, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // onHandleIntent is protected; calling it runs the job on the test thread, and the idle
        // afterwards delivers the local broadcasts it posted to the main looper.
        Method m = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        m.setAccessible(true);
        m.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the manager's static method whose name matches (the managers name some of them differently). */
    private static Object call(String nn, String names, Object... args) throws Exception {
        for (Method m : Class.forName("com.syratec.Radio2555" + nn + "_PlaylistManager").getDeclaredMethods()) {
            // The first declared method whose name matches the pattern and whose arity fits wins;
            // "readStatus|getStatus" finds whichever name a manager uses.
            if (m.getName().matches(names) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private void assertLast(String nn, String broadcast, PlaylistStatus status) {
        // nn is the assertion message, so a failure names the manager.
        assertEquals(nn, prefix(nn) + "broadcast." + broadcast, last().getAction());
        if (status != null) {
            assertEquals(nn, status.name(), last().getStringExtra(EXTRA + "STATUS"));
        }
    }

    private Playlist screenPlaylist(String nn, String... files) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Radio2555" + nn, "Radio " + nn);
        // The title, description and type arrays hold one element each, so callers pass zero files
        // or one.
        b.addTracks(files, new String[] { "A" }, new String[] { "" }, new String[] { "stream" });
        return b.build();
    }

    @Test
    public void loadIsFreshStaleOrMissing() throws Exception {
        for (String nn : SCREENS) {
            IntentService service = manager(nn, "http://127.0.0.1/a.mp3");
            // A playlist made only of a plain .mp3 file is not expandable, unlike the .pls/.m3u
            // playlist of the expand test.
            assertFalse(Playlist.isExpandable(service, 4, 1));
            Playlist saved = screenPlaylist(nn, "http://127.0.0.1/a");
            // Saved in the application's files directory, the same place the manager reads
            // load.json from.
            new Playlist.PlaylistFile(saved).save(context, "load.json");
            handle(service, intent(nn, "LOAD", "load.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
            assertLast(nn, "PLAYLIST_LOADED", null);
            Playlist current = (Playlist) call(nn, "getCurrentPlaylist");
            assertTrue(nn, current.isSamePlaylist(saved));
            assertEquals("http://127.0.0.1/a", current.getItem(0).url);

            File file = new File(context.getFilesDir(), "load.json");
            // Backdating by two days makes the file older than the one-day maximum, so LOAD
            // reports STALE rather than loading it.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
            handle(service, intent(nn, "LOAD", "load.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
            assertLast(nn, "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

            // Once the file is gone the same LOAD reports NOT_FOUND.
            assertTrue(file.delete());
            handle(service, intent(nn, "LOAD", "load.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
            assertLast(nn, "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        }
    }

    @Test
    public void saveWritesCurrentPlaylistOrReportsError() throws Exception {
        for (String nn : SCREENS) {
            IntentService service = manager(nn);
            // Saving with no current playlist, or later with an empty filename, must end in ERROR
            // with ERROR_SAVING.
            call(nn, "setCurrentPlaylist", (Playlist) null);
            handle(service, intent(nn, "SAVE", "save.json"));
            assertLast(nn, "ERROR", PlaylistStatus.ERROR_SAVING);

            call(nn, "setCurrentPlaylist", screenPlaylist(nn, "http://127.0.0.1/b"));
            handle(service, intent(nn, "SAVE", ""));
            assertLast(nn, "ERROR", PlaylistStatus.ERROR_SAVING);

            handle(service, intent(nn, "SAVE", "save" + nn + ".json"));
            assertLast(nn, "PLAYLIST_SAVED", null);
            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(context, "save" + nn + ".json");
            // Reading the file back proves the current playlist was written, not just that SAVED
            // was announced.
            assertEquals("http://127.0.0.1/b", file.toPlaylist(context).getItem(0).url);
        }
    }

    @Test
    public void expandReplacesPlaylistEntriesByTheirStationsAndSaves() throws Exception {
        // The audio service gets the same screen playlist, to show that an expansion also reaches
        // the one it plays.
        AudioService audio = Robolectric.setupService(AudioService.class);
        for (String nn : SCREENS) {
            IntentService service = manager(nn, base + "list.pls", base + "missing.m3u", base + "list.m3u", "http://127.0.0.1/plain");
            assertTrue(Playlist.isExpandable(service, 4, 1));
            call(nn, "setCurrentPlaylist", screenPlaylist(nn));
            audio.setPlaylist(screenPlaylist(nn));
            // Worked result: list.pls gives One FM and the third entry titled "Station 0" after
            // its .pls entry; missing.m3u gives nothing; list.m3u gives Four FM; the plain URL
            // keeps "Station 3", four stations in all.
            handle(service, expandIntent(nn, "expanded.json", true));
            assertEquals(nn, 4, audio.getPlaylist().size());

            // With saving asked for, PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED last.
            assertEquals(nn, prefix(nn) + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction());
            assertLast(nn, "PLAYLIST_SAVED", null);
            Playlist expanded = (Playlist) call(nn, "getCurrentPlaylist");
            // The expanded playlist keeps the screen's id.
            assertEquals("Radio2555" + nn, expanded.id);
            List<String> stations = new ArrayList<>();
            for (int i = 0; i < expanded.size(); i++) {
                stations.add(expanded.getItem(i).url + " " + expanded.getItem(i).title);
            }
            assertEquals(Arrays.asList("http://127.0.0.1/one One FM", "http://127.0.0.1/three Station 0",
                    "http://127.0.0.1/four?type=mp3 Four FM", "http://127.0.0.1/plain Station 3"), stations);
            assertTrue(new File(context.getFilesDir(), "expanded.json").exists());
        }
        audio.onDestroy();
    }

    /** Starts an expansion on the manager's own worker thread and returns while it waits for the server. */
    private IntentService startSlowExpansion(String nn) throws Exception {
        // New latches each time, since a CountDownLatch cannot be reset.
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        IntentService service = manager(nn, base + "slow.pls");
        call(nn, "setCurrentPlaylist", screenPlaylist(nn));
        // onStartCommand queues the job on the manager's own worker thread, unlike handle(), so
        // the test thread stays free; no file name and no save.
        service.onStartCommand(expandIntent(nn, "", false), 0, 1);
        // Returns only once the server holds the request, so the manager is sure to be mid-fetch.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        return service;
    }

    private void awaitBroadcast(String nn, String broadcast) throws InterruptedException {
        // Polls for up to 10 s, idling the main looper each pass so broadcasts posted from the
        // worker are delivered; a timeout is not itself a failure, the next assertion reports it.
        long end = System.currentTimeMillis() + 10000;
        while ((broadcasts.isEmpty() || !last().getAction().equals(prefix(nn) + "broadcast." + broadcast))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        for (String nn : SCREENS) {
            IntentService service = startSlowExpansion(nn);
            // CANCEL arrives while the worker is blocked; releasing the server afterwards lets the
            // expansion end with CANCELLED_EXPANDING and leave the current playlist empty.
            service.onStartCommand(intent(nn, "CANCEL", null), 0, 2);
            release.countDown();
            awaitBroadcast(nn, "ERROR");
            assertLast(nn, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
            assertEquals(nn, 0, ((Playlist) call(nn, "getCurrentPlaylist")).size());

            // The same instance stays cancelled: a later expansion reports it once and ends there.
            int before = broadcasts.size();
            handle(service, expandIntent(nn, "", false));
            // Exactly one more broadcast: the cancelled instance reports and stops without
            // fetching.
            assertEquals(nn, before + 1, broadcasts.size());
            assertLast(nn, "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        }
    }

    @Test
    public void statusInPreferencesAnswersTheStaticQueries() throws Exception {
        for (String nn : SCREENS) {
            startSlowExpansion(nn);
            // While the expansion runs the status reads EXPANDING and all three busy queries
            // answer true; once it ends they read EXPANDED and false.
            assertEquals(nn, PlaylistStatus.EXPANDING, call(nn, "readStatus|getStatus", context));
            assertEquals(nn, Arrays.asList(true, true, true), Arrays.asList(call(nn, "isExpanding", context),
                    call(nn, "isLoading.*", context), call(nn, "isSaving.*", context)));
            release.countDown();
            awaitBroadcast(nn, "PLAYLIST_EXPANDED");
            assertEquals(nn, PlaylistStatus.EXPANDED, call(nn, "readStatus|getStatus", context));
            assertEquals(nn, Arrays.asList(false, false, false), Arrays.asList(call(nn, "isExpanding", context),
                    call(nn, "isLoading.*", context), call(nn, "isSaving.*", context)));
        }
    }
}
