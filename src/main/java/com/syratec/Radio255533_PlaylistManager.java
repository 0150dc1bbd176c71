/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts and a status name kept in shared preferences. The intent's
 * action picks the work: onHandleIntent hands load and save to loadPlaylist and savePlaylist, and
 * builds expanded playlists from four string-array resources itself. The last loaded or expanded
 * playlist sits in a static field that expand and save both start from, so one of those must have
 * succeeded first. Cancel is acted on in onStartCommand by setting flags that the worker checks
 * between steps, and static helpers read the persisted status so other components can ask what is
 * in progress.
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

public class Radio255533_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the four action strings and five broadcast strings; the extra keys below
     * use a different, shorter prefix.
     */
    private static final String ACTION_PREFIX ="com.syratec.Radio255533.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_STATUS = "com.syratec.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.syratec.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.syratec.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.syratec.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.syratec.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The prefix without its trailing dot, e.g. "com.syratec.Radio255533.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the enum constant's name and from which readStatus parses
     * it back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives a single service instance; only a successful load or expand replaces
     * it, and expand and save read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides touch these fields. This is the in-memory copy of
     * the status; error broadcasts carry its name.
     */
    private    volatile    PlaylistStatus                  status = PlaylistStatus.UNKNOWN;
    private    volatile    Playlist.PlaylistFile       playlistFile;
    private    volatile    Playlist.PlaylistBuilder  playlistExpander;
    /**
     * Set by the cancel action and checked by the load and expand paths.
     */
    private    volatile    boolean                         cancelled;
    private                LocalBroadcastManager  broadcastManager;

    public Radio255533_PlaylistManager() {
        super("Radio255533_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; without this extra, onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName){
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio255533_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null when the file is stale, cancelled, failed or throws. For example, with a max
     * age of 86,400,000 ms and a file stamped two days earlier, age is 172,800,000, which exceeds
     * the limit, so the status becomes STALE. A timestamp later than now gives a negative age and
     * also counts as stale.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs){
        PlaylistStatus newStatus;
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if(playlistFile != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // On a cancelled or failed load no status is set here, so it stays as the caller
                // left it and the caller decides what to broadcast.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist only if no cancel arrived during the
                    // load.
                    if(!cancelled) AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException notFound) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioExcept) {
                ioExcept.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Yields UNKNOWN when nothing has been stored yet; the stored string must be a constant name
     * as written by setStatus, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException from save. Only a completed save sets SAVED and sends the
     * saved broadcast with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName){
        if(playlist != null && fileName != null && !"".equals(fileName)){
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if(playlistFile == null){ return; }
            try{
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(playlistSaved);
                return;
            } catch (IOException ioExcept){
                ioExcept.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field, then writes with commit, which is synchronous, so by the time this
     * returns, readStatus in any other component sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which phase failed; the file name and playlist id are
     * added only when known.
     */
    private void broadcastError(String fileName, String playlistId){
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) { error.putExtra(EXTRA_FILENAME, fileName); }
        if(playlistId != null) { error.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist(){
        return(currentPlaylist);
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need only a
     * context, not the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper){
        return(readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Must be set here, before any onHandleIntent call, because every result path broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A save in progress is left running; a pending or running load is marked CANCELLED, and a
        // pending or running expansion is cancelled.
        if(status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())){
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(fileName != null && !"".equals(fileName)){
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back, and currentPlaylist is left
                    // as it was.
                    if(cancelled || (playlistFile != null && playlistFile.isCancelled())
                       || (playlistExpander != null && playlistExpander.isCancelled())){
                        // playlist loading or playlist expanding was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(playlist != null){
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced only on a successful load, before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, fileName);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    } else {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                        // LOADING when the file reported failure without throwing.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(playlistNotLoaded);
                    }
                } else {
                    // A missing or empty file name is treated as a loading error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist; if none has been loaded, the
                // else branch sends an error with neither file name nor id.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if(basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    // Each of these ids must name a string array resource, since all four are
                    // looked up below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty file name switches off the save-after-expanding request.
                    if(!"".equals(fileName)){
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if(res != null){
                            // The builder keeps the base playlist's id, and the metadata copied
                            // below carries over name, category, description and artwork, so only
                            // the track list changes, built from the four parallel arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if(playlistExpander != null){
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descrs = res.getStringArray(descrsResId);
                                String[] types = res.getStringArray(typesResId);
                                playlistExpander.name = basePlaylist.name;
                                playlistExpander.category = basePlaylist.category;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.artwork = basePlaylist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descrs, types).build();
                            }
                        }
                    }
                    // The expander's own cancel flag is checked before its result, matching the
                    // load path.
                    if(playlistExpander != null && playlistExpander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null){
                        // Status, AudioService, currentPlaylist and the broadcast are all updated
                        // before the optional save, so listeners see the expanded playlist even if
                        // saving then fails.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        currentPlaylist = expandedPlaylist;
                        broadcastManager.sendBroadcast(playlistExpanded);
                        if(save){
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current, loaded or expanded; savePlaylist sets SAVING
                // again itself.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null){ playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED; }
                if(playlistExpander != null){ playlistExpander.cancel(); }
                // stopSelf ends the service, so onDestroy also runs its own cancellation.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where the cancel branch of
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
