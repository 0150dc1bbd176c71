/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, building an
 * expanded playlist from resource string arrays, and saving the current playlist. Each step writes
 * a PlaylistStatus through setStatus into private SharedPreferences, so the static helpers such as
 * getStatus and isLoading can read it from any ContextWrapper. Results go out as local broadcasts,
 * and a loaded or expanded playlist is kept in the static sCurrentPlaylist. EXPAND and SAVE both
 * start from sCurrentPlaylist, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled
 * at once in onStartCommand on the main thread, which cancels the in-flight file or builder and
 * stops the service.
 */
package com.syratec;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio255537_PlaylistManager extends IntentService {

    /**
     * Joined with "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL" to form the
     * accepted actions; getPrefix exposes it so senders can build the same strings.
     */
    private static final String ACTION_PREFIX = "com.syratec.Radio255537.PlaylistManager.";
    /**
     * Receivers listen for this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.syratec.Radio255537.PlaylistManager.broadcast.";
    private static final String PREFERENCES_NAME = "com.syratec.Radio255537.PlaylistManager";
    /**
     * setStatus stores the enum's name under this key, and getStatus turns it back with valueOf,
     * so the stored string must stay a valid constant name.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Extra keys use a different prefix from the actions, so senders must use these exact strings.
     */
    private static final String FILENAME_EXTRA = "com.syratec.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA = "com.syratec.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.syratec.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA = "com.syratec.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.syratec.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
            "com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
            "com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day. Used only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static so the playlist outlives this service instance. It is written on the worker thread by
     * onHandleIntent and by setCurrentPlaylist, and read by getCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Within one instance it is only ever set to true.
     */
    private volatile boolean cancelRequested;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the builder or file that the
     * worker thread is using.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value given to setStatus. broadcastError and the not-loaded broadcast copy
     * it into STATUS_EXTRA.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio255537_PlaylistManager() {
        super("Radio255537_PlaylistManager");
    }

    //region STATIC

    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the intent to put in PlaylistManager for loading a playlist.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // A max age of 0 turns off the age check, unlike the one-day default that applies when the
        // extra is absent.
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio255537_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREF,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, so this stays true through both phases.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    //endregion

    //region NON-STATIC

    /**
     * @param maxAgeMilliSecs Max age in milliseconds. If file is older, it will be ignored. A value of 0 means no
     *                        limit.
     * @return The Playlist corresponding to the filename, or null if it isn't available.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null on cancel, failure, stale file or exception. The status it sets tells these
        // cases apart, except that a cancelled or failed file leaves the status at LOADING.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long fileAge = now - playlistFile.timestamp;

                    // A timestamp in the future also counts as stale. For example, with a max age
                    // of 86,400,000 ms and a file stamped 90,000,000 ms ago, the age exceeds the
                    // limit and no playlist is returned.
                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
                        // File is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The status is already FRESH, but AudioService is only told when no
                        // cancel has arrived.
                        if (!cancelRequested) AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to the file with the given filename and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist was saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError adds the filename only when it is not null.
        broadcastError(filename, null);
    }

    /**
     * Sets the status and stores it so the client can read it later.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows, and a receiver calling getStatus sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra carries the current status, so callers set the status before calling this.
        intent.putExtra(STATUS_EXTRA, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }
    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, since every result is sent through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled, so a write is not abandoned part way. Only a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Attempt to load the file
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra means a one-day limit, while 0 means no limit.
                long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If the load was cancelled, report it and return
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        sCurrentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // if the file reported failure.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later setCurrentPlaylist cannot change the playlist partway
                // through the expansion.
                Playlist currentPlaylist = sCurrentPlaylist;

                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = currentPlaylist.id;
                    // The four ids default to 0. Callers must pass real string-array ids, because
                    // all four are read with getStringArray.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId =
                            intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA,
                            0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename disables saving, but a null filename passes this test, so
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelRequested) {
                        // Bail early because client cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            playlistBuilder =
                                    new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy playlist metadata to builder
                                playlistBuilder.name = currentPlaylist.name;
                                playlistBuilder.artwork = currentPlaylist.artwork;
                                playlistBuilder.description = currentPlaylist.description;
                                playlistBuilder.category = currentPlaylist.category;

                                // Keeps the current playlist's id, name, artwork, description and
                                // category, with tracks built from the four parallel arrays.
                                playlist = playlistBuilder.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If expanding was cancelled, report it and return
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist means a later SAVE writes the expanded
                        // version.
                        sCurrentPlaylist = playlist;
                        broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        if (saveAfterExpanding) {
                            // savePlaylist() broadcasts the result itself
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // has neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(sCurrentPlaylist, filename);
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Nothing to do - it was handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can take
        // effect while onHandleIntent is still busy with an earlier request.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelRequested = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
