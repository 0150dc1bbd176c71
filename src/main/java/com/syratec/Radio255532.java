/*
 * Activity that lists a radio playlist in a RecyclerView and drives playback through a bound
 * AudioService. onCreate builds the music controls and the playlist. An expandable playlist is
 * requested from the Radio255532_PlaylistManager service, and its LOADED or EXPANDED broadcast
 * reaches PlaylistManagerReceiver, which swaps the playlist in and syncs it into the audio
 * service; a static playlist is built from resource arrays instead. onStart binds the audio
 * service and registers three local receivers, and onStop undoes both, so service events reach the
 * screen only between those calls. The track info and sound-setting flows are multi-step: a
 * progress dialog starts a background lookup whose result is posted back to show the info dialog,
 * and sound requests pass through write-settings and storage permission steps remembered in
 * pendingRequestType and pendingTrackIndex.
 */
package com.syratec;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * The activity is its own click listener for the transport buttons and is passed as both the item
 * click and the context menu listener when refreshList creates the AudioListAdapter, so row taps
 * arrive in onItemClick and row menus in onItemContextMenu and onContextItemSelected.
 */
public class Radio255532 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener, View.OnClickListener {
    // +---------------------------------+
    // |  ----  Class Data Members  ---- |
    // +---------------------------------+
    int appNameId = -1;
    // Prefix for the analytics event name
    private static final String LOGTAG = "Radio";
    private static boolean debugEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ActivityFeatures parentChecker = new AndromoActivity.ActivityFeatures();

    // Codes for remembering menu selections for external storage permission
    private static final int REQUEST_AUDIO_RINGTONE = 1;
    private static final int REQUEST_AUDIO_NOTIFICATION = 2;
    private static final int REQUEST_AUDIO_ALARM = 3;
    /**
     * -1 in either field means no sound request is waiting. applySoundWithPermission and
     * requestWriteSettingsPermission fill them in before any dialog or system screen opens, and
     * every permission result, negative button or cancel resets both to -1; onActivityResult
     * resumes only when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Text shown in the track title view
    private String statusText;

    // True when playlist is expandable
    private boolean playlistIsExpandable;

    // True when we should actually start progress task
    private boolean startProgressWhenReady;

    // True when the refresh action should be shown in the menu
    private boolean needRefreshAction;

    // Flag indicates whether we are sticking around for config change or rotation
    private boolean retainedForConfigChange;

    // Player type read from preferences
    private PlayerType streamType = PlayerType.STREAM;

    // Toast that we can reuse
    private Toast toast = null;

    // The background color to use for the music controls
    private int toolbarColor;

    // The color to use for transport buttons and text in the music controls
    private int themeColor = 0xDFFFFFFF;

    // Theme color blended with the toolbar theme
    private int accentColor = 0xDFFFFFFF;

    // Low level access to audio service
    private AudioService audioService;
    /**
     * audioServiceConnected is true only between onServiceConnected and onServiceDisconnected or
     * onStop. audioServiceBinding is true from a bindService call until onStop; together they keep
     * onStart from binding twice and let onStop unbind a connection that was requested but never
     * completed.
     */
    private boolean audioServiceConnected = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start false here, so their entries are added only after these fields change, while
     * share starts true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu instead of
     * showing it as an always-visible icon.
     */
    private boolean shareMenuEnabled = true;

    // Used to flash the current playback time while paused
    private boolean blinkVisible = false;

    // Handler for posting work to the UI thread
    private final Handler handler = new Handler();

    // Cache service
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Fetched in onCreate before onStart registers the receivers; all three receivers listen only
     * to broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // When starting from resource, this is the index of the first track
    private int autoPlayTrack = -1;

    // When starting from resource, this flag indicates that we need to start playing on load
    private boolean autoPlayOnStart;

    // Information about the playlist we're returning
    private Playlist playlist;


    // +----------------------------------+
    // |  ----  Activity Lifecycle  ----  |
    // +----------------------------------+

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio255532_activity_title);

        // Show music control panel
        ViewStub stub = findViewById(R.id.music_controls);
        // A null stub means the controls are already inflated or the layout has no stub, in which
        // case the buttons are looked up directly below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id from radio_controls, not the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) {
            // The field starts null, so this lookup normally runs; the same lazy lookup pattern is
            // repeated for pause and stop.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Stop button
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Used without a null check, so the content layout must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not resize the list
        // itself.
        recyclerView.setHasFixedSize(true);
        // savePlaybackState reads the first fully visible row from this manager and refreshList
        // scrolls it back, which keeps the list position across visits.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {  // in case not set by subclass
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore instance state
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Keys read here must match those written in onSaveInstanceState; for example
            // lastBadUrl travels under "LastBad7Html".
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // Only the item whose lookup was running is restored; the task itself is gone, so the
            // recreated activity relies on this item and the reload below.
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as showing track info for the max age choice below.
            // The field showingTrackInfo keeps the saved value.
            if (pendingAudioItem != null) trackInfoPending = true;
            // These strings refill the track info dialog when the system re-shows it after
            // recreation.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes statusText back, keeping the field and the view in step.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restoring these three flags lets onCreateOptionsMenu rebuild the refresh item and
            // its spinner as they were.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Look for auto-play command
        boolean startFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The extra "AutoPlayTrack" selects the first track to play; "fromNotification" marks
            // a launch from the playback notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launcher start gives true; a recreation after rotation (non-null saved state) or
        // a launch with fromNotification true gives false, so playback is not restarted in those
        // cases.
        autoPlayOnStart = (savedInstanceState == null && !startFromNotification);

        // If playlist expansion not in progress, initialize
        if (!Radio255532_PlaylistManager.isExpanding(this)) {
            // The assignment inside the condition stores the isExpandable result and branches on
            // it. The expandable path asks the manager for the saved JSON playlist and waits for
            // its broadcast, while the other path builds the playlist at once from the resource
            // arrays.
            if (playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio255532_track_types, R.array.Radio255532_track_files)) {
                needRefreshAction = true;  // in case no instance state
                // The max age is one day. If the track info dialog was open before recreation,
                // the max age passed is 0 instead. Either the restored flag or a restored pending
                // lookup counts as open.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Create a static playlist from resource
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path string is set on the builder in expandPlaylist.
                builder.path = "Radio255532/radio_playlist_941361_700909_255532";
                // The four resource arrays are parallel lists of files, titles, descriptions and
                // types; fromResources returns the builder whose settings are then filled in.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio255532_track_files, R.array.Radio255532_track_titles, R.array.Radio255532_track_descriptions, R.array.Radio255532_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                // No service is bound yet in onCreate, so refreshList only attaches the adapter
                // and restores the scroll position here; the auto-play decision then happens in
                // onServiceConnected.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // An expansion is already running, typically after recreation; no new load is started,
            // and on a fresh creation the flags are recomputed because there is no saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio255532_track_types, R.array.Radio255532_track_files);
            }
            // The refresh menu item does not exist yet during onCreate, so this only sets
            // startProgressWhenReady for onCreateOptionsMenu to act on.
            if (Radio255532_PlaylistManager.isLoading(this)) {
                updateRefreshProgress();
            }
        }

        // Tell the system to use the music stream for volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show an ad as soon as they are ready
        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));

        // Remember initial screen rotation
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation at creation time, kept in lastRotation.
        if (defaultDisplay != null) lastRotation = defaultDisplay.getRotation();

        // Use the toolbar theme colors for the music controls
        applyToolbarColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup and clearing pendingAudioItem keeps a late result from opening a
        // dialog for a destroyed activity; the service binding itself was already released in
        // onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingAudioItem = null;

        // Close connection to audio service
        audioService = null;

        // Allow the system to clean up
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // onStart binds the audio service and registers the receivers, and onStop releases both.
        super.onStart();

        // Read the player type from preferences
        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service so that we can start a stream
        if (!audioServiceConnected && !audioServiceBinding) {
            // Set before bindService so a repeated onStart or a playTrackAt call does not bind a
            // second time while this bind is pending.
            audioServiceBinding = true;

            // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives
            // later, so audioService stays null for the rest of this method on a first start.
            Intent serviceIntent = new Intent("com.syratec.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up some receivers that will get notified when changes are made to data
        if (audioServiceReceiver == null) {
            // Registered only while the field is null; onStop unregisters and nulls each receiver,
            // so every onStart and onStop pair registers exactly once.
            IntentFilter intentFilter = new IntentFilter("com.syratec.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Carries the set-sound result and error broadcasts to SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter("com.syratec.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syratec.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // All five playlist manager outcomes (loaded, not loaded, saved, expanded, error) go
            // to PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syratec.Radio255532.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update UI for current playlist item
        updateNowPlayingUi();
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio255532_activity_title); }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    // Show the ads once a delayed ad load is ready
    @Override
    public void onDelayedAdLoad() {
        // Ads are shown once at creation and again whenever a delayed ad load completes.
        super.onDelayedAdLoad();
        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));
    }


    // +----------------------------------------------------------+
    // |  ----  Periodic Events (onPause, etc.)  -----            |
    // +----------------------------------------------------------+

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Instance state is read in onCreate instead, so this only forwards to the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Writes the list position and current track to preferences on every pause, so refreshList
        // can restore the scroll position on the next visit.
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change before the base class
        // supplies the retained object.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Re-expand or reload an expandable playlist when returning to this screen
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED status re-runs the
        // expansion, a SAVED status reloads the file with a one-day max age, and any other status
        // leaves the current list as it is.
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio255532_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Save the state of the current screen so we can restore it later
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here are read back by onCreate.
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending, so getParcelable returns null on restore
        // otherwise.
        if (pendingAudioItem != null) outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate's getInt falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Keeps the title or error text shown in the controls across recreation.
        outState.putString("StatusText", statusText);
    }

    // Stop listening to mediaplayer events
    @Override
    protected void onStop() {
        // onStop saves, cancels, unbinds and unregisters everything that onStart set up.
        super.onStop();

        // Save the playlist for quick start in onCreate
        if (playlistIsExpandable && !Radio255532_PlaylistManager.isSaving(this)) savePlaylist();

        // Disconnect audio service
        if (cacheSyncTask != null) {
            // Cancelling the sync task lets its loop stop at the next isCancelled check and skips
            // its onPostExecute refresh.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding whenever a bind was made, connected or not. Both flags are reset so the next
        // onStart binds again.
        if (audioServiceBinding) {
            // Unbinding also covers a bind that never connected; both flags then return to false
            // so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceConnected = false;
            audioServiceBinding = false;
        }

        // Stop broadcast receivers
        if (audioServiceReceiver != null) {
            // Receivers are unregistered so broadcasts stop reaching a screen that is no longer
            // visible, and nulled so onStart registers fresh ones.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The progress updates start again once onStart has bound the service.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);

        // updateNowPlayingUi writes the title only while trackTitleView is null, so clearing it
        // here makes the next onStart refresh the title from the service.
        trackTitleView = null;
        // With seekBar null, progressRunnable and the position broadcast update only the time text
        // until the Stopped branch finds the bar again.
        seekBar = null;
        // Removes the spinner from the refresh item and drops any pending request to show it.
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        // -1 means no swatch color, so the background is left alone; applyToolbarColors then
        // treats a -1 text color as a request to look up the theme color.
        if (rgb != -1) {
            toolbarColor = rgb;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }


    // +--------------------------------------+
    // |  ----  Click and Menu Handlers  ----  |
    // +--------------------------------------+

    @Override
    public void onBackPressed() {
        // Only forwards to the base class; back navigation has no screen-specific handling.
        super.onBackPressed();
    }

    // Configure menu options for audio screen
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated fresh each time, then trimmed: share is shown as an icon or
        // removed, and refresh is kept only when needRefreshAction is true.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Only keep the refresh action when the playlist can be refreshed
        if (needRefreshAction) {
            // The item is kept so updateRefreshProgress and stopRefreshProgress can swap its
            // action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Applies a spinner requested before the menu existed, for example from onCreate while
            // a load is running.
            if (startProgressWhenReady) updateRefreshProgress();
        } else {
            // Clearing the reference stops the refresh helpers from touching a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegate core menu items to super class
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only forwards to the base class; all menu changes happen in onCreateOptionsMenu.
        return super.onPrepareOptionsMenu(menu);
    }

    // Respond to user input
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A case that leaves handled false also lets super.onOptionsItemSelected see the item.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                // The repeat items are handled only when a playlist exists; without one they pass
                // to the super class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items change the mode but report false, so the super class also
                // receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track:
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop: {
                // Stopping goes through startService with the service's stop action, as the
                // transport buttons do.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first; the PLAYLIST_EXPANDED broadcast later
                // replaces the list and refreshList scrolls back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String shareMsg = "";
                // With the service active and a now-playing text of "Morning Show", the message is
                // the listening_to text for "Morning Show", followed by a space and the URL when
                // the current item is remote. Without an active service, the playlist's current
                // item is described by buildNowPlayingText instead.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareMsg.length() > 0) shareMsg += " ";
                        shareMsg += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Only reached when nothing above produced text; it falls back to the listening_to
                // text with the app name.
                if (shareMsg.length() == 0) {
                    shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                // ACTION_SEND with plain text opens the system share chooser.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        // Unhandled items go to the super class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check the request code from the write settings request
        if (requestCode == 50) {

            // Check if we can do what we need to do now
            if (canWriteSettings()) {

                // Complete the function that we were in the process of doing
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    // With write permission now granted, the waiting request moves on to the
                    // storage permission step.
                    applySoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                // The user came back without granting the permission, so the waiting request is
                // dropped.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Let super have its way
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each case runs the sound setting only when the first result is a grant; an empty
        // grantResults array, which Android returns when the request is interrupted, counts as a
        // denial.
        switch (requestCode) {
            case REQUEST_AUDIO_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_AUDIO_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_AUDIO_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Remove pending request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // Respond to playback control clicks
    @Override
    public void onClick(View v) {
        // The view id selects the action, and each service command is sent as an intent via
        // startService.
        if (v == null) return;
        final int id = v.getId();
        Intent intent;

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this activity's playlist before the play intent, and
                // TRACK_INDEX falls back to 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PlayerType.STREAM.value;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syratec.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop send the service's own actions and do nothing while the service is
            // not bound.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, the service moves the track; otherwise
            // only the selection in the local playlist moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL tells the playlist that the user advanced, as opposed to an advance at
                // the end of a track.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A toggle between SEQUENTIAL and SHUFFLE; the toast text states the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // mode is taken as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }


    // +------------------------------------------+
    // |  ----  Dialogs and Toasts    ----         |
    // +------------------------------------------+

    // Create the track info dialog or the progress dialog shown while getting track info
    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs: showDialog creates one here on first use, onPrepareDialog
        // runs on every show, and removeDialog discards it.
        switch (id) {
            case 2:  // Track Info
                //noinspection InflateParams
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag on OK or cancel means a recreated activity
                                // does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:  // Progress
                // Shown while a lookup runs; onPrepareDialog for this id starts the lookup itself.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one and starts a new lookup; if no task is
                        // set, the cancel does nothing.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    // Update a dialog before it is shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, shoutcast, description) is shown only when its value
        // is non-empty; an empty artist hides its heading, divider and text together.
        // showTrackInfo sets artist, album and year to empty strings, so those sections are hidden
        // after its lookups.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The restore is posted to the scroll view's queue rather than done at
                        // once, so it runs after the dialog content has been laid out.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The lookup depends on the item: a stream URL gets a Shoutcast task, an asset gets an
            // asset file task, and anything else gets a URL task. Each ends in showTrackInfo.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isStream()) {
                    final String url = audioItem.url;
                    // A url equal to lastBadUrl is not looked up again, and an empty result is
                    // shown at once.
                    if (isNotLastBadUrl(url)) {
                        pendingAudioItem = audioItem;
                        TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
                            @Override
                            public void onProgressUpdate(int percent) { }
                            @Override
                            public void onCancelled() { }
                            @Override
                            public void onPostExecute(TrackResult trackResult) {
                                // A result that is TrackResult.empty() by reference records this
                                // URL in lastBadUrl, so the next request for it skips the network
                                // and shows an empty result at once.
                                if (trackResult == TrackResult.empty()) lastBadUrl = url;
                                showTrackInfo(audioItem, trackResult);
                            }
                        };
                        // The task is stored in metadataTask so the progress dialog's cancel and
                        // onDestroy can cancel it.
                        metadataTask = new ShoutcastInfoTask(callbacks);
                        metadataTask.execute(new String[]{url});
                    } else {
                        showTrackInfo(audioItem, TrackResult.empty());
                    }
                } else {
                    pendingAudioItem = audioItem;
                    final TrackInfoTask.Callbacks callbacks = new TrackInfoTask.Callbacks() {
                        @Override
                        public void onProgressUpdate(int percent) { }
                        @Override
                        public void onCancelled() { }
                        @Override
                        public void onPostExecute(TrackResult trackResult) {
                            showTrackInfo(audioItem, trackResult);
                        }
                    };

                    // Asset paths are prefixed with the playlist folder: folder "music" and URL
                    // "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        metadataTask = assetTask;
                        try {
                            String audioPath = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                audioPath = folder + "/" + audioPath;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor, which leads to the catch below.
                            assetTask.execute(getAssets().openFd(audioPath));
                        } catch (IOException e) {
                            e.printStackTrace();

                            // In case onCancelled is not called
                            metadataTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                // Posted rather than run inside onPrepareDialog, so the progress
                                // dialog is removed and an empty info dialog shown after the
                                // current show has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any item that is neither a stream nor an asset is read through its URL.
                        UrlInfoTask urlTask = new UrlInfoTask(callbacks);
                        metadataTask = urlTask;
                        urlTask.execute(audioItem.url);
                    }
                }
            } else {
                // Nothing to look up, so just close the progress dialog
                if (handler != null) {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next turn of the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // Build the context menu for an audio item in the recycler view
    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // The track index is used as the item id and the ContextMenu_ constant as the group id;
        // onContextItemSelected reads both back to pick the track and the action.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the item exists; a missing item shows a generic
            // header instead.
            menu.add(ContextMenu_TrackInfo, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are only offered on devices with phone service
        if (ringtoneEnabled && hasPhoneService()) menu.add(ContextMenu_Ringtone, index, 0, R.string.audio_context_menu_ringtone);
        // Notification, alarm and share entries appear only when their enable flags are set.
        if (notificationEnabled) menu.add(ContextMenu_Notification, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(ContextMenu_Alarm, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(ContextMenu_Share, index, 0, R.string.audio_context_menu_share);
    }

    // Respond to context menu clicks for track info, sounds, share, cache and playback actions
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onItemContextMenu, so an id of -1 is not one
        // of these entries and goes to the super class.
        int selectIndex = item.getItemId();

        if (selectIndex == -1) return super.onContextItemSelected(item);

        Intent intent;
        switch (item.getGroupId()) {
            case ContextMenu_Ringtone:
                // From Android 6.0 (API 23) the app first needs write-settings access, and only
                // then the storage permission inside applySoundWithPermission; the notification
                // and alarm cases follow the same two steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) applySoundWithPermission(REQUEST_AUDIO_RINGTONE, selectIndex);
                    else requestWriteSettingsPermission(REQUEST_AUDIO_RINGTONE, selectIndex);
                }
                break;
            case ContextMenu_Notification:
                if (notificationEnabled) {
                    if (canWriteSettings()) applySoundWithPermission(REQUEST_AUDIO_NOTIFICATION, selectIndex);
                    else requestWriteSettingsPermission(REQUEST_AUDIO_NOTIFICATION, selectIndex);
                }
                break;
            case ContextMenu_Alarm:
                if (alarmEnabled) {
                    if (canWriteSettings()) applySoundWithPermission(REQUEST_AUDIO_ALARM, selectIndex);
                    else requestWriteSettingsPermission(REQUEST_AUDIO_ALARM, selectIndex);
                }
                break;
            case ContextMenu_Share:
                // Sharing a row describes that row's item, not the one the service is playing.
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectIndex);
                        if (audioItem != null) {
                            String shareMsg = buildNowPlayingText(audioItem);
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case ContextMenu_TrackInfo:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectIndex);
                    // Setting pendingAudioItem before showDialog(3) is required: onPrepareDialog
                    // for the progress dialog reads it to start the lookup.
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case ContextMenu_CacheAudio: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectIndex);
                    // Only downloadable, non-stream items can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        // Build intent to download this item to cache, and then start playing it
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String titleText = audioItem.title;
                        // This play intent names the track index, player type, playlist id and
                        // manager prefix, so the service can play the right item after the
                        // download without this activity.
                        Intent indexedIntent = new Intent("com.syratec.audio.action.PLAY", null, this, AudioService.class);
                        indexedIntent.putExtra("com.syratec.extra.TRACK_INDEX", selectIndex);
                        indexedIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
                        if (playlist != null) {
                            indexedIntent.putExtra("com.syratec.extra.PLAYLIST_ID", playlist.id);
                        }
                        indexedIntent.putExtra("com.syratec.extra.PLAYLIST_MANAGER_PREFIX", Radio255532_PlaylistManager.getActionPrefix());
                        if (titleText != null && !titleText.isEmpty()) {
                            indexedIntent.putExtra("com.syratec.extra.TITLE", titleText);
                        }

                        // Keep access to the playlist that contains this item
                        Intent loadIntent = Radio255532_PlaylistManager.createLoadIntent(this, "Radio255532_playlist.json");
                        int loadCode = IdGenerator.nextId();
                        indexedIntent.putExtra("com.syratec.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, loadCode, loadIntent, 0));

                        // Tell cache to play the intent when it is done downloading
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, indexedIntent, 0);

                        // Start download if we have an intent
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service is called directly; otherwise an intent
                                // starts the service with the same URL and autoplay intent.
                                audioCacheService.download(audioItem.url, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.syratec.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.syratec.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.syratec.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Returning true here consumes the click and skips the analytics
                            // calls.
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case ContextMenu_DownloadAudio: {
                // Queue up a track for downloading
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectIndex);
                    // Queues the download without autoplay; as above, only downloadable non-stream
                    // items qualify.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.syratec.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.syratec.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            case ContextMenu_CancelDownload: {
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            case ContextMenu_PlayAudio:
            case ContextMenu_Play:
                // Both play groups start the same path as a row tap.
                playTrackAt(selectIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenu_Pause: {
                // Pausing acts only when the service is on this playlist and the selected row is
                // its current track; otherwise the click is consumed with no effect.
                boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectIndex);
                if (isCurrent) {
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case ContextMenu_Stop: {
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service is playing.
                boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectIndex);
                if (isCurrent) {
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case ContextMenu_Reset: {
                if (audioService != null && playlist != null) {
                    // For the current track the service resets playback and the cached progress is
                    // set to 0; for another track only the cached progress is reset, which needs
                    // the cache service. The rows are redrawn only when something was reset.
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectIndex);
                    boolean needRefresh = false;
                    if (isCurrent) {
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(selectIndex), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(selectIndex), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case ContextMenu_DeleteDownload: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service for this one URL.
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            // Start the audio cache service temporarily and tell it to delete a file
                            Intent cacheIntent = new Intent("com.syratec.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the click.
        return true;
    }

    @Override
    public void onItemClick(int index) {
        // A negative index such as RecyclerView.NO_POSITION (-1) is ignored.
        if (index < 0) return;

        // Start the audio service playing this track
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    // +------------------------------------------------------+
    // |  ----  Private Helpers And Event Handlers    ----    |
    // +------------------------------------------------------+

    private SharedPreferences getAudioPreferences() {
        // Named preferences file shared with other code that opens the same name; shuffle and
        // repeat modes are stored in it as enum names.
        return getSharedPreferences("com.syratec.AudioActivity", Context.MODE_PRIVATE);
    }

    // Retrieve the shuffle mode: our playlist's, else the service's, else sequential
    private Playlist.ShuffleMode getShuffleMode() {
        // Falls back from this playlist's mode to the service's, then to SEQUENTIAL; with no
        // playlist and no service the result is SEQUENTIAL.
        if (playlist != null) return playlist.shuffleMode;
        if (audioService != null) return audioService.getShuffleMode();
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Store the shuffle mode in our playlist, the audio service's playlist and the preferences
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // Both this playlist and the service's are updated because the service may hold a
        // different instance; commit writes the preference before returning.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save shuffle mode to prefs
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Repeat mode goes to the service, this playlist and the "REPEAT_MODE" preference; the
        // toast shows only for a non-empty message.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() { return LOGTAG.toLowerCase() + "_event"; }

    // Start the service to expand this playlist, which will later broadcast the result
    private void expandPlaylist() {
        // The playlist built here is handed to the manager through its static setCurrentPlaylist
        // before the service starts; PlaylistManagerReceiver later reads the manager's
        // getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
        Intent intent = new Intent("com.syratec.Radio255532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255532_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio255532/radio_playlist_941361_700909_255532";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio255532_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives the same four parallel arrays that onCreate uses for a static
        // playlist.
        intent.putExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255532_track_files);
        intent.putExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255532_track_titles);
        intent.putExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255532_track_descriptions);
        intent.putExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255532_track_types);

        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", "Radio255532_playlist.json");
        // Also asks the manager to save the expanded list to the JSON file named above.
        intent.putExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or marks it pending until the menu exists; the expanded or error
        // broadcast turns it off.
        updateRefreshProgress();
    }

    // Request the saved playlist from the manager
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // maxAgeMillis is passed through as "MAX_AGE_MILLISECS": onCreate sends
        // DateUtils.DAY_IN_MILLIS (86,400,000) normally and 0 when the track info dialog was open;
        // the receiver answers PLAYLIST_NOT_LOADED by starting an expansion.
        Intent intent = new Intent("com.syratec.Radio255532.PlaylistManager.action.LOAD", null, this, Radio255532_PlaylistManager.class);
        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", "Radio255532_playlist.json");
        intent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Show refresh progress on the menu item, or remember to do so once it exists
    private void updateRefreshProgress() {
        // With the menu item present the spinner is applied at once and the pending flag cleared;
        // without it the flag is set so onCreateOptionsMenu applies the spinner later.
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showProgress = false;
        }
        startProgressWhenReady = showProgress;
    }

    // Set the refresh icon back to normal
    private void stopRefreshProgress() {
        // Removing the action view brings back the normal refresh icon.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressWhenReady = false;
    }

    // Whether the audio service is playing this activity's playlist
    private boolean isPlayingThisPlaylist() { return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); }

    // Start the audio service playing the track at the given index
    private void playTrackAt(int index) {

        // Set the playlist index to the selected item
        if (playlist != null) {
            // The index is set on the playlist first, then the item is read from the adapter;
            // without an adapter or item nothing is started.
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? ((AudioListAdapter) adapter).getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service receives this playlist and a fresh prepared state before the play
                // intent carrying TRACK_INDEX.
                audioService.setPlaylist(playlist);
                audioService.playerType = PlayerType.STREAM.value;
                audioService.setPrepared(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syratec.extra.TRACK_INDEX", index);
                startService(intent);

                // Bind again if the service connection was lost
                trackTitleView = null;
                // If the connection was lost, the same play intent is used to bind again and
                // onServiceConnected refreshes the screen; otherwise the screen is refreshed now,
                // and the cleared trackTitleView makes that refresh rewrite the title.
                if (!audioServiceConnected) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    // Set ringtone, notification or alarm sound once storage permission is granted
    private void applySoundWithPermission(int requestType, int selectIndex) {

        // Recorded first because every later step (rationale dialog, permission request,
        // permission result) reads these fields rather than the parameters.
        pendingRequestType = requestType;
        pendingTrackIndex = selectIndex;

        // Check whether we have permission to write to the sdcard yet
        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check whether we should show the user an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {

                // Explain why we are going to request this permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio255532.this, new String[]{WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Remove pending request
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:

                                        // Remove pending request
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Remove pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // Ask the user for permission
                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {

            // Already have permission, so do the thing
            switch (requestType) {
                // Permission is already held, so the sound is set at once and the request cleared.
                case REQUEST_AUDIO_RINGTONE:
                    setAsSound(selectIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_AUDIO_NOTIFICATION:
                    setAsSound(selectIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_AUDIO_ALARM:
                    setAsSound(selectIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Remove pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    // Build the "Listening to..." string for sharing
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", artist "A", no album, year "Y" gives "Song (A, Y)", and a remote
        // item adds a space and its URL. With no title the URL alone is used. The result is always
        // wrapped in the listening_to text.
        String shareMsg = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                shareMsg = audioItem.title;

                // Artist, album, year
                int flags = 0;
                String artist = audioItem.artist;
                if (artist != null && artist.length() > 0) {
                    flags |= 1;
                }
                String album = audioItem.album;
                if (album != null && album.length() > 0) {
                    flags |= 2;
                }
                String year = audioItem.year;
                if (year != null && year.length() > 0) {
                    flags |= 4;
                }
                if (flags != 0) {
                    shareMsg += " (";
                    final String comma = ", ";
                    if ((flags & 1) != 0) {
                        shareMsg += artist;
                        if ((flags & 2) != 0) {
                            shareMsg += comma + album;
                        }
                        if ((flags & 4) != 0) {
                            shareMsg += comma + year;
                        }
                    } else if ((flags & 2) != 0) {
                        shareMsg += album;
                        if ((flags & 4) != 0) {
                            shareMsg += comma + year;
                        }
                    } else if ((flags & 4) != 0) {
                        shareMsg += year;
                    }
                    shareMsg += ")";
                }

                // Stream address
                if (audioItem.isRemote()) {
                    if (shareMsg.length() > 0) shareMsg += " ";
                    shareMsg += audioItem.url;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                shareMsg = audioItem.url;
            }
        }
        return getString(R.string.listening_to, shareMsg);
    }

    // Show the current track title and position on the main screen
    private void updateNowPlayingUi() {
        // Only acts when the service is playing this playlist. The title is set only while
        // trackTitleView is null, a position of -1 shows "0:00", and while playing any queued
        // progressRunnable is removed before a new one is posted one second later, so only one
        // update chain runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String posMsg = "0:00";
                if (position != -1) {
                    posMsg = TimeFormatter.format(position);
                }
                setTimeText(posMsg);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                // An inactive service shows "0:00" without starting progress updates.
                setTimeText("0:00");
            }

            // Update play / pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Show the given playback time text
    private void setTimeText(String msg) {
        // The time view is found lazily and cached for later calls.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(msg);
        }
    }

    // Show or hide the play / pause buttons
    private void updatePlayPauseButtons(boolean playing) {

        // Determine whether this playlist is the one we are currently playing
        playing = playing && isPlayingThisPlaylist();

        // Show or hide the play button
        if (playButton == null) {
            // When the service is playing this playlist, pause is shown and play is hidden; in
            // every other case the reverse.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        // Show or hide the pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    // Whether the given address differs from the last one that failed
    private boolean isNotLastBadUrl(String url) { return url != null && !url.equals(lastBadUrl); }

    /**
     * Stores the text in statusText as well, so it survives recreation through the saved state.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    // Set ringtone, notification, or alarm sound
    private void setAsSound(int index, int type) {
        // Setting a sound requires mounted external storage, a playlist, a valid item that is not
        // a live stream, and, for ringtones only, phone service; each failed check shows its own
        // toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (!audioItem.type.isStream()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService, which reports back through the broadcasts
                            // SetRingtoneReceiver listens for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syratec.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.syratec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syratec.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Save the playback state to shared preferences - call this from onPause
    private void savePlaybackState() {
        // The first fully visible row is saved, or 0 when none is fully visible (-1); these
        // preferences are private to this activity, and refreshList reads "listIndex" back.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Below Android 6.0 (API 23) there is no per-app check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {

        // Assume we can write settings if the OS pre-dates permission check (SDK version 23)
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    // For determining whether this device has cellular service
    private boolean hasPhoneService() {
        // A missing telephony service counts as having phone service; only a PHONE_TYPE_NONE
        // result returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Ask the user to allow writing system settings before setting a sound
    private void requestWriteSettingsPermission(final int type, final int index) {
        // The request is stored before the dialog opens; a positive answer opens the system
        // write-settings screen for this package with request code 50, and onActivityResult picks
        // it up from there.
        pendingRequestType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission
                                Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.syratec"));
                                startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:

                                // Remove pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:

                                // Remove pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Remove pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Show a dialog asking the user for permission
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        // The same click handler serves both buttons and tells them apart by the which value,
        // while the cancel listener covers back-press dismissal.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * An rgb of -1 asks for the toolbar theme's text color, leaving themeColor unchanged if no
     * toolbar theme resolves; any other value is used directly. accentColor is then the theme
     * blend, or themeColor when there is no theme.
     */
    private void applyToolbarColors(int rgb) {

        // If the caller has not requested a specific color, get the theme color
        if (rgb == -1) {
            int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                rgb = ThemeAttrs.getTextColor(ThemeAttrs.resolveStyle(this, toolbarThemeId));
                themeColor = rgb;
            }
        } else {
            themeColor = rgb;
        }

        // Accent color blended with the toolbar theme
        accentColor = themeColor;
        int toolbarThemeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeAttrs.blendColor(ThemeAttrs.resolveStyle(this, toolbarThemeId), themeColor);
        }

        // Tint the music controls
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(themeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(themeColor);
        imageView = findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    // ----------------   Class Methods   ----------------

    // Return the display name of a sound type
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to display names; any other type throws
        // IllegalArgumentException, so callers pass only the three types used in setAsSound.
        int resId;
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    // Whether a cached file exists for the given cache path
    private boolean cachedFileExists(String path) {
        // False without a bound cache service or for a null or empty path; otherwise the service
        // maps the cache path to a file, which is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
    }


    /**
     * Set from the default display in onCreate.
     */
    private int lastRotation = -1;

    // View of the track info dialog
    private View trackInfoView;

    /**
     * Dialog fields filled by showTrackInfo, saved and restored across recreation, and read by
     * onPrepareDialog when the info dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel.
     */
    boolean showingTrackInfo;

    // For getting track info in the background when needed
    AudioItem pendingAudioItem;
    /**
     * The running lookup; it is cleared by showTrackInfo, by the progress dialog's cancel and by
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the last URL whose lookup came back empty and is saved under "LastBad7Html"; volatile
     * makes each write visible to reads on any thread.
     */
    volatile String lastBadUrl;

    // Fill in the track info fields and show the track info dialog
    private void showTrackInfo(final AudioItem audioItem, final TrackResult trackResult) {
        // The task and pending item are cleared immediately; the dialog work is posted to the
        // handler, which removes the progress dialog, fills the fields and shows the info dialog.
        metadataTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    final String statusText;
                    // An empty result keeps the item title and leaves the status text blank.
                    // Otherwise a song title "S" yields the item title, two line separators and
                    // "S", and the status lists online or offline, current and total listeners,
                    // peak listeners, max listeners and bitrate, one per line.
                    if (trackResult == null || trackResult == TrackResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        statusText = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = trackResult.getSongTitle().length() > 0 ?
                            audioItem.title + newLine + newLine + trackResult.getSongTitle() : audioItem.title;
                        statusText = getString(trackResult.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newLine +
                            getString(R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.totalListeners) +
                            newLine +
                            getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
                            newLine +
                            getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
                            newLine +
                            getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    // The local statusText shadows the field, so the status goes into
                    // trackInfoShoutcast and the title in the music controls is left alone.
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * With a seek bar present, the bar and the time text are updated; without one, only the time
     * text is. A position of -1 shows "0:00", and the runnable reposts itself every second only
     * while the service is playing, so pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Post updates once per second
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                    return;
                }

                int position = audioService.getPosition();
                String posMsg = "0:00";
                if (position != -1) {
                    posMsg = TimeFormatter.format(position);
                }
                setTimeText(posMsg);

                // Post updates once per second
                if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Group ids for the track context menu; onContextItemSelected switches on them.
     * onItemContextMenu adds only the ringtone, notification, alarm, share and track info groups.
     */
    private final int ContextMenu_Ringtone = 1;
    private final int ContextMenu_Notification = 2;
    private final int ContextMenu_Alarm = 3;
    private final int ContextMenu_Share = 4;
    private final int ContextMenu_TrackInfo = 6;
    private final int ContextMenu_CacheAudio = 11;
    private final int ContextMenu_DownloadAudio = 12;
    private final int ContextMenu_CancelDownload = 13;
    private final int ContextMenu_PlayAudio = 14;
    private final int ContextMenu_Play = 15;
    private final int ContextMenu_Pause = 16;
    private final int ContextMenu_Stop = 17;
    private final int ContextMenu_Reset = 18;
    private final int ContextMenu_DeleteDownload = 19;

    // Recycler view for audio track list
    protected RecyclerView recyclerView;
    /**
     * Kept for savePlaybackState and refreshList, which save and restore the scroll position
     * through it.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh menu item, which shows progress while the playlist is expanding
    private MenuItem refreshMenuItem;

    /**
     * Both text views are found lazily; trackTitleView is reset to null to force the next
     * updateNowPlayingUi to rewrite the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    // Music control views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Assigned only in the Stopped branch of the service receiver and cleared in onStop; while it
     * is null, position updates show only the time text.
     */
    private SeekBar seekBar;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheController cacheServiceHandle;

    // Listener for audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; once connected, the service
            // selects the shared audio cache file and preloads this screen's cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio255532_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs on each (re)connection: it refreshes the screen, starts blinking if this
            // playlist is paused, shares the playlist with the service and makes the one-time
            // auto-play decision.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceConnected = true;

            // Show the current state of whatever is playing
            updateNowPlayingUi();

            // Blink the playback time while paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.startBlinking();
            }

            // Share the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service list of the same identity replaces this activity's instance so both
                // share index and state; a non-empty list of another identity is left alone; a
                // null or empty list is replaced by this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {  // service already has a list
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // The service is playing the same list, so take that reference
                        playlist = servicePlaylist;
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {  // service has no list yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);
                }

                // Start playing on first entry if requested, unless the service plays, or holds
                // paused a track of this list
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // autoPlayTrack takes precedence over autoPlayOnStart. Playback starts when the
                // service is stopped, or paused on another playlist, but not when it is paused on
                // this one. Both flags are cleared so a later reconnection does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the connected flag is cleared; audioService keeps its last value.
            audioServiceConnected = false;
        }
    };

    // Blinks the current time when paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each BlinkTimer tick flips the time view between visible and invisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // For responding to changes in playback state, position and title
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are dropped unless the service is playing this playlist, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();

            // Stop here and don't update events if this is not the current playlist
            if (!isPlayingThisPlaylist()) return;
            if ("com.syratec.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syratec.extra.STATE");
                intent.getIntExtra("com.syratec.extra.PLAYER_TYPE", 0);
                // The state extra carries an AudioService.PlaybackState name, parsed with valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the position to 0.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stopBlinking();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes the screen and restarts progress updates, shows the
                        // pause button and stops blinking.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stopBlinking();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time display blinking.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.startBlinking();
                        break;
                    case Stopped:
                        // Stopped finds the seek bar if needed, resets the position to 0, shows
                        // the play button and stops blinking.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null) {
                            blinkTask.stopBlinking();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Don't overwrite the No Track message if there is one
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopping blanks the title unless it already shows the no_track text.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Refresh the list rows
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the adapter can mark the playing item.
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.syratec.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing; the seek bar is moved
                    // only when present.
                    int position = intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show the new title in the music controls
                String title = intent.getStringExtra("com.syratec.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; while stopped, a new text blanks the
                // title unless it already shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    // Clear the title while stopped
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.syratec.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syratec.broadcast.ERROR".equals(action)) {
                // Only the ERROR action sets the error message as the title; a TRACK_CHANGED
                // action reaches none of these branches.
                String errMsg = intent.getStringExtra("com.syratec.extra.ERROR_MESSAGE");
                if (errMsg != null) setTrackTitle(errMsg);
            }
        }
    }

    // Receives the results of setting a sound
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratec.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syratec.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hand the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different instance of the same playlist, the new list's current
        // index is chosen as the service's own index if it still points at the service's current
        // item, otherwise the position of that item in the new list, found by item and then by
        // URL. A service playlist of another identity stops the method before the handover. The
        // service's playback state is copied onto the new list before it is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // Check that the current index still points at the service's current item
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Keep the current status (playing, stopped, etc.)
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PlayerType.STREAM.value;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // trySetServicePlaylist is worked out before the playlist is replaced, so it compares
            // the service's list with the old playlist. LOADED installs the list, syncs the
            // service, redraws and saves it; NOT_LOADED starts an expansion; EXPANDED installs and
            // syncs without saving and turns the spinner off.
            if ("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service's playlist may be replaced if it is empty or the same as ours
                boolean trySetServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Replace existing playlist with the loaded one
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded or expanded list always starts with repeat OFF and keeps the current
                // shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio255532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (trySetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }

                    // Update UI for current playlist item
                    updateNowPlayingUi();

                    // Blink the playback time while paused
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.startBlinking();
                    }
                }
            } else if ("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded leads to a fresh expansion from the resources.
                expandPlaylist();
            } else if ("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The service's playlist may be replaced if it is empty or the same as ours
                boolean trySetServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Replace existing playlist with newly-expanded one
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio255532_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (trySetServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }
                }
                // The spinner stops after an expansion even if the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.syratec.Radio255532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syratec.Radio255532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.syratec.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra holds a PlaylistStatus name; only an expansion error
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Show the current playlist and start playback if requested
    private void refreshList() {
        // Nothing happens before the recycler exists.
        if (recyclerView == null) return;

        // Update the adapter with new data
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // The adapter is created once with this activity as its listeners and the radio row
            // layout; later calls only hand it the new playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255532));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) ((AudioListAdapter) adapter).setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to the top when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // If audio has not been started since this activity was created, start it
        if (playlist != null && audioService != null) {
            // This auto-play block runs only when the service is already bound, such as after a
            // playlist broadcast; the same rule as onServiceConnected decides whether to play.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isThisPlaylist). A paused session on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrackAt(0);
                }
            }
            // Cleared whenever both the playlist and the service are present, so auto-play is
            // decided only once.
            autoPlayOnStart = false;
        }
    }

    // Ask the playlist manager to save the current playlist
    private void savePlaylist() {
        // The playlist is handed to the manager through its static setCurrentPlaylist before the
        // SAVE action starts, and the result comes back as PLAYLIST_SAVED or an error broadcast.
        Intent intent = new Intent("com.syratec.Radio255532.PlaylistManager.action.SAVE", null, this, Radio255532_PlaylistManager.class);
        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", "Radio255532_playlist.json");
        Radio255532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // For responding to changes in cached audio files
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; doInBackground reads the activity's playlist and
         * services from a background thread.
         */
        Radio255532 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean dataChanged = false;
            // Returns whether any cache state changed, so onPostExecute redraws the rows only when
            // needed; without a playlist or cache service it returns false.
            if (playlist != null && activity.audioCacheService != null) {
                // True when storage is available. Pinned items lose their cached flag, and downloaded
                // items are reset to NONE, when storage is unavailable or their file is missing.
                boolean cacheEnabled = PlaybackPrefs.isCacheEnabled();
                boolean autoStartDownloads = PlaybackPrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Pinned items lose their cached flag when caching is off or their file is
                    // missing; downloaded items become cached or are reset to NONE; when
                    // auto-download is on, queued downloadable items start. Playing or streaming
                    // marks on any row except the service's current one become STOPPED, and that
                    // current row is marked STREAMING, PLAYING or PAUSED.
                    boolean onServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, onServicePlaylist is false and the
                    // marking of the current item below never runs.
                    AudioItem serviceItem = onServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it at
                    // the next row.
                    for (int playlistIndex = 0; playlistIndex < numItems && !isCancelled(); playlistIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            boolean isCurrent = playlistItem.isSameAs(serviceItem);

                            if (activity.audioCacheService.isTracked(url)) {

                                // Look for cached files that have been deleted
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoStartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isStream()) {
                                        activity.audioCacheService.startDownload(playlistItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!onServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            // Mark current item as playing or paused
                            if (onServicePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playing marks and
                    // queued downloads are left untouched.
                    int numItems = activity.playlist.size();
                    for (int playlistIndex = 0; playlistIndex < numItems && !isCancelled(); playlistIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(playlistIndex);
                        if (playlistItem != null) {
                            String url = playlistItem.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return dataChanged;
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(Object o) {
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled.
            Boolean dataChanged = (Boolean) o;
            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
