/*
 * Exercises the track lookups against local servers and shadowed metadata. ShoutcastInfoTask must
 * read listener figures and the song title from a StreamServer, report codes when a server lacks
 * them, and stop when cancelled; UrlInfoTask must read file tags. Every callback appends to told,
 * so each test asserts both what was reported and in which order. run blocks on the task's result
 * and then idles the main looper, because onPostExecute and onCancelled reach the main thread only
 * after that.
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.syratec.stub.StreamServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /** What the screens' callbacks and helper classes are told, in order. */
    final List<Object> told = new ArrayList<>();

    /**
     * Progress is ignored; only the outcome is recorded.
     */
    final TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
        public void onProgressUpdate(int percent) { }
        public void onCancelled() { told.add("cancelled"); }
        public void onPostExecute(TrackResult result) { told.add(result); }
    };

    /**
     * ItemCallback also reports a URL with a response code before its result, which lets a test
     * tell the failures apart.
     */
    final ShoutcastInfoTask.ItemCallback item = new ShoutcastInfoTask.ItemCallback() {
        public void onResult(TrackResult result) { told.add(result); }
        public void onResponse(String url, int code) { told.add(url + " " + code); }
    };

    void run(TrackInfoTask<String> task, String url) throws Exception {
        // get waits up to 10 s for the background work; a timeout fails the test with
        // TimeoutException.
        task.execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Binding port 0 lets the system pick a free port. The port is read and the socket released,
     * so StreamServer can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void streamLookupGivesTheStandInsFiguresAndSong() throws Exception {
        File audio = File.createTempFile("jazz", ".mp3");
        Files.write(audio.toPath(), new byte[4096]);
        int port = freePort();
        StreamServer server = new StreamServer(port).add("/jazz", audio).start();
        // Set after start, yet the assertions see these values, so the lookup reads them at
        // request time.
        server.title = "Blue in Green";
        server.maxListeners = 50;
        server.bitrate = 96;
        // An open connection that has read one byte counts as a listener. That is why current,
        // total and peak all come out as 1.
        InputStream listener = new URL("http://127.0.0.1:" + port + "/jazz").openStream();
        listener.read();
        // The listener stays connected through the lookup and is closed before the server stops.
        try {
            run(new ShoutcastInfoTask(callbacks), "http://127.0.0.1:" + port + "/jazz");
        } finally {
            listener.close();
            server.stop();
        }
        TrackResult result = (TrackResult) told.get(0);
        assertEquals(1, result.online);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.totalListeners);
        assertEquals(1, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(96, result.bitrate);
        assertEquals("Blue in Green", result.getSongTitle());
    }

    @Test
    public void serverWithoutStatusPageGivesFailureCodes() throws Exception {
        // Binds an ephemeral port on loopback. No context exists yet, so the JDK server answers
        // every path with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rock";
        try {
            run(new ShoutcastInfoTask(item), url);
            // Added only after the first lookup. The page sits at the server root, not under
            // /rock, and carries none of the figures, so the second lookup ends with a different
            // code.
            server.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>Welcome</body></html>".getBytes();
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            run(new ShoutcastInfoTask(item), url);
        } finally {
            server.stop(0);
        }
        // Each lookup reports its code first and the shared empty result second: -1 while the page
        // is missing and -3 for the page without figures.
        assertEquals(url + " -1", told.get(0));
        assertSame(TrackResult.empty(), told.get(1));
        assertEquals(url + " -3", told.get(2));
        assertSame(TrackResult.empty(), told.get(3));
    }

    @Test
    public void fileTagsGiveArtistAlbumAndYear() throws Exception {
        String url = "http://127.0.0.1:8000/song.mp3";
        // Metadata is registered per URL, so UrlInfoTask's retriever finds these three tags
        // without any network.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Miles Davis");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kind of Blue");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
        TrackInfoCallback details = d -> told.add(d.artist + "/" + d.album + "/" + d.year);
        // The second argument runs when there are no tags and the third on failure. Only the
        // details callback should fire.
        run(new UrlInfoTask(details, () -> told.add("no details"), () -> told.add("failed")), url);
        assertEquals("[Miles Davis/Kind of Blue/1959]", told.toString());
    }

    @Test
    public void fileWithoutTagsOrUnreadableRunsItsRunnable() throws Exception {
        String unreadable = "http://127.0.0.1:8000/gone.mp3";
        // An exception registered for the data source makes setting it on the retriever throw.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());
        TrackInfoCallback details = d -> told.add("details");
        // No metadata was added for this URL, so the retriever finds no tags.
        run(new UrlInfoTask(details, () -> told.add("no details"), () -> told.add("failed")), "http://127.0.0.1:8000/untagged.mp3");
        run(new UrlInfoTask(details, () -> told.add("no details"), () -> told.add("failed")), unreadable);
        // The order shows that a file with no tags and an unreadable file take separate paths.
        assertEquals("[no details, failed]", told.toString());
    }

    @Test
    public void cancelStopsARunningLookup() throws Exception {
        // Backlog 1 on loopback. The socket accepts connections but never answers, so the task
        // blocks while reading.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);
            task.execute("http://127.0.0.1:" + server.getLocalPort() + "/slow");
            // Waiting for accept guarantees the task is in the middle of its request when it is
            // cancelled.
            Socket connection = server.accept();
            // cancel(true) interrupts the worker. Closing the connection ends the blocked read,
            // since a blocking socket read does not react to an interrupt.
            task.cancel(true);
            connection.close();
        }
        // Up to 500 × 10 ms, about 5 s. The looper is idled each time so that onCancelled, posted
        // to the main thread, can run.
        for (int i = 0; i < 500 && told.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only "cancelled" may appear; a result posted after the cancel would fail this.
        assertEquals("[cancelled]", told.toString());
    }
}
