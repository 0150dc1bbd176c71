/*
 * Keeps the current audio cache map, tracks file downloads for its entries, and persists or loads
 * cache maps through separate saver, loader and updater services, talking to them only by local
 * broadcasts. Requests arrive as start commands or direct calls such as download, cancelDownload,
 * deleteCached, selectCache and preloadCache. Results come back to four receivers registered in
 * onCreate, which update the map, the pending-download set and the activeDownloads count, then
 * re-broadcast AudioCache events. The static caches map is the hand-off point: a map is published
 * there under its file name before the saver runs, and a loaded map is read back from it by name.
 * The service stays in the foreground while activeDownloads is above zero; when the count falls to
 * zero it saves a changed map and leaves the foreground.
 */
package com.syratec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a started service through onStartCommand actions and as a bound service whose
 * binder wraps this instance, so the public methods below are reached directly by bound clients.
 */
public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Static, so it outlives any one service instance and is shared through putCache and getCache;
	 * keyed by cache file name, it stays null until the first putCache creates it as a
	 * ConcurrentHashMap.
	 */
	private static Map<String,AudioCacheMap> caches;

	/**
	 * Set in onCreate; every receiver registers through it and every event below is sent through
	 * it, so none of this traffic leaves the app process.
	 */
	LocalBroadcastManager broadcaster;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so startForeground in download and the progress updates in the
	 * downloader receiver share one builder on the "audio_cache" channel; each caller sets its own
	 * content text before build, because the builder keeps the last text it was given.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
									.setContentTitle(getString(R.string.status_downloading))
									.setCategory(NotificationCompat.CATEGORY_SERVICE)
									.setSmallIcon(android.R.drawable.stat_sys_download)
									.setTicker("")
									.setOnlyAlertOnce(true)
									.setOngoing(true)
									.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Downloads taken on but not finished. download adds one for each call past the pending check;
	 * completion, cancel or error of a pending key takes one off, clamped at zero. Reaching zero
	 * saves a changed map and calls stopForeground, so a count that stays above zero keeps the
	 * notification up.
	 */
	private int activeDownloads;

	/**
	 * Cache file name the current map belongs to; empty until a cache is selected. It is stamped
	 * on every download and cancel request, and download results are matched against it.
	 */
	private String currentFile = "";
	/**
	 * Name of the file with a load in flight, or empty; loader CANCELLED, FILE_NOT_FOUND and ERROR
	 * results for any other name are ignored, and a second startLoading for the same name is
	 * dropped.
	 */
	private String loadingFile;
	/**
	 * Name of the file with a save in flight, or empty; saver results for any other name are
	 * ignored.
	 */
	private String savingFile;
	/**
	 * A load queued behind the running save; the saver receiver starts it on any save outcome, and
	 * startLoading clears it when it starts that same name.
	 */
	private String pendingFile = "";

	/**
	 * isDirty compares these two: the status listener and each accepted load move lastChangeTime,
	 * and a matching SAVED moves lastSaveTime. Example: a change at 1000 after a save at 900 gives
	 * dirty; a save at 1200 clears it.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Keys handed to FileDownloader and not yet finished. Created on first add and set back to
	 * null whenever it empties, so null means none pending; isPending treats null set and null key
	 * as not pending.
	 */
	private Set<String> pendingDownloads;
	private void addPending(String key)
	{
		if(pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	private boolean isPending(String key)
	{
		return pendingDownloads != null && (key != null && pendingDownloads.contains(key));
	}

	/**
	 * Given to every map made current, so the map's own delete results turn into DELETED or ERROR
	 * broadcasts from this service.
	 */
	private AudioCacheMap.DeleteListener cacheListener = (key, filename, success) -> {
		if(success)
		{
			broadcastDeleted(key, filename);
		}
		else
		{
			broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
		}
	};

	/**
	 * Replaced in onCreate when it is null or the EMPTY map, and set to null in onDestroy.
	 */
	AudioCacheMap cache = new AudioCacheMap(cacheListener);

	private CacheController.StatusListener externalListener;
	/**
	 * Stamping lastChangeTime here is what makes the next saveIfChanged write the map; the change
	 * is also re-broadcast and passed on to the external listener when one is set.
	 */
	private StatusListener statusListener = (key, status) -> {
		lastChangeTime = System.currentTimeMillis();
		broadcastStatusChanged(key, status);
		if(externalListener != null)
		{
			externalListener.onStatusChanged(key, status);
		}
	};

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Receives FileDownloader broadcasts; each action is tested separately, and an event counts
	 * only when the key belongs to this service's current file or map, or for cancel and error, to
	 * its pending set.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// AUDIO_CACHE_FILENAME is the currentFile recorded when the download was requested. If
			// caches were switched since then, it no longer matches, and the event counts only
			// when the key is tracked in the cache that is current now, or, for a cancel or an
			// error, when its download is still pending here.
			String requestFile = intent.getStringExtra("com.syratec.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrentFile = (requestFile != null && requestFile.equals(currentFile));

			// Marks the entry DOWNLOADING and adds the key to the pending set; the set ignores a
			// key that download already added.
			if("com.syratec.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.syratec.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri)))
				{
					String toPath = intent.getStringExtra("com.syratec.extra.TO_PATH");

					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}

			if("com.syratec.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.syratec.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					// An event whose key is tracked here updates this map even when it was
					// requested for another cache file, so both this block and the forwarding
					// below can run for one event.
					if(isCurrentFile || cache.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra("com.syratec.extra.TO_PATH");

						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// Autoplay fires only once the file is in place; a cancelled PendingIntent
						// is ignored so the bookkeeping below still runs.
						boolean autoplay = intent.getBooleanExtra("com.syratec.extra.AUTOPLAY", false);
						if(autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.syratec.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch(PendingIntent.CanceledException ignored)
								{
								}
							}
						}

						// Read before the key is removed, because after removal isPending would
						// always answer false and the count would never drop.
						boolean wasPending = (isCurrentFile || isPending(fromUri));
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						// Only downloads this service counted take the count down; an event for a
						// key it never added leaves activeDownloads alone.
						if(wasPending)
						{
							activeDownloads--;
							if(activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The download was requested while another cache file was current, so that
					// file's entry is updated through AudioCacheUpdater; its SAVED, CANCELLED or
					// ERROR broadcast later finishes the pending bookkeeping in the updater
					// receiver.
					if(!isCurrentFile)
					{
						String toPath = intent.getStringExtra("com.syratec.extra.TO_PATH");
						if(requestFile != null && !requestFile.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty())
						{
							Intent update = new Intent("com.syratec.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							// All original extras are copied first so the autoplay flag and
							// PendingIntent travel with the update; the three extras set after
							// overwrite any copied values of the same names.
							update.putExtras(intent.getExtras());

							update.putExtra("com.syratec.extra.AUDIO_CACHE_FILENAME", requestFile);
							update.putExtra("com.syratec.extra.KEY", fromUri);
							update.putExtra("com.syratec.extra.PATH", toPath);

							ContextCompat.startForegroundService(AudioCacheService.this, update);
						}
					}
				}
			}

			// Progress changes only the notification, not the entry's status, so it causes no
			// status broadcast and no change stamp.
			if("com.syratec.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.syratec.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0
						&& (isCurrentFile || cache.isTracked(fromUri)))
				{
					long progressBytes = intent.getLongExtra("com.syratec.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.syratec.extra.TOTAL_BYTES", 0L);
					String toPath = intent.getStringExtra("com.syratec.extra.TO_PATH");

					// The shown name is the part after the last separator, with a backslash tried
					// only when no slash is found. Example: "/data/a/track.mp3" gives "track.mp3";
					// a path with neither separator is shown whole; a missing path shows "".
					String filename = "";
					if(toPath != null)
					{
						filename = toPath;
						int pos = filename.lastIndexOf('/');
						if(pos < 0)
						{
							pos = filename.lastIndexOf('\\');
						}
						if(pos >= 0)
						{
							filename = filename.substring(pos + 1);
						}
					}

					// Uses the same notification id as startForeground, so the foreground
					// notification itself shows the progress bar.
					notificationManager.notify(R.id.audio_download_notification, getNotificationBuilder()
										.setContentText(filename)
										.setProgress((int) totalBytes, (int) progressBytes, false)
										.build());
				}
			}

			// Accepted also for a key known only from the pending set; the status is set only when
			// the key belongs to this file or map, and the count drops only for a pending or
			// current-file download.
			if("com.syratec.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.syratec.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri) || isPending(fromUri)))
				{
					if(isCurrentFile || cache.isTracked(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}

					if(isCurrentFile || isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// Same acceptance and count rules as a cancel; in addition an error message from the
			// downloader is passed on in the FILE extra of this service's ERROR broadcast, and
			// without one a generic error with an empty FILE is sent.
			if("com.syratec.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.syratec.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri) || isPending(fromUri)))
				{
					if(isCurrentFile || cache.isTracked(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
					}

					String message = intent.getStringExtra("com.syratec.extra.ERROR_MESSAGE");
					if(message != null && message.length() > 0)
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.syratec.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.syratec.extra.FILE", message);
						broadcaster.sendBroadcast(errorIntent);
					}
					else
					{
						broadcastError();
					}

					if(isCurrentFile || isPending(fromUri))
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Only a result for savingFile counts. Every outcome clears savingFile and then starts the
	 * queued pendingFile load, so a load waiting on a save starts whether the save succeeded or
	 * not.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.syratec.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					// Setting the save time here makes isDirty false until the next status change
					// or load.
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}

			if("com.syratec.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					broadcastCancelled(filename);
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}

			if("com.syratec.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
				if(filename != null && filename.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if(pendingFile != null && pendingFile.length() > 0)
					{
						startLoading(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Handles loader results; MERGE_AND_DELETE marks loads started by preloadCache, which never
	 * set loadingFile, so those results are told apart by the flag rather than by name.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.syratec.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean deleteFileAfter = intent.getBooleanExtra("com.syratec.extra.MERGE_AND_DELETE", false);
					if(deleteFileAfter)
					{
						// A preload of the current file would merge the map into itself and delete
						// its own file, so it is skipped.
						if(!filename.equals(currentFile))
						{
							// The loader hands its map over through the static caches map under
							// the file name; without an entry there nothing is merged.
							AudioCacheMap cacheToMerge = getCache(filename);
							if(cacheToMerge != null)
							{
								cacheToMerge.deleteListener = cacheListener;
								cacheToMerge.statusListener = statusListener;
								// The current map is merged into the loaded one, which then
								// becomes current under currentFile with this service's listeners,
								// so the preloaded entries are saved from then on under the
								// current file.
								if(cacheToMerge != cache && cache != null)
								{
									cacheToMerge.merge(cache);
								}
								cache = cacheToMerge;
								putCache(currentFile, cache);

								// The merged-in file is deleted from the app's private files
								// directory, flagged not found so preloadCache does not try it
								// again, and dropped from caches; the delete result is not
								// reported.
								File file = getFileStreamPath(filename);
								String nativePath = file.getAbsolutePath();
								if(file.exists())
								{
									new FileDeleteTask(success -> {}).execute(nativePath);
								}

								markNotFound(AudioCacheService.this, filename);
								if(caches != null)
								{
									caches.remove(filename);
								}

								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else if(filename.equals(currentFile))
					{
						switchCache(filename, true);
						if(filename.equals(pendingFile))
						{
							pendingFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}

			if("com.syratec.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
				if(filename != null && filename.equals(loadingFile))
				{
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}

			// For a preload, the flag stops later preloads of this name; for a normal load of the
			// in-flight name, an error is broadcast and loadingFile cleared.
			if("com.syratec.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
				boolean deleteFileAfter = intent.getBooleanExtra("com.syratec.extra.MERGE_AND_DELETE", false);
				if(deleteFileAfter)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}

			// A failed preload is dropped without setting the not-found flag, so preloadCache may
			// try that file again.
			if("com.syratec.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
				boolean deleteFileAfter = intent.getBooleanExtra("com.syratec.extra.MERGE_AND_DELETE", false);
				if(!deleteFileAfter)
				{
					if(filename != null && filename.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles results of downloads forwarded to AudioCacheUpdater for a cache file that was not
	 * current; it finishes the same pending and activeDownloads bookkeeping as the downloader
	 * receiver, and the current map's status is not touched.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.syratec.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.syratec.extra.KEY");
				if(key != null && key.length() > 0)
				{
					String filename = intent.getStringExtra("com.syratec.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.syratec.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.syratec.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch(PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Read before removal for the same reason as in the downloader receiver;
					// DOWNLOADED is broadcast even for a key that was never pending.
					boolean wasPending = isPending(key);

					if(wasPending)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
					}

					broadcastDownloaded(key, filename);

					if(wasPending)
					{
						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			// Cancel and error from the updater only finish the bookkeeping; neither sends a
			// broadcast of its own.
			if("com.syratec.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.syratec.extra.KEY");
				if(key != null && key.length() > 0)
				{
					boolean wasPending = isPending(key);
					if(wasPending)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if("com.syratec.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.syratec.extra.KEY");
				if(key != null && key.length() > 0)
				{
					boolean wasPending = isPending(key);
					if(wasPending)
					{
						if(pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if(activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Each bind gets a new binder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up the broadcast manager, the notification channel and the four receivers; each
	 * receiver is registered only while its field is null, so repeated setup does not register a
	 * second copy.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O on; the id "audio_cache" must match the
		// one used by the notification builder. The channel is low importance, hidden on the lock
		// screen, with no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if(cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(cacheListener);
		}
		cache.statusListener = statusListener;

		if(downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.syratec.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.syratec.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.syratec.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.syratec.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.syratec.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if(saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.syratec.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.syratec.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.syratec.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, saverFilter);
			// No save or load can be in flight for a freshly registered receiver, so the in-flight
			// names start empty.
			savingFile = "";
		}

		if(loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.syratec.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.syratec.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.syratec.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.syratec.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}

		if(updaterReceiver == null)
		{
			IntentFilter updaterFilter = new IntentFilter("com.syratec.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.syratec.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.syratec.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers go first so no result arrives during teardown. saveIfChanged publishes the map in
	 * caches before starting the saver, so the saver can still reach it after cache is set to null
	 * below; the listeners are detached because the map may live on in caches.
	 */
	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null)
		{
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null)
		{
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null)
		{
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();

		if(cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Returning true asks the system to call onRebind instead of onBind when a client binds again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM do nothing beyond getting the service
	 * started. START_NOT_STICKY means the system does not restart the service after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if(action.equals("com.syratec.AudioCache.action.START"))
		{
		}
		else if(action.equals("com.syratec.AudioCache.action.SAVE_CACHE"))
		{
			// An empty or missing name falls back to currentFile; when both are empty, startSaving
			// ignores the request.
			String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
			if((filename == null || filename.length() == 0)
					&& currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED the save runs only while isDirty is true.
			boolean onlyIfChanged = intent.getBooleanExtra("com.syratec.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || isDirty())
			{
				saveCache(filename);
			}
		}
		else if(action.equals("com.syratec.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.syratec.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
			{
				filename = currentFile;
			}

			// This starts a load but leaves currentFile unchanged, so the loader's LOADED result
			// is applied only if the name equals currentFile when it arrives.
			startLoading(filename);
		}
		else if(action.equals("com.syratec.AudioCache.action.SET_ITEM"))
		{
		}
		else if(action.equals("com.syratec.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.syratec.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.syratec.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.syratec.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.syratec.extra.AUTOPLAY_INTENT");
			download(uri, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.syratec.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.syratec.extra.FROM_URI");
			deleteCached(uri);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}



	/**
	 * An empty or null key is ignored; a null map removes the key instead of storing it.
	 */
	public static void putCache(String key, AudioCacheMap audioCacheMap)
	{
		if(key != null && key.length() > 0)
		{
			if(caches == null)
			{
				caches = new ConcurrentHashMap<>();
			}
			if(audioCacheMap != null)
			{
				caches.put(key, audioCacheMap);
			}
			else
			{
				caches.remove(key);
			}
		}
	}

	/**
	 * Returns null for an empty or null key, before any put, or when no map is stored under the
	 * key.
	 */
	public static AudioCacheMap getCache(String key)
	{
		if(key != null && key.length() > 0)
		{
			if(caches != null)
			{
				return caches.get(key);
			}
		}
		return null;
	}

	private boolean isDirty()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Always saves under currentFile; with an empty currentFile startSaving ignores the request.
	 */
	private void saveIfChanged()
	{
		if(isDirty())
		{
			saveCache(currentFile);
		}
	}

	private void saveCache(String cacheFilename)
	{
		startSaving(cacheFilename, cache);
	}

	/**
	 * The saver gets only the file name in its intent, so the map is published in caches under it
	 * first. A request for the file already being saved is dropped, not queued. A different file name
	 * replaces savingFile, and the earlier save's result broadcast is then ignored.
	 */
	private void startSaving(String cacheFilename, AudioCacheMap audioCacheMap)
	{
		if(cacheFilename != null && cacheFilename.length() > 0 && audioCacheMap != null)
		{
			if(!cacheFilename.equals(savingFile))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCache(cacheFilename, audioCacheMap);
				intent.putExtra("com.syratec.extra.FILENAME", cacheFilename);
				savingFile = cacheFilename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * A request for the name already loading is dropped; starting pendingFile here also clears it
	 * so the saver receiver does not start it again.
	 */
	final void startLoading(String cacheFilename)
	{
		if(cacheFilename != null && cacheFilename.length() > 0)
		{
			if(!cacheFilename.equals(loadingFile))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.syratec.extra.FILENAME", cacheFilename);
				loadingFile = cacheFilename;
				startService(intent);
				if(cacheFilename.equals(pendingFile))
				{
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Stores "notfound_" plus the name as true in the "AudioCacheService" preferences, which
	 * preloadCache reads; apply writes the change to disk in the background.
	 */
	private static void markNotFound(Context context, String cacheFilename)
	{
		if(cacheFilename != null && cacheFilename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putBoolean("notfound_" + cacheFilename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The name must not be null. Files flagged not found and the current file are skipped. The load is
	 * marked MERGE_AND_DELETE so its result is folded into the current cache.
	 */
	public final void preloadCache(String cacheFilename)
	{
		if(cacheFilename.length() > 0)
		{
			boolean notLoadable = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
			{
				notLoadable = prefs.getBoolean("notfound_" + cacheFilename, false);
			}
			if(!notLoadable)
			{
				if(!cacheFilename.equals(currentFile))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);

					intent.putExtra("com.syratec.extra.FILENAME", cacheFilename);
					intent.putExtra("com.syratec.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	/**
	 * The name must not be null. The outgoing cache is published and saved under its own file name
	 * before the switch.
	 */
	public final void selectCache(String cacheFilename)
	{
		if(cacheFilename.length() > 0)
		{
			if(cache != null)
			{
				if(cacheFilename.equals(currentFile))
				{
					return;
				}
				// On the first selection there is no file name to save under, so the map in use is
				// kept and merged into whatever map the new name has.
				if(currentFile == null || currentFile.length() <= 0)
				{
					switchCache(cacheFilename, true);
					return;
				}
				putCache(currentFile, cache);
				saveCache(currentFile);
			}
			// Also reached with a null cache, in which case nothing is saved before the switch.
			switchCache(cacheFilename, false);
		}
	}

	/**
	 * With no map in caches for the name, an empty one (with preload, the current one) becomes
	 * current at once and a load starts. When LOADED arrives, the loaded map replaces it and takes
	 * in what it holds.
	 */
	private void switchCache(String cacheFilename, boolean preload)
	{
		AudioCacheMap existing = getCache(cacheFilename);
		if(existing == null)
		{
			if(!preload || cache == null)
			{
				cache = new AudioCacheMap(cacheListener);
			}
			cache.statusListener = statusListener;
			putCache(cacheFilename, cache);
			startLoading(cacheFilename);
		}
		else
		{
			existing.deleteListener = cacheListener;
			existing.statusListener = statusListener;

			if(preload && cache != null)
			{
				if(existing != cache)
				{
					existing.merge(cache);
				}
			}
			cache = existing;
		}
		// Set after startLoading, before any LOADED broadcast arrives, so the loader receiver
		// matches that result against the new name.
		currentFile = cacheFilename;
	}

	/**
	 * These setters forward to the current map and do nothing when there is none, as after
	 * onDestroy.
	 */
	public final void setCached(String key, boolean cached)
	{
		if(cache != null)
		{
			cache.setCached(key, cached);
		}
	}

	public final void setProgress(String key, int progress)
	{
		if(cache != null)
		{
			cache.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheItem.CacheState status)
	{
		if(cache != null)
		{
			cache.setStatus(key, status);
		}
	}

	/*

	Messages
	--------
	Messages broadcast by this service to communicate state.
	*/

	final void broadcastLoaded(String cacheFilename)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FILENAME", cacheFilename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastSaved(String cacheFilename)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FILENAME", cacheFilename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheFilename)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FILENAME", cacheFilename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A generic error carries an empty FILE extra; errors about a key put the key in FILE and any
	 * message in ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.syratec.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FROM_URI", key);
		intent.putExtra("com.syratec.extra.TO_PATH", filename);
		broadcaster.sendBroadcast(intent);
	}


	final void broadcastDownloaded(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FROM_URI", key);
		intent.putExtra("com.syratec.extra.TO_PATH", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastAlreadyInCache(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FROM_URI", key);
		intent.putExtra("com.syratec.extra.TO_PATH", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.FROM_URI", key);
		intent.putExtra("com.syratec.extra.TO_PATH", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * status.name() requires a non-null status.
	 */
	final void broadcastStatusChanged(String key, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.syratec.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.syratec.extra.STATUS", status.name());
		intent.putExtra("com.syratec.extra.FILE", key);
		broadcaster.sendBroadcast(intent);
	}

	/*

	Download Management
	-------------------
	Methods to manage downloads.
	*/

	public final boolean startDownload(String key)
	{
		return download(key, false, false, null);
	}

	/**
	 * Returns true when the key is already pending, already cached with its file present, or
	 * handed to FileDownloader; false when there is no cache, the key is empty, or caching is
	 * disabled. Example: with activeDownloads at 0, a call for a cached key whose file exists
	 * raises it to 1 and starts the foreground, then drops it back to 0, which saves a changed map
	 * and stops the foreground.
	 */
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if(isPending(key))
		{
			return true;
		}
		// Content text is reset to empty so the foreground notification does not show the file
		// name left by an earlier progress update.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Each call past the pending check adds one and puts the service in the foreground with
		// the shared download notification; a call that starts no download takes it back.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		if(cache != null && key != null && key.length() > 0)
		{
			// A cached entry whose file is gone from disk falls through and is downloaded again.
			if(!overwrite && cache.isCached(key))
			{
				String nativePath = cache.getPath(key);
				File file = new File(nativePath);
				if(file.exists())
				{
					cache.setStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key, nativePath);
					activeDownloads--;
					if(activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			if(PlaybackPrefs.isCacheEnabled())
			{
				cache.setStatus(key, CacheItem.CacheState.QUEUED);

				// The directory is created and the entry's filename recorded before getPath is
				// read for TO_PATH, so the path sent to the downloader names the new file.
				new File(cache.getDirectory()).mkdirs();
				cache.setFilename(key, cache.makeFilename(key));

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.syratec.extra.FROM_URI", key);
				intent.putExtra("com.syratec.extra.TO_PATH", cache.getPath(key));
				intent.putExtra("com.syratec.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.syratec.extra.AUTOPLAY", autoplay);
				// The current file name sent here comes back in every downloader broadcast and
				// decides whether the result updates this map or goes to AudioCacheUpdater.
				intent.putExtra("com.syratec.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.syratec.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
				{
					intent.putExtra("com.syratec.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.syratec.extra.OVERWRITE", false);

				ArrayList<String> mimeTypes = new ArrayList<>();
				// FileDownloader receives this list with the request.
				mimeTypes.add("text/html"); // Don't download web pages instead of audio
				intent.putStringArrayListExtra("com.syratec.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				startService(intent);
				addPending(key);
				return true;
			}
		}
		activeDownloads--;
		if(activeDownloads <= 0)
		{
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Only a QUEUED or DOWNLOADING entry is cancelled; counters and status change later, when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String key)
	{
		if(cache != null && key != null && key.length() > 0)
		{
			CacheItem.CacheState state = cache.getStatus(key);
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				Intent intent = new Intent("com.syratec.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.syratec.extra.FROM_URI", key);
				intent.putExtra("com.syratec.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.syratec.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached entry it handled, including one with an empty path, and false
	 * when there is no cache, the key is empty, caching is disabled or the entry is not cached.
	 */
	public final boolean deleteCached(String key)
	{
		if(cache != null && key != null && key.length() > 0 && PlaybackPrefs.isCacheEnabled())
		{
			if(cache.isCached(key))
			{
				String nativePath = cache.getPath(key);
				if(nativePath != null && nativePath.length() > 0)
				{
					File file = new File(nativePath);
					if(file.exists())
					{
						// The map is captured now so the async delete result updates the map that
						// was current at request time, even if another cache is selected before it
						// finishes.
						AudioCacheMap map = cache;
						new FileDeleteTask(success -> {
							if(success)
							{
								map.setCached(key, false);
								map.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, nativePath);
							}
							else
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, nativePath));
							}
						}).execute(nativePath);
						return true;
					}
					else
					{
						// The file is already gone, so the entry is cleared at once and no DELETED
						// broadcast is sent.
						cache.setCached(key, false);
						cache.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/*

	CacheItem Data Access
	---------------------
	Public methods to access CacheItem data.
	*/

	/**
	 * Returns the cache item for the key, or a default item when there is no cache.
	 */
	public final CacheItem getCacheItem(String key)
	{
		if(cache != null)
		{
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Returns whether the key is known to the current cache.
	 */
	public final boolean isTracked(String key)
	{
		if(cache != null)
		{
			return cache.isTracked(key);
		}
		return false;
	}

	public final boolean hasCachedFile(String key)
	{
		if(cache != null)
		{
			return cache.isCached(key);
		}
		return false;
	}

	/**
	 * Returns an empty string when there is no current map.
	 */
	public final String getCachePath(String key)
	{
		if(cache != null)
		{
			return cache.getPath(key);
		}
		return "";
	}
}
