/*
 * Test helpers that drive the app as the system and the launcher would. launch taps a title in
 * MainActivity's list and builds the activity that the resulting intent names. bind registers a
 * created service so a screen's bindService reaches it. serve puts a screen's stations on a local
 * StreamServer and gives the player media info for each of them. runServices and await then
 * deliver started-service intents and idle the main looper until a condition holds. Only services
 * recorded by bind get intents through onStartCommand; every other started service is built fresh
 * for each intent.
 */
package com.syratec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.syratec.stub.StreamServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Starts screens as the launcher does, with their services bound and their stations served. */
final class Screens {
    /** The stations that every screen's stations.pls lists. */
    static final String[] PLS_STATIONS = { "http://127.0.0.1:8000/pls-one", "http://127.0.0.1:8000/pls-two" };

    /**
     * Services from bind, keyed by class name, which runServices matches against a started
     * intent's component. Binding a type again replaces its earlier entry.
     */
    private static final Map<String, Service> bound = new HashMap<>();

    private Screens() {
    }

    /** Creates the service and lets a screen's bindService reach it, as the system would. */
    static <S extends Service> S bind(Class<S> type) {
        // onBind(null) supplies the binder that the shadow application returns for any bindService
        // naming this component. The screen therefore gets the same instance that is kept here.
        Application app = RuntimeEnvironment.getApplication();
        S service = Robolectric.setupService(type);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        bound.put(type.getName(), service);
        return service;
    }

    /**
     * Hands the intents that the app started services with to them, as the system would: to the bound
     * service's onStartCommand, else to a new IntentService's onHandleIntent; then runs the main looper.
     */
    static void runServices() throws Exception {
        Intent intent;
        // The queue is re-read on every pass, so services started while an intent is handled are
        // picked up too. The loop ends only when no started intent is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Service service = bound.get(intent.getComponent().getClassName());
            if (service != null) {
                // Flags are always 0 and the start id is always 1.
                service.onStartCommand(intent, 0, 1);
            } else {
                // With no bound instance, a new service is built with the intent and created. Its
                // onHandleIntent runs on this thread, so its work is done before the looper is
                // idled.
                service = (Service) Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().get();
                // getDeclaredMethod looks only at the service class itself, so that class must
                // declare onHandleIntent. setAccessible lets the call go through even when the
                // method is not public.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
            // Lets the main-thread work that the service posted run before the next intent is
            // taken.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the started services and the main looper until done (at most 10 s). */
    static void await(Callable<Boolean> done) throws Exception {
        // 500 passes with a 20 ms sleep each come to about 10 s. The condition is checked before
        // every pass, so a condition that is already true costs no service run.
        for (int i = 0; i < 500 && !done.call(); i++) {
            runServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checked once more, so that a timeout fails the test instead of returning quietly.
        assertTrue(done.call());
    }

    /** Taps the screen's title in the launcher and starts the activity that it asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch(String screen) throws ClassNotFoundException {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        // The launcher's list is taken to be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The click position is the title's index in MainActivity.SCREENS; a title missing from it
        // gives -1.
        shadowOf(list).performItemClick(Arrays.asList(MainActivity.SCREENS).indexOf(screen));
        // Pops the intent that the click started. The activity is built from that intent's
        // component and with the same intent, so its extras arrive as the launcher set them.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through its lifecycle to resumed and visible. Idling afterwards
        // runs whatever onCreate or onResume posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Serves the stations of a screen's files array on the stand-in server (each .pls lists
     * PLS_STATIONS) and gives the media player the media info of every one of them.
     */
    static StreamServer serve(int filesRes) throws IOException {
        // One 4096-byte zero-filled file is served as the audio of every station.
        File audio = File.createTempFile("station", ".mp3");
        Files.write(audio.toPath(), new byte[4096]);
        File pls = File.createTempFile("stations", ".pls");
        // A two-entry playlist naming PLS_STATIONS. It is written once and served for every .pls
        // URL in the array.
        Files.write(pls.toPath(), ("[playlist]\nNumberOfEntries=2\nFile1=" + PLS_STATIONS[0] + "\nTitle1=Pls One\nFile2="
                + PLS_STATIONS[1] + "\nTitle2=Pls Two\nVersion=2\n").getBytes("UTF-8"));
        StreamServer server = new StreamServer();
        String[] files = RuntimeEnvironment.getApplication().getResources().getStringArray(filesRes);
        for (String url : Arrays.asList(files)) {
            // The server is keyed by the URL's path alone. Paths ending in .pls get the playlist
            // and all others get the audio file.
            server.add(Uri.parse(url).getPath(), url.endsWith(".pls") ? pls : audio);
            // Media info is registered for the full URL, so the shadow player can prepare it.
            mediaInfo(url);
        }
        // The playlist's own entries are served and registered as well, so playing a .pls station
        // finds its listed streams.
        for (String url : PLS_STATIONS) {
            server.add(Uri.parse(url).getPath(), audio);
            mediaInfo(url);
        }
        // start returns the running server, which the caller keeps in order to stop it.
        return server.start();
    }

    /**
     * Registers a 60000 ms duration with no preparation delay for the URL's data source.
     */
    static void mediaInfo(String url) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }
}
