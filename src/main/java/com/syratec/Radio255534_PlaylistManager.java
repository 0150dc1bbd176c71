/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, chosen by the
 * LOAD, EXPAND, SAVE and CANCEL actions of the incoming intent. Each step records its progress
 * through setStatus, which writes the status to a volatile field and to SharedPreferences, so
 * static helpers such as getStatus and isLoadingOrExpanding can read it from any context. Loaded
 * or expanded playlists replace the static currentPlaylist, which EXPAND and SAVE then read, so
 * those actions need an earlier LOAD or setCurrentPlaylist call. Results go out as local
 * broadcasts. CANCEL is acted on in onStartCommand on the main thread, which sets a flag and
 * cancels the file or builder in flight; the worker checks these after each step.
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

public class Radio255534_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast copy its name into their extras.
	 */
	private   volatile PlaylistStatus  status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL in onStartCommand and never reset, so once set, every later intent
     * handled by this instance sees it as cancelled.
     */
    private    volatile boolean cancelled = false;
    /**
     * Holds the load or save currently in flight so that onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private   volatile Playlist.PlaylistFile    playlistFile = null;
    private   volatile Playlist.PlaylistBuilder playlistBuilder = null;
    private LocalBroadcastManager       broadcastManager;
    /**
     * Static, so it outlives any single service instance and is shared by the static accessors and
     * every queued intent.
     */
    private static Playlist currentPlaylist = null;

	public Radio255534_PlaylistManager() {
		super("Radio255534_PlaylistManager");
    }

    /**
     * A max age of 0 switches the age check in loadPlaylist off; an intent built elsewhere without
     * this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.syratec.Radio255534.PlaylistManager.action.LOAD", null, context, Radio255534_PlaylistManager.class);
        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    /**
     * Returns null when the load was cancelled or failed, when the file is too old, or when
     * reading threw. A cancelled or failed load returns without a new status, leaving LOADING in
     * place. Example: startTime 10,000, timestamp 4,000, maxAgeMillis 5,000 gives an age of 6,000,
     * which exceeds the limit and yields STALE; a timestamp later than startTime gives a negative
     * age and is also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the load so that time spent reading the file does not count toward
                // the file's age.
                long startTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.isFailed())
                {
                    return playlist;
                }
                long lastModified = playlistFile.timestamp;
                long modificationAge = startTime - lastModified;
                // A non-positive max age accepts the file regardless of its age
                if (maxAgeMillis > 0L && (modificationAge < 0L || modificationAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistFile.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent sets
                // currentPlaylist and sends PLAYLIST_LOADED.
                if (!cancelled) AudioService.onPlaylistLoaded(playlist);

                return playlist;
            }
            catch (FileNotFoundException e)
            {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Every path through the try block returns, so this is reached only after one of the
            // catches has chosen NOT_FOUND or ERROR_LOADING.
            setStatus(playlistStatus);
        }

        return playlist;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The status is read from disk rather than from the instance field, so static callers can
        // query it with no service running.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.syratec.Radio255534.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    public static String getActionPrefix() { return "com.syratec.Radio255534.PlaylistManager."; }
	/**
	 * Lets callers seed the playlist that a later EXPAND or SAVE works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
   	}

    /**
     * A null playlist, a null or empty filename, and an IOException from save all end in
     * ERROR_SAVING plus an error broadcast; only a successful save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step runs and
     * static readers in other components see it straight away.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences("com.syratec.Radio255534.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Receivers tell failures apart by the STATUS extra, which reflects the status set just before
     * this call; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.syratec.Radio255534.PlaylistManager.broadcast.ERROR");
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
    /**
     * Like the two helpers below, this reads the persisted status, so it works without a reference
     * to a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast path can use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    /**
     * A save in progress is left to finish rather than marked cancelled, while a builder still
     * pending or running is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            // LOAD sets LOADING first, so static readers see the load as in progress before any
            // file work starts.
            if ("com.syratec.Radio255534.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
                // One day, used only when the intent has no max-age extra.
                long maxAgeMillis = intent.getLongExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancellation signals turns the outcome into
                    // CANCELLED_LOADING, even when a playlist was already loaded.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so receivers of PLAYLIST_LOADED can fetch it
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }
                    // STATUS tells why: NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
                    // the file reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                }

                // Reached only when the filename extra is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if ("com.syratec.Radio255534.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String origPlaylistId = basePlaylist.id;

                    boolean saveAfterExpanding = false;
                    Playlist expandedPlaylist = null;

                    int filesResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, so the save flag can still be read;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(saveFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (playlistBuilder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the base playlist so the expanded one
                                // differs only in its tracks.
                                playlistBuilder.description = basePlaylist.description;
                                playlistBuilder.artwork = basePlaylist.artwork;
                                playlistBuilder.category = basePlaylist.category;
                                playlistBuilder.source = basePlaylist.source;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    }

                    // onStartCommand or onDestroy may cancel the builder from the main thread
                    // while addTracks and build run here.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }
                    // Null when getResources returned null, so no builder was made.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This call happens before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Runs after the EXPANDED broadcast, so the SAVING and SAVED or
                        // ERROR_SAVING statuses replace EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }
                // Reached when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.syratec.Radio255534.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here marks the request as
                // saving even before the arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME"));
            } else if ("com.syratec.Radio255534.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
	}

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
     * waiting in the queue behind the work it cancels; the intent is still passed on to the
     * superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.syratec.Radio255534.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Sets the state field directly, which the loader checks through isCancelled.
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
