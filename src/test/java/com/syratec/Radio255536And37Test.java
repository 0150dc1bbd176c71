/*
 * Runs the same jobs for Radio255536 and Radio255537, opening each through Screens.launch with a
 * StreamServer serving the screen's track_files and with AudioService bound. Resource ids are
 * found by screen-prefixed name, so one test body covers both screens. Tests wait with
 * Screens.await, because filling the list, track info lookups and the manager's saves finish
 * later. Every opened controller is kept and taken through pause, stop and destroy in stop().
 */
package com.syratec;

import static com.syratec.Screens.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.syratec.stub.StreamServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the two screens Radio255536 and Radio255537, each opened from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio255536And37Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] { { "Radio255536" }, { "Radio255537" } });
    }

    private final String screen;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a list because a test may open the screen twice.
     */
    private final List<ActivityController<Activity>> opened = new ArrayList<>();
    private StreamServer server;
    private AudioService audio;
    private Activity activity;

    public Radio255536And37Test(String screen) {
        this.screen = screen;
    }

    @Before
    public void start() throws Exception {
        server = Screens.serve(array("track_files"));
        audio = Screens.bind(AudioService.class);
    }

    @After
    public void stop() {
        for (ActivityController<Activity> controller : opened) controller.pause().stop().destroy();
        // The server is null when a test stopped it itself.
        if (server != null) server.stop();
    }

    private int array(String name) {
        // For example "Radio255536_track_files"; getIdentifier returns 0 when no such array
        // exists.
        return app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName());
    }

    private String[] strings(String name) {
        return app.getResources().getStringArray(array(name));
    }

    /** Opens the screen from the launcher; returns the titles of its list once it holds four stations. */
    private List<String> open() throws Exception {
        ActivityController<Activity> controller = Screens.launch(screen);
        opened.add(controller);
        activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Four stations: the two from resources plus the two the .pls entry expands to, "Pls One"
        // and "Pls Two"; more than one child means rows are laid out too.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() > 1);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) titles.add(((AudioListAdapter) list.getAdapter()).getItem(i).title);
        return titles;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String status() {
        // The STATUS string the screen's manager keeps in its preferences, such as "SAVED" or
        // "FRESH".
        return app.getSharedPreferences("com.syratec." + screen + ".PlaylistManager", 0).getString("STATUS", "");
    }

    /** Long-presses a row and chooses Track info in its context menu. */
    private void trackInfo(int row) {
        // The menu is filled by the row's own createContextMenu, and its first item is chosen as
        // Track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        activity.onContextItemSelected(menu.getItem(0));
    }

    @Test
    public void opensWithItsStationList() throws Exception {
        String[] titles = strings("track_titles");
        assertEquals(Arrays.asList(titles[0], titles[1], "Pls One", "Pls Two"), open());
    }

    @Test
    public void aTapPlaysTheStation() throws Exception {
        open();
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        await(() -> audio.isPlaying());
        // Row 1 plays the second file of the screen's track_files array.
        assertEquals(strings("track_files")[1], audio.getCurrentItem().url);
    }

    @Test
    public void trackInfoShowsTheServersFiguresAndSongAndAFailedStationIsRemembered() throws Exception {
        open();
        // Set before the lookup so the server answers with these figures and song.
        server.title = "Song of " + screen;
        server.maxListeners = 42;
        server.bitrate = 64;
        trackInfo(0);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The station title, a blank line, then the song the server reports.
        assertEquals(strings("track_titles")[0] + "\n\nSong of " + screen, text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 42\nBitrate: 64 kbps",
                text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
        dialog.dismiss();
        // A file without tags shows its own title in the same dialog.
        AudioItem file = new AudioItem("http://127.0.0.1:8000/untagged.mp3", "Untagged", "", AudioItem.TrackType.FILE);
        ((Radio255536) activity).newTrackInfoTask(file).execute(file.url);
        await(() -> "Untagged".equals(((Radio255536) activity).trackInfoTitle));
        // The dialog shown earlier is reused: its title view changes to the file's own title.
        assertEquals("Untagged", text(dialog.getWindow().getDecorView(), R.id.title_text));
        dialog.dismiss();

        // With the server gone, the lookup of row 1 fails and the screen records its URL.
        server.stop();
        server = null;
        trackInfo(1);
        await(() -> strings("track_files")[1].equals(((Radio255536) activity).lastBadUrl));
    }

    @Test
    public void itsPlaylistIsExpandedSavedAndLoadedByItsManager() throws Exception {
        List<String> expanded = open();
        // Waits until the manager has written the expanded list to its file.
        await(() -> status().equals("SAVED"));
        // Without the server a new expansion would lose the stations.pls entries: the list must come from the file
        server.stop();
        server = null;
        assertEquals(expanded, open());
        // The second opening loaded that file, and the manager's status then reads FRESH.
        assertEquals("FRESH", status());
    }
}
