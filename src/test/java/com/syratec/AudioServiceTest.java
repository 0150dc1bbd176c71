/*
 * Drives AudioService directly through onStartCommand, with action intents that carry a track
 * index, against ShadowMediaPlayer, where three station URLs are each registered as 10000 ms long
 * with a 100 ms preparation delay. Every local broadcast the service sends is captured, and sent()
 * turns them into the sequence of one extra's values, so a test compares a whole state history as
 * one string. Time only moves when idle() advances the main looper, which is what lets preparation
 * finish and tracks end. setUp hands the service its playlist after creating it, and tearDown
 * destroys it so each test starts over.
 */
package com.syratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playback jobs of AudioService, with the MediaPlayer shadow playing three 10 s stations. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String URL = "http://127.0.0.1:8000/station";
    private static final String SCREEN = "com.syratec.Radio255532";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // All four actions share the com.syratec.broadcast. prefix; the one receiver records them
        // in order of arrival.
        for (String action : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" }) {
            filter.addAction("com.syratec.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The shadow player only accepts a data source that has registered media info. A duration
        // of 10000 ms and a 100 ms preparation delay are why tests idle 100 ms to reach Playing
        // and 10100 ms to reach the end of a track.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        playlist = new Playlist.PlaylistBuilder(SCREEN, "Radio 32").addTracks(new String[] { URL + 0, URL + 1, URL + 2 },
                new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
                new String[] { "stream", "stream", "stream" }).build();
        service = Robolectric.setupService(AudioService.class);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        service.onDestroy();
    }

    /**
     * Start id 1 is passed each time; idle(0) runs only what the command posted, without moving
     * the clock, so preparation is still pending afterwards.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.syratec.extra.TRACK_INDEX", index), 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The values of one extra over the broadcasts received so far. */
    private List<String> sent(String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // String.valueOf lets enum and int extras compare as text, for example a state extra
            // Playing becomes "Playing"; broadcasts without the extra are skipped.
            if (intent.hasExtra("com.syratec.extra." + extra)) values.add(String.valueOf(intent.getExtras().get("com.syratec.extra." + extra)));
        }
        return values;
    }

    @Test
    public void playsStationFromPlaylist() {
        // Right after the command only Preparing has been sent; the 100 ms preparation delay must
        // pass before Playing and the title of index 1, "Two", follow.
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing]", sent("STATE").toString());
        idle(100);
        assertEquals("[Preparing, Playing]", sent("STATE").toString());
        assertEquals("[Two]", sent("NOW_PLAYING_TEXT").toString());
        assertTrue(service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pausesAndResumes() {
        send(service.getPlayAction(), 0);
        // 3100 ms is the 100 ms preparation plus about 3000 ms of playback, which the pause
        // reports as SEEK_POSITION 3 and which the later Play resumes at.
        idle(3100);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        assertEquals("[3]", sent("SEEK_POSITION").toString());
        send(service.getPlayAction(), 0);
        assertEquals("[Preparing, Playing, Paused, Playing]", sent("STATE").toString());
        assertEquals(3, service.getPosition());

        // A screen that sets the flag off has the track prepared afresh.
        send(service.getPauseAction(), 0);
        // With the flag cleared the paused player is not resumed, so Play goes back to Preparing
        // instead of Playing.
        service.setPrepared(false);
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
    }

    @Test
    public void stops() {
        send(service.getPlayAction(), 0);
        idle(100);
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // After stop the position reads -1, and the foreground state is left.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void advancesByRepeatAndShuffle() {
        send(service.getPlayAction(), 1);
        // Starting at index 1, 10100 ms covers preparation and the full 10000 ms track, so
        // playback moves to 2; after the last track, with repeat off, the service stops.
        idle(10100);
        assertEquals(2, playlist.getCurrentIndex());
        idle(10100);
        assertTrue(service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS the end of index 2 wraps to 0, and Previous from 0 wraps back to 2.
        idle(10100);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK both the end of the track and Next keep index 2.
        idle(10100);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With SHUFFLE, Next is expected to leave index 2 and to start preparing the new track.
        send(service.getNextAction(), 0);
        assertNotEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
    }

    @Test
    public void failingSourceGivesError() {
        // The registered exception makes the data source fail for station One; the error message
        // names its title, and the last state is Stopped whatever states came before it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + 0), new IOException("refused"));
        send(service.getPlayAction(), 0);
        assertEquals("[Could not play One]", sent("ERROR_MESSAGE").toString());
        assertEquals("Stopped", sent("STATE").get(sent("STATE").size() - 1));
    }

    @Test
    public void notificationOpensScreen() throws Exception {
        send(service.getPlayAction(), 0);
        idle(100);
        // The foreground notification's content intent is expected to open the screen named by the
        // playlist id, marked with fromNotification.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        content.send();
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(SCREEN, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void loadsMissingPlaylistThroughItsManager() {
        // With no playlist, the play intent carries the playlist id and a PendingIntent that the
        // service fires to start the manager's load; the static onPlaylistLoaded then hands the
        // playlist over and playback begins at the requested index 2.
        service.setPlaylist(null);
        Intent load = Radio255532_PlaylistManager.createLoadIntent(app, "Radio255532_playlist.json");
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.syratec.extra.TRACK_INDEX", 2)
                .putExtra("com.syratec.extra.PLAYLIST_ID", SCREEN)
                .putExtra("com.syratec.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        AudioService.onPlaylistLoaded(playlist);
        idle(100);
        assertTrue(service.isPlaying());
        assertEquals(2, playlist.getCurrentIndex());
    }
}
