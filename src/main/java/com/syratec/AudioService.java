/*
 * Keeps one MediaPlayer for the current track of a Playlist and drives it from start commands. A
 * PLAY for a playlist the service doesn't hold sends the playlist's load intent and waits. It
 * resumes when the manager reports the loaded playlist through the static hooks, which run on the
 * main thread against the running instance. Every state change goes through setState, which copies
 * the state into the playlist, broadcasts it with the player type and moves the service into or
 * out of the foreground. Bound clients read the same state through the getters.
 */
package com.syratec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a screen's playlist in the background with MediaPlayer: a station's stream address or an
 * asset file in the playlist's folder. Screens bind to it, send it the actions below and listen to
 * its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Stopped is both the starting state and the state after any reset or failure.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.syratec.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.syratec.audio.action.PAUSE";
    static final String ACTION_STOP = "com.syratec.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.syratec.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.syratec.audio.action.NEXT";
    static final String EXTRA_PLAYER_TYPE = "com.syratec.extra.PLAYER_TYPE";
    /**
     * startForeground does not accept 0, so this id must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the playlist managers' hooks. */
    private static AudioService instance;

    /** The PLAYER_TYPE value of the last request, sent back with each state change. */
    public int playerType = PlayerType.STREAM.value;

    /**
     * Null until a PLAY loads a playlist or a client sets one, which is why every action checks
     * it.
     */
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /** The player holds the current track prepared, so a PLAY of it while paused resumes it. */
    private boolean prepared;
    /** A PLAY waiting for its playlist to be loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * The track index to play once the pending playlist arrives.
     */
    private int pendingIndex;

    /** A playlist manager loaded this playlist from its file. */
    public static void onPlaylistLoaded(Playlist playlist) {
        keepInStep(playlist);
    }

    /** A playlist manager expanded this playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        keepInStep(playlist);
    }

    /** Takes the playlist when it is the service's own or the one a PLAY waits for (same id). */
    private static void keepInStep(final Playlist playlist) {
        // Posting to the main looper moves a manager's call, from whatever thread it comes on,
        // onto the thread where onStartCommand also runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the posted task runs: if the service has been destroyed by then, it is
                // null and the playlist is dropped.
                AudioService service = instance;
                if (service == null || playlist == null) return;
                // A waiting PLAY comes first and clears the wait before playing, so a later load
                // with the same id goes to the else branch.
                if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    service.play(service.pendingIndex);
                } else if (playlist.isSamePlaylist(service.playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Releases the player before clearing instance, so a hook posted later finds null and does
        // nothing.
        release();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra("com.syratec.extra.TRACK_INDEX", 0);
            String id = intent.getStringExtra("com.syratec.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.syratec.extra.PLAYLIST_LOAD_INTENT");
            // Loading happens only when a load intent is given and either nothing is held or the
            // id names another playlist. For example, holding "A", a request for "B" waits, while
            // a request for "A" or with a null id plays from the held playlist.
            if (loadIntent != null && (playlist == null || (id != null && !id.equals(playlist.id)))) {
                // Not this playlist: its manager loads it and onPlaylistLoaded plays the track.
                pendingPlaylistId = id;
                pendingIndex = index;
                String title = intent.getStringExtra("com.syratec.extra.TITLE");
                // Shows the incoming title at once while the playlist loads.
                if (title != null) setNowPlayingText(title);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent fails right away: ERROR is broadcast and playback is
                    // reset.
                    fail(e.getMessage());
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            resetPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Plays only when the playlist reports that it moved; at the edge of the playlist
            // nothing happens.
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Copies the current state into the new playlist so that it is right from the start.
        if (playlist != null) playlist.playbackState = state;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** A track is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    /** Seconds played of the current track, -1 when none has started. */
    public int getPosition() {
        // Preparing and Stopped both give -1; while playing, 83,500 ms gives 83.
        return isPlaying() || isPaused() ? player.getCurrentPosition() / 1000 : -1;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    /** False makes the next PLAY prepare its track afresh instead of resuming it. */
    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    /** Stops playback at once and lets the track start over. */
    public void resetPlayback() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void play(int index) {
        // An index outside the playlist is ignored, with nothing broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        // Resumes only when the same track (same url and title) is paused in a prepared player.
        // Any other case starts the track over, including the same track after a stop.
        if (prepared && isPaused() && AudioItem.isSameItem(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released before a new one is built, so only one player exists at a
        // time.
        release();
        currentItem = playlist.getCurrentItem();
        // TRACK_CHANGED is sent before preparing, even if the new track later fails.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.syratec.broadcast.TRACK_CHANGED"));
        setNowPlayingText(currentItem.title);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist folder plus the url: folder "radio" and url
                // "a.mp3" give "radio/a.mp3". openFd needs the asset stored uncompressed.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // The state is set before prepareAsync; onPrepared later moves it to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            // IOException covers a missing asset or a bad address; the message names the track.
            fail(getString(R.string.audio_error_playing, currentItem.title));
        }
    }

    private void pause() {
        // Only a playing track is paused, so a PAUSE during Preparing is dropped.
        if (!isPlaying()) return;
        player.pause();
        setState(PlaybackState.Paused);
        Intent intent = new Intent("com.syratec.broadcast.POSITION_CHANGED");
        // The position is read after pausing, so it is where playback stopped, in seconds.
        intent.putExtra("com.syratec.extra.SEEK_POSITION", getPosition());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Marks the player as holding the track, which play needs in order to resume after a
        // pause.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end, goes on by the playlist's repeat and shuffle modes, or stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // next decides, given TRACK_ENDED, whether and where to move; false ends playback.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            resetPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_playing, currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Broadcasts first and then resets, so receivers get ERROR before the Stopped state.
     */
    private void fail(String message) {
        Intent intent = new Intent("com.syratec.broadcast.ERROR");
        intent.putExtra("com.syratec.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        resetPlayback();
    }

    private void release() {
        // prepared is cleared even when there is no player, so a later PLAY cannot try to resume.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.syratec.extra.NOW_PLAYING_TEXT", text);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Records and broadcasts the state; while playing the service runs in the foreground. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent("com.syratec.broadcast.STATE_CHANGED");
        intent.putExtra("com.syratec.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        if (newState == PlaybackState.Playing) {
            // Each change to Playing calls startForeground again, which also refreshes the
            // notification's title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            // Paused keeps the foreground and its notification; only Stopped removes both.
            stopForeground(true);
        }
    }

    /** Shows the now-playing text; a tap reopens the screen that owns the playlist. */
    private Notification buildNotification() {
        String channel = getString(R.string.audio_manager_notification_channel);
        // Channels exist only on Android 8.0 (O) and later; creating an existing channel again
        // updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // playlist.id is used as the screen's class name; SINGLE_TOP reuses that screen when it is
        // already on top.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification_playback)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }
}
