/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a file into the static current
 * playlist. EXPAND rebuilds that current playlist with tracks taken from string-array resources,
 * and can save it afterwards. SAVE writes the current playlist to a file. Every status change is
 * also written to shared preferences, so other components can ask for it through the static
 * readers. CANCEL is handled on the main thread in onStartCommand, where it sets volatile flags
 * that the worker thread checks.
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

/**
 * A service for loading, expanding, and saving playlists.
 * <p>
 * This service detects if playlists are out of date using the last
 * modified date.
 */
public class Radio255532_PlaylistManager extends IntentService {

	/**
	 * File loader or saver for the job now running; each load and save replaces it. It is volatile
	 * because onStartCommand and onDestroy run on the main thread and mark it cancelled while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Builder for the current EXPAND job. The main thread may cancel it in onStartCommand or
	 * onDestroy while the worker thread is building.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Localbroadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds an explicit LOAD intent for this service, for a caller to pass to startService.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent("com.syratec.Radio255532.PlaylistManager.action.LOAD", null,
				packageContext, Radio255532_PlaylistManager.class);
		intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);

		// A max age of 0 skips the staleness check.
		intent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Set by a CANCEL intent in onStartCommand. Nothing in this class clears it, so it stays true
	 * for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable; only a fresh
	 * file yields a playlist. On a cancelled or failed load no status is set here, so the caller's
	 * LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null) {
			return playlist;
		}
		try {
			long thisLoadStartMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			// The start time is taken before loading. If the file's timestamp is 2 hours older
			// than that, the age is 7,200,000 ms, which passes a one-day limit of 86,400,000 ms. A
			// timestamp later than the start gives a negative age and also counts as stale.
			long ageInMillis = thisLoadStartMillis - loader.timestamp;
			if (maxAgeMilliSecs > 0) {
				if ((ageInMillis < 0) || (ageInMillis > maxAgeMilliSecs)) {
					// return a null playlist
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = loader.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist only if no CANCEL has arrived during the
			// load.
			if (!cancelled) AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads playlist status from preferences.
	 * 
	 * @param context
	 *            Context to read saved preferences.
	 * @return old playlist status, if any, otherwise, PlaylistStatus.UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus oldStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.syratec.Radio255532.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String oldStatusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// Enum valueOf throws IllegalArgumentException if the stored text does not name a
				// PlaylistStatus constant.
				oldStatus = PlaylistStatus.valueOf(oldStatusStr);
			}
		}
		return oldStatus;
	}

	/**
	 * A static field to store the current playlist.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		// LOAD and EXPAND set this on success, and SAVE and EXPAND read it. It is static, so it
		// outlives this service instance and is shared with any caller.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads playlist 'expanding' from shared preferences.
	 * 
	 * @param context
	 *            Context to read saved preferences.
	 * @return true if expanding, or false if not expanding, invalid status
	 *         preferences.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads playlist 'loading' or 'expanding' from shared preferences.
	 * 
	 * @param context
	 *            Context to read saved preferences.
	 * @return true if loading or expanding, otherwise false.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads playlist 'saving' or 'expanding' from shared preferences.
	 * 
	 * @param context
	 *            Context to read saved preferences.
	 * @return true if saving or expanding, otherwise false.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Prefix shared by the action and broadcast names of this service.
	 */
	public static String getActionPrefix() {
		return "com.syratec.Radio255532.PlaylistManager.";
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
		// below.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// onDestroy reads this loader but does not cancel it while status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or an IOException. The error broadcast carries ERROR_SAVING and
		// the filename, which may be null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves playlist status to preferences for later retrieval.
	 * 
	 * @param status
	 *            Status to save.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.syratec.Radio255532.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Status of this playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Constructs the playlist manager service.
	 */
	public Radio255532_PlaylistManager() {
		super("Radio255532_PlaylistManager");
	}

	/**
	 * Broadcasts an error to subscribing activities.
	 * 
	 * @param filename
	 *            source of playlist load error, or null.
	 * @param playlistId
	 *            source of playlist save error, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.syratec.Radio255532.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status set just before, such as CANCELLED_LOADING or
		// ERROR_EXPANDING.
		broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here, before the worker thread handles any intent, so every send in this class
		// has a manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Set load state to cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		// Signal the expander to stop as quickly as possible.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.syratec.Radio255532.PlaylistManager.action.LOAD".equals(action)) {

				// Set before the extras are checked, so isLoading reports true for the whole time
				// this request is handled.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always sets 0.
				final long maxAgeInMilliSecs = intent.getLongExtra(
						"com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Cancellation is checked first and takes precedence over any loaded result.
					// It can come from the flag, the loader's state or a cancelled expander.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is stored before the broadcast, so receivers that
						// call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason, for example STALE or NOT_FOUND. If the loader
						// reported failure without an exception, the status is still LOADING.
						broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.syratec.Radio255532.PlaylistManager.action.EXPAND".equals(action)) {

				// Expanding needs a current playlist, left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist existingPlaylist = getCurrentPlaylist();
				Playlist newPlaylist = null;
				String playlistId = null;
				if (existingPlaylist != null) {

					playlistId = existingPlaylist.id;

					final int filesResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent
							.getIntExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent
							.getIntExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent
							.getIntExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent
							.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename with the flag true still
					// gives true; savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							"com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;

					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(existingPlaylist.id,
									existingPlaylist.name);
							if ((expander != null)) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// These fields are copied so the rebuilt playlist keeps the
								// existing metadata and only its tracks change.
								expander.description = existingPlaylist.description;
								expander.artwork = existingPlaylist.artwork;
								expander.source = existingPlaylist.source;
								expander.version = existingPlaylist.version;
								newPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Stop if the expansion was cancelled.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out.
						AudioService.onPlaylistExpanded(newPlaylist);

						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						broadcastIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID",
								newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// Conditionally save the expanded playlist.
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING, and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no playlist to expand, so the error carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.syratec.Radio255532.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE always writes the static current playlist; the intent supplies only the
				// filename.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.syratec.Radio255532.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread when the intent arrives. Cancelling here
			// reaches the job already running, instead of waiting behind it in the IntentService
			// queue.
			if ("com.syratec.Radio255532.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The service is stopped here, and onDestroy then cancels whatever loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, goes to the superclass for queueing. CANCEL later reaches
		// onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
