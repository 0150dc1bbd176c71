package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syratec.stub.StreamServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Radio255538, started from the launcher with its stations on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Radio255538Test {
    private StreamServer server;
    private AudioService service;
    private ActivityController<Radio255538> controller;
    private Radio255538 screen;

    @Before
    public void start() throws Exception {
        server = Screens.serve(R.array.Radio255538_track_files);
        service = Screens.bind(AudioService.class);
        launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void launch() throws Exception {
        controller = Screens.launch("Radio255538");
        screen = controller.get();
        Screens.runServices();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        Screens.runServices();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** Long-presses a station and chooses the context menu item with that title. */
    private void contextMenu(int row, int title) {
        list().getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) shadowOf(items).performItemClick(i);
        }
    }

    /** Closes the info dialog; Robolectric's showDialog prepares a dialog only when it creates it, so it is dropped too. */
    private void closeInfo() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        screen.removeDialog(2);
    }

    private String shared() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleStationsAndControlsAndPlaysTheFirst() {
        assertEquals("Radio 38", screen.getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Pls One", text(list().getChildAt(2), R.id.title_text));
        assertTrue(service.isPlaying());
        assertEquals("Classic Radio", service.getCurrentItem().title);
        assertEquals("Classic Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stop).getVisibility());
    }

    @Test
    public void tapPlaysAndPauseStopAndPlayWork() throws Exception {
        list().getChildAt(1).performClick();
        Screens.runServices();
        idle(2100);
        assertEquals("Rock Radio", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsFiguresAndFailedStationIsNotFetchedAgain() throws Exception {
        server.title = "Night Song";
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> screen.showingTrackInfo);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(info, R.id.title_text).endsWith("Night Song"));
        String figures = text(info, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("Station is online") && figures.endsWith("Bitrate: 128 kbps"));
        closeInfo();

        server.stop();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertNotNull(screen.pendingTask);
        await(() -> screen.showingTrackInfo);
        assertEquals("Rock Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
        closeInfo();
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertNull(screen.pendingTask);
        await(() -> screen.showingTrackInfo);
        assertEquals("Rock Radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void sharesFromMenuAndContextMenu() {
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Classic Radio http://127.0.0.1:8000/38-a", shared());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Rock Radio http://127.0.0.1:8000/38-b", shared());
    }

    @Test
    public void optionsMenuKeepsModesGoesToCurrentStopsAndRefreshes() throws Exception {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        SharedPreferences prefs = screen.getSharedPreferences("com.syratec.AudioActivity", 0);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        Screens.runServices();
        assertTrue(service.isStopped());

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.refresh)));
        Screens.runServices();
        assertNull(MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.refresh)));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void savesPlaylistOnStopLoadsItNextAndKeepsTrackInfoOverRotation() throws Exception {
        File saved = new File(screen.getFilesDir(), "Radio255538_playlist.json");
        assertTrue(saved.delete());
        controller.pause().stop();
        Screens.runServices();
        assertTrue(saved.exists());

        server.stop();
        launch();
        assertEquals("Pls Two", ((AudioListAdapter) list().getAdapter()).getItem(3).title);

        server = Screens.serve(R.array.Radio255538_track_files);
        server.title = "Night Song";
        contextMenu(0, R.string.audio_context_menu_track_info);
        await(() -> screen.showingTrackInfo);
        controller.recreate();
        screen = controller.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Classic Radio", text(R.id.track_title));
        // Robolectric leaves managed dialogs to the screen: show it as the system does once the state is restored.
        screen.showDialog(2);
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.title_text).endsWith("Night Song"));
    }
}
