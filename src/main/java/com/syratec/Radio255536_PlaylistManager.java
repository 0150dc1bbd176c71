/*
 * Loads, expands and saves a playlist on the service's worker thread, reporting each outcome as a
 * local broadcast. onHandleIntent picks a branch by action: LOAD reads a file through
 * loadPlaylist, EXPAND builds a fuller playlist from string-array resources based on the static
 * currentPlaylist, and SAVE writes currentPlaylist through savePlaylist. Progress is kept as a
 * PlaylistStatus, both in a volatile field and in shared preferences, so other components can
 * query it through the static helpers without binding to the service. Cancellation arrives on the
 * main thread in onStartCommand and sets flags that the worker checks after each long step.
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
 * Handles one intent at a time on a single worker thread; loader and expander hold the job in
 * progress so the main-thread cancel path and onDestroy can reach it.
 */
public class Radio255536_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist stays reachable through getCurrentPlaylist after this service
	 * instance stops, and the next EXPAND or SAVE works from it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the not-loaded broadcast copy this field, so setStatus has to run before
	 * either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Radio255536_PlaylistManager()
	{
		super("Radio255536_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return "com.syratec.Radio255536.PlaylistManager."; 
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result path sends through broadcaster, so it must be set here, before any intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy()
    {
    	// A loader that is saving is not marked cancelled, so a write in progress is left alone
    	// when the service is destroyed.
    	if (status != PlaylistStatus.SAVING)
    	{
	    	if (loader != null && (loader.isPending() || loader.isRunning()))
	    	{
	    		loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
	    	}
    	}
    	
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so CANCEL takes effect at once instead
		// of waiting behind the running job; the intent is still queued by super and then ignored
		// in onHandleIntent.
		if (intent != null && "com.syratec.Radio255536.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.syratec.Radio255536.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
				// The default is one day. A value of 0 or less turns off the age check in
				// loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				// A null or empty name ends with ERROR_LOADING; when it is null, the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Checking all three signals after loading catches a cancel that arrived while the
				// file was being read, even if loadPlaylist returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.syratec.Radio255536.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only when loading succeeded and was not
					// cancelled.
					Radio255536_PlaylistManager.currentPlaylist = playlist;
					loadedIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
				else
				{
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction("com.syratec.Radio255536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader reported failure without
					// throwing.
					notLoadedIntent.putExtra("com.syratec.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			}
			else if ("com.syratec.Radio255536.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps this expansion on one playlist even if setCurrentPlaylist
				// replaces the static field meanwhile.
				final Playlist current = currentPlaylist;

				if (current == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = current.id;
				final int filesResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// A null filename passes this check, because "".equals(null) is false;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					save = intent.getBooleanExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				final Resources resources;
				
				// get files, titles, descriptions and track types from application resources
				// pass them to PlaylistBuilder to create playlist in memory
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					playlist = null;
					return;
				}
				else if ((resources = getResources()) == null)
				{
					playlist = null;
				}
				else
				{

					// The builder gets id and name here; the lines below copy the remaining
					// metadata so the expanded playlist keeps the identity of the current one.
					expander = new Playlist.PlaylistBuilder(current.id, current.name);
					
					if (expander != null)
					{
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);

						expander.description = current.description;
						expander.category = current.category;
						expander.source = current.source;
						expander.version = current.version;

						// A cancel from the main thread can stop the builder while it runs; its
						// cancelled state is checked right after.
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is swapped.
					AudioService.onPlaylistExpanded(playlist);
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.syratec.Radio255536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Radio255536_PlaylistManager.currentPlaylist = playlist;
					expandedIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
	                if (save)
	                {
	                	// Saving runs after the EXPANDED broadcast, so listeners hear about the
	                	// expansion first and then get a SAVED or ERROR broadcast.
	                	savePlaylist(playlist, filename);
	                }
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ("com.syratec.Radio255536.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds at this moment; when it is null,
				// savePlaylist reports ERROR_SAVING.
				playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.syratec.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.syratec.Radio255536.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The PlaylistFile goes into the shared loader field so onStartCommand can mark it cancelled.
	 * Only IOException is turned into ERROR_SAVING; any other exception leaves this method.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	    			final Intent savedIntent = new Intent();
	    			savedIntent.setAction("com.syratec.Radio255536.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			savedIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
			    	broadcaster.sendBroadcast(savedIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
	            	setStatus(PlaylistStatus.ERROR_SAVING);
	    			broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and passes the age
	 * check; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
	        try
	        {
	        	// Age is measured from before the read, so a slow load does not make the file look
	        	// older than it is.
	        	final long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.isFailed())
	        	{
	        		final long age = now - loader.timestamp;
	        		// With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old
	        		// gives STALE and a null result; a timestamp in the future (age < 0) is stale
	        		// too.
	        		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
	        		{
	                	setStatus(PlaylistStatus.STALE);
	        		}
	        		else
	        		{
		        		result = loader.toPlaylist(this);
		            	setStatus(PlaylistStatus.FRESH);
		            	// AudioService is not told about a load that was cancelled; the caller
		            	// then drops the returned playlist in its cancel check.
		            	if (!cancelled) AudioService.onPlaylistLoaded(result);
	        		}
	            }
	        }
	        catch (FileNotFoundException e)
	        {
            	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e)
	        {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
        return result;
	}

    /**
     * Reads the persisted status, so any component can check progress without a service instance;
     * valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences("com.syratec.Radio255536.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    
    /**
     * commit writes synchronously, so a readStatus from another component after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences("com.syratec.Radio255536.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
        	final SharedPreferences.Editor editor = settings.edit();
        	if (editor != null)
        	{
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
    }
    
    /**
     * The status extra reports why the job stopped; the filename and id extras are omitted when
     * null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.syratec.Radio255536.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.syratec.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
	        errorIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
	        errorIntent.putExtra("com.syratec.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
    	broadcaster.sendBroadcast(errorIntent);
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist value)
    {
    	currentPlaylist = value;
    }

    /**
     * These checks reflect the last persisted status, not whether the service is actually running.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
    	PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
    	PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a saved file is accepted however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	final Intent loadIntent = new Intent("com.syratec.Radio255536.PlaylistManager.action.LOAD", null, context,
				Radio255536_PlaylistManager.class);
		loadIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
    }
}
