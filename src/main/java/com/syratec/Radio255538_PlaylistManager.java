/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from
 * four string-array resources, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts whose extras carry the filename, playlist id or status name, and AudioService
 * is told directly of loaded and expanded playlists. The static currentPlaylist is the hand-off
 * between actions, so EXPAND and SAVE act on whatever was stored last. Each status change is also
 * written to shared preferences, which lets the static isLoading, isSaving and isExpanding queries
 * answer without a service instance, while CANCEL is acted on in onStartCommand on the main
 * thread, ahead of the queue.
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

public class Radio255538_PlaylistManager extends IntentService {
	// static class variables
    private static Playlist currentPlaylist;

    // instance variables
    private volatile boolean cancelled;
    /**
     * File object of the current load or save; onStartCommand and onDestroy may mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistStore;
    /**
     * Builder of the current expansion, kept in a field so a cancel can reach it while it builds.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status passed to setStatus; the STATUS extra of each broadcast is
     * read from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio255538_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio255538_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads; an
     * intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent("com.syratec.Radio255538.PlaylistManager.action.LOAD", null, packageContext, Radio255538_PlaylistManager.class);
        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist, or null when the file is cancelled, failed, stale, missing or
     * unreadable. Only the stale, missing and I/O error cases set a status here; a cancelled or
     * failed file returns with the status the caller set, LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore == null) return null;
        PlaylistStatus newStatus = PlaylistStatus.ERROR_LOADING;
        Playlist playlist = null;
        try {
            // Taken before load so the time spent reading the file does not count toward its age.
            long currentMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.isFailed()) return playlist;
            long ageMillis = currentMillis - playlistStore.timestamp;
            // A negative age means the stored timestamp lies in the future and also counts as
            // stale. Example: maxAgeMillis 86,400,000 and a file written two days earlier gives an
            // age of 172,800,000, so the status becomes STALE and null is returned.
            if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                newStatus = PlaylistStatus.STALE;
            } else {
                playlist = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is not told when a CANCEL arrived during the load, but the playlist
                // is still returned.
                if (!cancelled) AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            // Any other I/O failure keeps the ERROR_LOADING default.
            e.printStackTrace();
        }
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Reads the status the service last committed, so any component of the app can ask without
     * binding to the service. An absent key gives UNKNOWN; a stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.syratec.Radio255538.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS")) return status;
        status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Prefix shared by the action and broadcast names in this class; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.syratec.Radio255538.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename, else it reports ERROR_SAVING through an
     * ERROR broadcast. SAVING is set before the write so that onDestroy leaves this file object
     * uncancelled while it writes.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new Playlist.PlaylistFile(playlist);
        if (playlistStore == null) return;
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so broadcasts built afterwards carry the new status; commit writes
     * synchronously, so readStatus elsewhere sees the value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.syratec.Radio255538.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * The current status is sent as the error reason, so callers set the failure status before
     * calling; a null filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.syratec.Radio255538.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syratec.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
			intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
		}
        if (playlistId != null) {
			intent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING is included because an expansion can end in a save of the expanded playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every result path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but a save in progress is left to finish its write.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("com.syratec.Radio255538.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is set first so isLoading reports true while the file is read, even when the
            // filename then turns out to be empty.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel may show up as the flag set in onStartCommand or as either worker object
            // marked cancelled; any one of them outranks a loaded result.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The STATUS extra tells listeners why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
            // when the file came back cancelled or failed.
            if (playlist == null) {
                Intent notLoaded = new Intent();
                notLoaded.setAction("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                notLoaded.putExtra("com.syratec.PlaylistManager.extra.STATUS", status.name());
                notLoaded.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoaded);
                return;
            }
            Intent loaded = new Intent();
            loaded.setAction("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before the broadcast so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            loaded.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
            loaded.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(loaded);
            return;
        }
        if ("com.syratec.Radio255538.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the static current playlist; with none set it falls through to
            // ERROR_EXPANDING broadcast with no filename or id.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                // Each id names a string-array resource; a missing extra defaults to 0.
                int filesResId =
                        intent.getIntExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                        intent.getIntExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        intent.getIntExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        intent.getIntExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, and the later savePlaylist call then
                // reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(playlistId, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String[] filenames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artwork = sourcePlaylist.artwork;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.options = sourcePlaylist.options;
                            expandedPlaylist =
                                    playlistExpander.addTracks(filenames, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }
                // Checked after building, because a CANCEL from onStartCommand can cancel the
                // builder while addTracks or build runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // AudioService hears of the expansion before the broadcast, and
                    // currentPlaylist is replaced before receivers run.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expanded = new Intent();
                    expanded.setAction("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expanded.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expanded);
                    // The save runs inside this same intent, so the status moves on from EXPANDED
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.syratec.Radio255538.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds now; with none set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }
        // The cancel already took effect in onStartCommand when this intent arrived, so the queued
        // copy has nothing left to do.
        if ("com.syratec.Radio255538.PlaylistManager.action.CANCEL".equals(action)) {
			return;
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.syratec.Radio255538.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
                if (playlistExpander != null) {
					playlistExpander.cancel();
				}
                // Stopping the service leads to onDestroy, which repeats the cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
} // Radio255538_PlaylistManager
