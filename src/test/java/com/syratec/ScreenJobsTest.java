/*
 * Runs the shared jobs of five screens that name their track info fields differently; each
 * parameter row carries those field names, read and written by reflection, and whether the screen
 * shows a file's tags. setUp serves the screen's track_files with a song title and bitrate, binds
 * AudioService, launches the screen and waits for four stations; tearDown takes the screen down,
 * destroys the service and stops a server still running. Tests act through row views, the toolbar
 * menu, context menu dialogs and managed dialogs, and wait on conditions because playback, lookups
 * and saves finish later.
 */
package com.syratec;

import static com.syratec.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syratec.stub.StreamServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the screens written five times over, each opened from the launcher with its stations on the stand-in server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Each screen with its own names for the item and task of a track info lookup and for the station whose lookup
     * failed, and whether it shows a file's tags (Radio255532 does not).
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The order in each row matches the constructor: screen, item field, task field,
        // failed-station field, shows tags.
        return Arrays.asList(new Object[][] { { "Radio255532", "pendingAudioItem", "metadataTask", "lastBadUrl", false },
                { "Radio255533", "trackInfoItem", "infoTask", "lastBadUrl", true },
                { "Radio255534", "trackInfoItem", "infoTask", "lastBadUrl", true },
                { "Radio255535", "pendingItem", "currentTask", "lastBadUrl", true },
                { "Radio255538", "pendingItem", "pendingTask", "lastBadUrl", true } });
    }

    /**
     * The dialog text expected for the first station: bitrate 96 is set in serve(), max listeners
     * 100 is not set there.
     */
    private static final String FIGURES = "Station is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 100\n"
            + "Bitrate: 96 kbps";
    private final Context app = RuntimeEnvironment.getApplication();
    private final String name;
    private final String itemField;
    private final String taskField;
    private final String failedField;
    private final boolean showsTags;
    private StreamServer server;
    private AudioService audio;
    private ActivityController<Activity> controller;
    private Activity screen;
    private String[] files;
    private String[] titles;

    public ScreenJobsTest(String name, String itemField, String taskField, String failedField, boolean showsTags) {
        this.name = name;
        this.itemField = itemField;
        this.taskField = taskField;
        this.failedField = failedField;
        this.showsTags = showsTags;
    }

    @Before
    public void setUp() throws Exception {
        // Read before serve(), which serves the stations of this same array.
        files = strings("track_files");
        titles = strings("track_titles");
        serve();
        audio = Screens.bind(AudioService.class);
        start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audio.onDestroy();
        if (server != null) server.stop();
    }

    private void serve() throws Exception {
        server = Screens.serve(array("track_files"));
        server.title = "Night Song";
        server.bitrate = 96;
    }

    private void start() throws Exception {
        controller = Screens.launch(name);
        screen = controller.get();
        // Two stations from resources plus two from the .pls expansion.
        await(() -> count() == 4);
    }

    private int array(String suffix) {
        return app.getResources().getIdentifier(name + "_" + suffix, "array", app.getPackageName());
    }

    private String[] strings(String suffix) {
        return app.getResources().getStringArray(array(suffix));
    }

    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private Field field(String field) throws Exception {
        Field f = screen.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }

    private Object get(String field) throws Exception {
        return field(field).get(screen);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private int count() {
        return list().getAdapter() != null ? list().getAdapter().getItemCount() : 0;
    }

    private View row(int index) {
        // Measuring and laying out at 480 by 800 makes the layout manager create views, so
        // findViewByPosition finds the row; a row not laid out would be null.
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
        return list().getLayoutManager().findViewByPosition(index);
    }

    private View view(int id) {
        return screen.findViewById(id);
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

    private void click(int id, Callable<Boolean> done) throws Exception {
        view(id).performClick();
        await(done);
    }

    private MenuItem menuItem(int id) {
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menu(int id) {
        ((Toolbar) view(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Taps a mode indicator; no layout holds one, so a view with its id stands in. */
    private void indicator(int id) {
        View view = new View(screen);
        view.setId(id);
        ((View.OnClickListener) screen).onClick(view);
    }

    /** Long-presses a station and picks the context menu item with that title. */
    private void contextItem(int index, int title) {
        row(index).performLongClick();
        // The long press shows a platform AlertDialog listing the context items; the item whose
        // text equals the given string is clicked.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(title))) shadowOf(items).performItemClick(i);
        }
    }

    /** Waits until the track info lookup has ended and its dialog shows. */
    private Dialog info() throws Exception {
        // A lookup has ended when the item field is cleared and showingTrackInfo is set.
        await(() -> get(itemField) == null && (Boolean) get("showingTrackInfo"));
        return ShadowDialog.getLatestDialog();
    }

    /** Looks up a file (no station is one) as the context menu does, until its dialog or a toast shows. */
    private Dialog fileInfo(String url) throws Exception {
        field(itemField).set(screen, new AudioItem(url, "Goldberg", "", AudioItem.TrackType.FILE));
        screen.removeDialog(3); // made anew, so that Robolectric prepares it
        screen.showDialog(3);
        // A failed file lookup shows a toast instead of the dialog, which also ends the wait.
        await(() -> get(itemField) == null && (Boolean) get("showingTrackInfo") || ShadowToast.shownToastCount() > 0);
        return ShadowDialog.getLatestDialog();
    }

    /** Closes the info dialog; Robolectric's showDialog prepares a dialog only when it creates it, so it is dropped too. */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dismiss before the dialog is dropped, so the next showDialog(2) creates
        // and prepares it anew.
        ShadowLooper.idleMainLooper();
        screen.removeDialog(2);
    }

    private void assertFigures(Dialog info) {
        assertEquals(titles[0] + "\n\nNight Song", text(info, R.id.title_text));
        assertEquals(FIGURES, text(info, R.id.shoutcast_text));
    }

    /** Asks for the info of the second station, whose lookup fails: its title shows without figures. */
    private void failedInfo(boolean fetched) throws Exception {
        contextItem(1, R.string.audio_context_menu_track_info);
        // On the first failure a task is started; once the URL is remembered as failed no task is
        // made, so the field stays null.
        assertEquals(fetched, get(taskField) != null);
        Dialog info = info();
        assertEquals(files[1], get(failedField));
        assertEquals(titles[1], text(info, R.id.title_text));
        // A failed lookup hides the server figures and keeps only the title.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        closeInfo();
    }

    private String shared() {
        // Taking the next started activity consumes it, so a second share is read from its own
        // intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsTitleStationsAndControlsAndPlaysTheFirst() throws Exception {
        // For example "Radio255532".substring(9) gives "32", so the title must be "Radio 32".
        assertEquals("Radio " + name.substring(9), screen.getTitle().toString());
        assertEquals("Pls One", text(row(2), R.id.title_text));
        assertEquals(View.VISIBLE, view(R.id.music_controls).getVisibility());
        await(audio::isPlaying);
        assertEquals(files[0], audio.getCurrentItem().url);
        assertEquals(titles[0], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.stop).getVisibility());
    }

    @Test
    public void aTapOrPlayPlaysAndPauseBlinksAndStopStops() throws Exception {
        row(1).performClick();
        await(() -> audio.isPlaying() && audio.getCurrentItem().url.equals(files[1]));
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // 2100 ms of playback shows as "0:02".
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause, audio::isPaused);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        // While paused the time blinks: hidden after 500 ms, shown again after 1000 ms.
        idle(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.play, audio::isPlaying);
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        click(R.id.stop, audio::isStopped);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // Stop resets the time to 0:00 and empties the track title.
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheServersFiguresAndAFailedStationIsNotFetchedAgain() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFigures(info());
        closeInfo();

        server.stop();
        failedInfo(true);
        serve(); // back, yet the station whose lookup failed is not fetched again
        failedInfo(false);
        contextItem(0, R.string.audio_context_menu_track_info);
        assertFigures(info());
        closeInfo();
        // Radio255532 does not show tags, so its test ends here.
        if (!showsTags) return;
        String song = "http://127.0.0.1:8000/song.mp3";
        String broken = "http://127.0.0.1:8000/broken.mp3";
        // The artist is keyed by URL, the failure by data source; the failure must end in the
        // toast.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Glenn Gould");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertEquals("Glenn Gould", text(fileInfo(song), R.id.artist_text));
        closeInfo();
        fileInfo(broken);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() throws Exception {
        menu(R.id.share);
        assertEquals("Listening to " + titles[0] + " " + files[0], shared());
        contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + titles[1] + " " + files[1], shared());
    }

    @Test
    public void optionsMenuKeepsTheModesGoesToTheCurrentTrackStopsAndRefreshes() throws Exception {
        // The modes are stored in one preferences file shared by the screens, as well as in the
        // playing playlist.
        SharedPreferences prefs = screen.getSharedPreferences("com.syratec.AudioActivity", 0);
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // The indicators step on from the mode in force.
        indicator(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        indicator(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        indicator(R.id.indicator_shuffle);
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        await(audio::isStopped);

        menu(R.id.refresh);
        // While the EXPAND job runs the refresh item shows an action view, removed once the job
        // ends, leaving four stations.
        assertNotNull(menuItem(R.id.refresh).getActionView());
        assertEquals("com.syratec." + name + ".PlaylistManager.action.EXPAND", shadowOf(screen).peekNextStartedService().getAction());
        await(() -> menuItem(R.id.refresh).getActionView() == null);
        assertEquals(4, count());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
    }

    @Test
    public void aFileLookupGoesOnAfterARotationBeforeThePlaylistIsBack() throws Exception {
        // A pending file lookup is set before the screen is recreated, as on a rotation.
        field(itemField).set(screen, new AudioItem("song.mp3", "Goldberg", "", AudioItem.TrackType.FILE));
        screen = controller.recreate().get();
        // The system shows the restored progress dialog again, which starts the lookup.
        screen.showDialog(3);
        await(() -> get(itemField) == null);
    }

    @Test
    public void trackInfoAndStatusSurviveARotationAndThePlaylistIsSavedOnStopAndLoadedNext() throws Exception {
        contextItem(0, R.string.audio_context_menu_track_info);
        info();
        screen = controller.recreate().get();
        await(() -> count() == 4);
        assertTrue((Boolean) get("showingTrackInfo"));
        assertEquals(titles[0], text(R.id.track_title));
        // Robolectric leaves managed dialogs to the screen: show it as the system does once the state is restored.
        screen.showDialog(2);
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
        assertFigures(ShadowDialog.getLatestDialog());

        File saved = new File(screen.getFilesDir(), name + "_playlist.json");
        // Deleting the file first means its reappearance proves the save happened on stop.
        assertTrue(saved.delete());
        controller.pause().stop();
        await(saved::exists);
        controller.destroy();
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Replacing the second title with "Saved" lets the next opening prove its list came from
        // this file.
        Files.write(saved.toPath(), json.replace(titles[1], "Saved").getBytes("UTF-8"));
        // Without the server a new expansion would lose the stations.pls entries: the list must come from the file.
        server.stop();
        server = null;
        start();
        assertEquals("Saved", ((AudioListAdapter) list().getAdapter()).getItem(1).title);
        // Item 3 is still the expanded "Pls Two", taken from the file with the server gone.
        assertEquals("Pls Two", ((AudioListAdapter) list().getAdapter()).getItem(3).title);
    }
}
