/*
 * Runs playlist jobs off the main thread as an IntentService: each queued intent loads a playlist
 * file from disk, expands the current playlist with tracks taken from resource string arrays, or
 * saves it. Results go out as local broadcasts. Progress is kept in a volatile field and also
 * written to private shared preferences, so other components can poll it through readStatus and
 * the is* helpers without binding. A CANCEL intent is caught in onStartCommand on the main thread,
 * where it sets a flag and marks the active loader or builder cancelled. The loaded or expanded
 * playlist lives in a static field that outlives any one service instance.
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

public class Radio255535_PlaylistManager extends IntentService {

	private static final String ACTION_START_PREFIX = "com.syratec"
			+ ".Radio255535.PlaylistManager.action.";

	private static final String ACTION_BROADCAST_PREFIX = "com.syratec"
			+ ".Radio255535.PlaylistManager.broadcast.";

	private static final String ACTION_LOAD = ACTION_START_PREFIX + "LOAD";

	private static final String ACTION_EXPAND = ACTION_START_PREFIX + "EXPAND";

	private static final String ACTION_SAVE = ACTION_START_PREFIX + "SAVE";

	private static final String ACTION_CANCEL = ACTION_START_PREFIX + "CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * Public so receivers can read the status name carried by error and not-loaded broadcasts; the
	 * extra keys use a shorter prefix than the action strings.
	 */
	public static final String EXTRA_STATUS = "com.syratec"
			+ ".PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILE = "com.syratec"
			+ ".PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.syratec"
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE = "com.syratec"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER = "com.syratec"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_ARRAY = "com.syratec"
			+ ".PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_ARRAY = "com.syratec"
			+ ".PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_ARRAY = "com.syratec"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_ARRAY = "com.syratec"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the IntentService worker thread; every write also goes to preferences through
	 * setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Reused for both loading and saving, which is why onDestroy checks the status before
	 * cancelling it.
	 */
	private volatile Playlist.PlaylistFile loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a CANCEL intent and never cleared by this class; the load and expand paths check
	 * it between steps.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so a playlist loaded by one service instance is still available after that instance
	 * stops and to callers of getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Radio255535_PlaylistManager() {
		super("Radio255535_PlaylistManager");
	}

	/**
	 * Creates an intent to load a playlist file in the background.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent result = new Intent(ACTION_LOAD, null, context,
				Radio255535_PlaylistManager.class);

		result.putExtra(EXTRA_FILE, filename);
		// A max age of 0 means no age limit in loadPlaylist; an intent without this extra would
		// instead get the one-day default applied in onHandleIntent.
		result.putExtra(EXTRA_MAX_AGE, 0l);

		return result;
	}

	/**
	 * Loads the playlist object info from an existing playlist file on disk.
	 * 
	 * @param filename Complete path to the file on disk.
	 * @param maxAgeInMillis Maximum age of file in milliseconds since created,
	 * or no limit if zero or negative.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

		Playlist result = null;

		// Stored in the field before loading starts, so onStartCommand or onDestroy can mark it
		// cancelled while load is still running.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the file is read, so the read time does not count
				// toward the file's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status, so it stays
				// at whatever the caller set, normally LOADING.
				if (!(loader.isCancelled() || loader.isFailed())) {
					long ageMillis = nowMillis - loader.timestamp;
					// For example, with a one-day limit of 86,400,000 ms, a file stamped two hours
					// ago has age 7,200,000 and is FRESH. A timestamp in the future gives a
					// negative age, which counts as STALE whenever a limit is set.
					if (maxAgeInMillis > 0 && (ageMillis < 0
							|| ageMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified only if no cancel arrived during the load.
						if (!cancelled) AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Queries this manager to find out its current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.syratec.Radio255535.PlaylistManager", Context.MODE_PRIVATE);

		// Returns UNKNOWN when nothing has been stored yet, for example before the first job runs.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		// Stops before "action." and "broadcast.", so this single prefix matches both the start
		// actions and the broadcast actions.
		return "com.syratec.Radio255535.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist object to a playlist file on disk.
	 * 
	 * @param playlist The playlist to save.
	 * 
	 * @param filename Complete path to the file on disk.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Stays false on a null playlist, a null or empty filename, or an IOException, and each of
		// these ends in ERROR_SAVING plus an error broadcast.
		boolean saved = false;

		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				loader = new Playlist.PlaylistFile(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						saved = true;
						setStatus(PlaylistStatus.SAVED);
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_SAVED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra(EXTRA_FILE, filename);
						broadcastManager.sendBroadcast(result);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.syratec.Radio255535.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is already updated when the
				// broadcast that follows is sent.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that is current at that point, such as ERROR_SAVING or
		// CANCELLED_LOADING, so receivers learn which step ended the job.
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILE, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Convenience method to check if manager is expanding the current playlist.
	 * 
	 * @return True if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check if manager is loading or expanding a
	 * playlist.
	 * 
	 * @return True if the current playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check if manager is saving the current playlist.
	 * 
	 * @return True if the status is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as saving, so callers see this as true for the whole time an
		// expansion is running.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Don't interrupt the loader while it is saving.
		if (status != PlaylistStatus.SAVING) {
			// The loader is left alone during SAVING so a partly written file is not cut off; the
			// expander, by contrast, is cancelled whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/*
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILE);
				// Without the extra the default is one day; createLoadIntent always passes 0,
				// which means no limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and takes priority over any
					// playlist that was loaded.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						result.putExtra(EXTRA_FILE, filename);
						result
							.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(result);
					} else {
						Intent result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILE, filename);
						broadcastManager.sendBroadcast(result);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				final Resources resources;
				Playlist expandedPlaylist = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					String filename = null;
					int filesArrayId = intent.getIntExtra(EXTRA_FILES_ARRAY, 0);
					int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_ARRAY, 0);
					int descrsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_ARRAY, 0);
					int typesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_ARRAY, 0);
					filename = intent.getStringExtra(EXTRA_FILE);
					// A null filename passes this test, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) saveAfterExpanding
						= intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
					// This early check returns before any resources are read or a builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ((resources = getResources()) != null) {
						// The builder keeps the current playlist's id and name, and it copies the
						// source and URL fields below, so the expanded playlist replaces the
						// current one under the same identity.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist
							.name);
						if (expander != null) {
							String[] files = resources
								.getStringArray(filesArrayId);
							String[] titles = resources
									.getStringArray(titlesArrayId);
							String[] descrs = resources
									.getStringArray(descrsArrayId);
							String[] types = resources
									.getStringArray(typesArrayId);
							expander.source = playlist.source;
							expander.urlFormat = playlist.urlFormat;
							expander.urlPrefix = playlist.urlPrefix;
							expander.urlSuffix = playlist.urlSuffix;
							// The four arrays are passed to the builder side by side as files,
							// titles, descriptions and types.
							expandedPlaylist = expander.addTracks(files, titles, descrs, types)
								.build();
						}
					}
					// A cancel sent from onStartCommand during build takes priority over a
					// finished result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist before any broadcast
						// receiver hears about it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current playlist before the
						// optional save, which then reports SAVED or ERROR_SAVING.
						currentPlaylist = expandedPlaylist;
						broadcast
							.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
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
				// Set here and again inside savePlaylist; the save uses whichever playlist is
				// current when this job runs, not when it was queued.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILE);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags,
			int startId) {

		// CANCEL is handled here because onHandleIntent would only reach it after the jobs queued
		// ahead of it. The intent is still passed to super below, so it is queued as well, and
		// onHandleIntent ignores it there.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels any loader or builder that is
			// still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
