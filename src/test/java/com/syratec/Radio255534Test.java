package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syratec.stub.StreamServer;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Radio255534, started from the launcher with the stand-in stations and the bound playback service. */
@RunWith(RobolectricTestRunner.class)
public class Radio255534Test {
    private static final String ROCK = "http://127.0.0.1:8000/34-a";
    private StreamServer server;
    private AudioService audio;
    private ActivityController<Radio255534> controller;
    private Radio255534 screen;

    @Before
    public void setUp() throws Exception {
        server = Screens.serve(R.array.Radio255534_track_files);
        server.title = "Highway Song";
        server.bitrate = 96;
        audio = Screens.bind(AudioService.class);
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audio.onDestroy();
        server.stop();
    }

    private void start() throws Exception {
        controller = Screens.launch("Radio255534");
        screen = controller.get();
        await(() -> count() == 4);
    }

    /** Runs the started services and the main looper until done (at most 10 s). */
    private void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Screens.runServices();
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    private int count() {
        RecyclerView.Adapter adapter = ((RecyclerView) view(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(View v, Callable<Boolean> done) throws Exception {
        v.performClick();
        await(done);
        idle(100);
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private void option(int id) {
        screen.onOptionsItemSelected(menuItem(id));
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks an item of a row's context menu, as a long press and a tap on it would. */
    private void contextItem(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) screen.onContextItemSelected(menu.getItem(i));
        }
    }

    /** Asks for a row's track info and runs the main looper until the lookup has ended (bounded). */
    private void trackInfo(int index) throws InterruptedException {
        contextItem(index, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 200 && screen.trackInfoItem != null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private String shared() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithListAndControlsAndPlaysFirstStation() throws Exception {
        assertEquals("Radio 34", screen.getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.music_controls).getVisibility());
        await(audio::isPlaying);
        assertEquals(ROCK, audio.getCurrentItem().url);
        assertEquals("Rock Radio", text(R.id.track_title));
    }

    @Test
    public void playsPausesAndStops() throws Exception {
        click(row(1), () -> audio.isPlaying() && audio.getCurrentItem().title.equals("Talk Radio"));
        assertEquals("Talk Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        idle((2100));
        assertEquals("0:02", text(R.id.time_current));

        click(view(R.id.pause), audio::isPaused);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        idle((500));
        int before = view(R.id.time_current).getVisibility();
        idle((500));
        assertTrue(before != view(R.id.time_current).getVisibility());

        click(view(R.id.play), audio::isPlaying);
        click(view(R.id.stop), audio::isStopped);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void showsStationFiguresAndDoesNotRefetchFailedStation() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        trackInfo(0);
        assertTrue(screen.showingTrackInfo);
        assertEquals("Rock Radio\n\nHighway Song", screen.trackTitle);
        assertEquals("Station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 100\nBitrate: 96 kbps",
                screen.trackShoutcast);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rock Radio\n\nHighway Song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

        server.stop();
        trackInfo(1);
        assertEquals("http://127.0.0.1:8000/34-b", screen.lastBadUrl);
        assertEquals("Talk Radio", screen.trackTitle);
        assertEquals("", screen.trackShoutcast);
        contextItem(1, R.string.audio_context_menu_track_info);
        assertNull(screen.infoTask);
    }

    @Test
    public void sharesFromMenuAndContextMenu() throws Exception {
        option(R.id.share);
        assertEquals("Listening to Rock Radio " + ROCK, shared());
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Talk Radio http://127.0.0.1:8000/34-b", shared());
    }

    @Test
    public void optionsMenu() throws Exception {
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_on);
        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.syratec.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        option(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        option(R.id.stop);
        await(audio::isStopped);

        option(R.id.refresh);
        assertNotNull(menuItem(R.id.refresh).getActionView());
        await(() -> menuItem(R.id.refresh).getActionView() == null);
        assertEquals(4, count());
    }

    @Test
    public void keepsPlaylistOverRestartAndTrackInfoOverRotation() throws Exception {
        controller.pause().stop();
        await(() -> Radio255534_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        controller.destroy();
        server.stop();
        start();

        trackInfo(0);
        screen = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Rock Radio", screen.trackTitle);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Rock Radio", text(R.id.track_title));
    }
}
