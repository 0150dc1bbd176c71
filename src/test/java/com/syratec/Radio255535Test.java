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
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syratec.stub.StreamServer;

import java.io.File;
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

/** The jobs of Radio255535, started from the launcher with the stand-in stations and the bound playback service. */
@RunWith(RobolectricTestRunner.class)
public class Radio255535Test {
    private static final String CLASSIC = "http://127.0.0.1:8000/35-a";
    private StreamServer server;
    private AudioService audio;
    private ActivityController<Radio255535> controller;
    private Radio255535 screen;

    @Before
    public void setUp() throws Exception {
        server = Screens.serve(R.array.Radio255535_track_files);
        server.title = "Moonlight Sonata";
        audio = Screens.bind(AudioService.class);
        start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void start() throws Exception {
        controller = Screens.launch("Radio255535");
        screen = controller.get();
        Screens.runServices();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        return list().getLayoutManager().findViewByPosition(index);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Picks an item of a row's context menu, as a long press and a tap on it would. */
    private void contextItem(int index, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(title))) screen.onContextItemSelected(menu.getItem(i));
        }
    }

    /** Asks for a station's track info and runs the main looper until the lookup has ended (bounded). */
    private Dialog trackInfo(int index) throws InterruptedException {
        contextItem(index, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 200 && (screen.pendingItem != null || !screen.showingTrackInfo); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private String shoutcast(Dialog info) {
        TextView view = (TextView) info.findViewById(R.id.shoutcast_text);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithListAndControlsAndPlaysFirstStation() {
        assertEquals("Radio 35", screen.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.music_controls).getVisibility());
        assertTrue(audio.isPlaying());
        assertEquals(CLASSIC, audio.getCurrentItem().url);
        assertEquals("Classic Radio", text(R.id.track_title));
    }

    @Test
    public void tapOrPlayPlaysPauseBlinksStopStops() throws Exception {
        row(1).performClick();
        Screens.runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Rock Radio", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        Screens.runServices();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        int blink = screen.findViewById(R.id.time_current).getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(blink != screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.play).performClick();
        Screens.runServices();
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.stop).performClick();
        Screens.runServices();
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackInfoShowsFiguresAndAFailedStationIsNotFetchedAgain() throws Exception {
        Dialog info = trackInfo(0);
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Moonlight Sonata"));
        assertTrue(shoutcast(info).contains("Bitrate: 128 kbps"));

        // Robolectric's showDialog prepares a dialog only when it creates it: the later lookups are read from the screen.
        server.stop();
        trackInfo(1);
        assertEquals("Rock Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        server = Screens.serve(R.array.Radio255535_track_files);
        trackInfo(1);
        assertEquals("", screen.trackInfoShoutcast);
        trackInfo(0);
        assertTrue(screen.trackInfoShoutcast.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void sharesFromMenuAndContextMenu() {
        menu(R.id.share);
        assertEquals("Listening to Classic Radio " + CLASSIC, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Rock Radio http://127.0.0.1:8000/35-b", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuModesGotoStopAndRefresh() throws Exception {
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        SharedPreferences prefs = screen.getSharedPreferences("com.syratec.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        Screens.runServices();
        assertTrue(audio.isStopped());

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        menu(R.id.refresh);
        assertNotNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        Screens.runServices();
        assertNull(toolbar.getMenu().findItem(R.id.refresh).getActionView());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void playlistSavedOnStopLoadedOnNextStartAndTrackInfoSurvivesRotation() throws Exception {
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(shoutcast(info).contains("Bitrate: 128 kbps"));
        assertEquals("Classic Radio", text(R.id.track_title));

        File saved = new File(screen.getFilesDir(), "Radio255535_playlist.json");
        assertTrue(saved.delete());
        controller.pause().stop().destroy();
        Screens.runServices();
        assertTrue(saved.exists());
        server.stop();
        start();
        assertEquals(4, list().getAdapter().getItemCount());
    }
}
