package com.syratec;

import android.annotation.SuppressLint;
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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

/**
 * Acts as the click listener for the playback buttons and as both adapter listeners;
 * setupPlaylistAdapter passes this activity to AudioListAdapter for each role, so row taps arrive
 * in onItemClick and long presses in onItemContextMenu.
 */
public class Radio255534 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener
{
    // Dialog identifiers
    static final int DLG_TRACK_INFO = 2;
    /**
     * Shown while metadata is fetched: onPrepareDialog starts the info task when this dialog is
     * shown, and showTrackInfo removes it before DLG_TRACK_INFO appears.
     */
    static final int DLG_GETTING_INFO = 3;

    // Context menu constants
    private final static int MENU_SET_RINGTONE = 1;
    /**
     * Each MENU_ value is used as a context menu group id, while the item id carries the list
     * position. onContextItemSelected therefore switches on the group and reads the position from
     * the item id.
     */
    private final static int MENU_GET_NOTIFICATION = 2;
    private final static int MENU_SET_ALARM = 3;
    private final static int MENU_SHARE = 4;
    private final static int MENU_GET_INFO = 6;

    /**
     * Playback groups act on one position; pause, stop and reset act only when that position is
     * the current track of the playlist the service is playing.
     */
    private final static int MENU_PLAY = 14;
    private final static int MENU_STREAM = 15;
    private final static int MENU_PAUSE = 16;
    private final static int MENU_STOP = 17;
    private final static int MENU_RESET = 18;
    private final static int MENU_DELETE = 19;

    /**
     * Download groups act only on downloadable items that are not streams, through
     * AudioCacheService when it is bound or a service intent when it is not.
     */
    private final static int MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_DOWNLOAD = 12;
    private final static int MENU_STOP_DOWNLOAD = 13;

    /**
     * Each value serves both as the kind of pending request and as the request code given to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult maps the code straight back
     * to a RingtoneManager type.
     */
    static final int PERM_SET_RINGTONE = 1;
    static final int PERM_SET_NOTIFICATION = 2;
    static final int PERM_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request when the user comes back.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    static private boolean defaultFlag = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    static private AndromoActivity.ActivityFeatures parentChecker = new AndromoActivity.ActivityFeatures();

    // Track info
    String trackTitle;
    /**
     * These track info strings are filled by showTrackInfo, read by onPrepareDialog and written to
     * and read from the saved instance state, so the info dialog can be refilled after the
     * activity is recreated.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // Theme colors
    int themeIndex = -1;
    /**
     * Color.WHITE is 0xffffffff, so the mask keeps white and lowers alpha from 0xff to 0xdf (223
     * of 255). applyThemeColors replaces it once the theme is resolved.
     */
    private int themeTextColor = Color.WHITE & 0xdfffffff;
    private int toolbarColor;
    /**
     * Starts equal to the text color; applyThemeColors recomputes it by blending the toolbar style
     * with the text color.
     */
    private int accentTextColor = themeTextColor;

    // Audio service data
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called and stops onStart from binding twice;
     * serviceBound turns true only in onServiceConnected. onStop unbinds whenever serviceBinding
     * is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Read from PodcastPreferences in onStart; the intents this class builds still carry
     * PlayerType.STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only for a fresh launch that did not come from the notification. The first place that
     * sees both a playlist and a bound service, setupPlaylistAdapter or onServiceConnected,
     * decides on auto play and clears it.
     */
    private boolean autoPlayPending;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These flags decide both which entries onItemContextMenu adds and whether
     * onContextItemSelected acts on them; with these starting values only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareVisible = true;

    /**
     * Position taken from the launch intent's "AutoPlayTrack" extra; -1 means none. When set it
     * wins over autoPlayPending, and both are cleared after one auto play decision.
     */
    private int autoPlayTrack = -1;

    /**
     * Calls the constructor's runnable to flip timeView between visible and invisible while
     * playback is paused; every state change other than Paused stops it and forces the view
     * visible.
     */
    private BlinkTimer blinker;
    private boolean blinkOn = false;

    // Dynamic UI views
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Policy state
    private boolean refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    // Playlist snapshot state
    private boolean playlistExpandable;

    // Playlist and UI views
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Cleared in cacheConnection's onServiceDisconnected.
     */
    private CacheController playlistLoadTask;

    private boolean cacheBound;
    /**
     * Set by cacheConnection. Every use checks it for null, and most cache actions fall back to a
     * startService intent to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    // Policy and message state
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneIndex = -1;

    // Track info dialog
    private CacheSyncTask cacheTask;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters the three receivers with it,
     * so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated in onCreateDialog for DLG_TRACK_INFO and null until then; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, restored by a posted scrollTo in onPrepareDialog
     * and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * The URI of the last stream whose metadata request came back empty. isNotLastBadUrl compares
     * against it.
     */
    volatile String lastBadUrl;

    /**
     * The item whose info is being fetched; non-null means a request is pending. It is saved as a
     * Parcelable so a recreated activity treats the info as still showing.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task; onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it and
     * onSaveInstanceState keeps it.
     */
    boolean showingTrackInfo;

    /**
     * Created in the constructor, so it posts to the thread that created the activity; used to
     * change dialogs after the current callback returns.
     */
    private final Handler handler;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int lastRotation;

    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has no refresh action;
     * the spinner methods change it only when it is non-null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * the spinner once refreshItem is known; it is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queueing another.
     */
    private Toast toast = null;

    public Radio255534()
    {
        // Created here, not in onCreate, so the field can be final and is ready before any
        // lifecycle callback.
        handler = new Handler();

        // Each tick flips the view and then the flag: blinkOn starts false, so the first tick
        // hides the time text, the second shows it, and so on. Ticks do nothing until timeView has
        // been found by setTimeText.
        blinker = new BlinkTimer( new Runnable() {
            @Override
            public void run()
            {
                if ( timeView != null )
                {
                    if ( blinkOn )
                    {
                        timeView.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        timeView.setVisibility( View.INVISIBLE );
                    }
                    blinkOn = !blinkOn;
                }
            }
        } );

        // A real rotation is stored only in onCreate.
        lastRotation = -1;
    }

    private static String getEventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data )
    {
        // Only the write-settings return is handled here; every result also goes to the superclass
        // below.
        switch ( requestCode )
        {
        case REQUEST_WRITE_SETTINGS:
            // The permission is read back directly through canWriteSettings; resultCode is not
            // consulted.
            if ( canWriteSettings() )
            {
                // Continues to the storage permission step only when both pending values survived;
                // they are held in memory only.
                if ( pendingPermissionRequest != -1 && pendingRingtoneIndex != -1 )
                {
                    requestRingtonePermission( pendingPermissionRequest, pendingRingtoneIndex );
                }
            }
            else
            {
                // Write access was not granted, so the ringtone request is dropped.
                pendingPermissionRequest = -1;
                pendingRingtoneIndex = -1;
            }
            break;
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Click handler for the playback controls.
     *
     * @param v         The view that was clicked
     */
    @Override
    public void onClick( View v )
    {
        // Play, pause and stop do nothing until the service is bound; previous and next work on
        // the local playlist while it is not.
        if ( v != null )
        {
            int id = v.getId();

            if ( id == R.id.play )
            {
                if ( audioService != null )
                {
                    // The service gets this playlist before the play intent, so the index in the
                    // intent refers to it; with no playlist the index is 0.
                    audioService.setPlaylist( playlist );

                    audioService.playerType = PlayerType.STREAM.value;

                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.syratec.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value );

                    startService( intent );
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( id == R.id.prev )
            {
                // While the service plays this playlist it moves the track itself; otherwise only
                // the playlist's current index moves and the list is redrawn, and no playback
                // starts.
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }

            }
            else if ( id == R.id.next )
            {
                if ( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.next( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Two-way toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL, with a toast naming the new state.
                if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                // Three-step cycle OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist
                // the mode counts as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                
                switch ( currentRepeatMode )
                {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;
                }
            }
        }
    }

    @Override
    public final void onItemClick( int position )
    {
        // Negative positions are ignored, so playTrackAt only ever gets a position of zero or more
        // from here.
        if ( position < 0 )
        {
            return;
        }

        playTrackAt( position );
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu( ContextMenu menu, int position )
    {
        // Entries are added only for a valid position; each entry uses its action as group id and
        // the position as item id.
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );

            // Track info is offered only when the item exists; otherwise the menu gets a generic
            // header and no info entry.
            if ( item != null )
            {
                menu.setHeaderTitle( item.title );
                menu.add( MENU_GET_INFO, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry is offered only on devices that report a phone type.
            if ( ringtoneAllowed && hasTelephony() )
            {
                menu.add( MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
            }

            if ( notificationAllowed )
            {
                menu.add( MENU_GET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
            }

            if ( alarmAllowed )
            {
                menu.add( MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
            }

            if ( shareAllowed )
            {
                menu.add( MENU_SHARE, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // A visible share item is forced to always show as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist needs refreshing; refreshItem is
        // captured so the spinner methods can change it, and a spinner requested before this call
        // is started now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Clearing refreshItem makes later spinner calls leave the menu alone.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // After the superclass's delayed ad step, ads are placed in contentAdLayout.
        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled so its callback does not come back into a destroyed
        // activity.
        if ( infoTask != null )
        {
            infoTask.cancel( true );
            infoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped here; the binding itself is released in onStop.
        audioService =  null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;

        switch ( item.getItemId() )
        {
        case R.id.goto_current_track:
            // Only a toast is shown; the list is not scrolled.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            handled = true;
            break;

        case R.id.refresh:
        {
            // The scroll position is saved first so the list can return to it when the expanded
            // playlist arrives and setupPlaylistAdapter runs.
            saveListState();
            expandPlaylist();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
            break;
        }

        // Menu repeat choices pass a null message, so setRepeatMode stores the mode without a
        // toast; with no playlist they fall to the superclass.
        case R.id.repeat_mode_all:
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if ( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.share:
        {
            String shareText = "";

            // With an active service the text is built from its now-playing text, ignoring the
            // no_track placeholder. A remote item's URL is added after a space, e.g. now playing
            // "Song" with URL "u" gives the listening_to text for "Song", then " u".
            if ( audioService != null && audioService.isActive() )
            {
                String nowPlaying = audioService.getNowPlayingText();

                if ( nowPlaying != null && nowPlaying.length() > 0 &&
                     !nowPlaying.equals( getString( R.string.no_track ) ) )
                {
                    shareText = getString( R.string.listening_to, nowPlaying );
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ( currentItem != null && currentItem.isRemote() )
                {
                    if ( shareText.length() > 0 )
                    {
                        shareText = shareText + " ";
                    }

                    shareText = shareText + currentItem.url;
                }
            }
            else if ( playlist != null && playlist.getCurrentIndex() != -1 )
            {
                // Otherwise the playlist's current item is described by getNowPlayingText, which
                // already wraps the text in listening_to.
                shareText = getNowPlayingText( playlist.getCurrentItem() );
            }

            // When nothing else gave text, the share names the app.
            if ( shareText.length() == 0 )
            {
                shareText = getString( R.string.listening_to, AppInfo.getAppName( this, themeIndex ) );
            }

            Intent intent = new Intent( Intent.ACTION_SEND );
            intent.setType( "text/plain" );
            intent.putExtra( Intent.EXTRA_TEXT, shareText );
            startActivity( intent );
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            // handled stays false for both shuffle choices, so the item also reaches
            // super.onOptionsItemSelected after the mode is changed.
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            handled = false;
            break;

        case R.id.stop:
            if ( audioService != null )
            {
                // Stop is reported as handled even when the service is not bound and nothing is
                // sent.
                startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }

        if ( !handled )
        {
            // Unknown items and failed repeat choices go to the superclass.
            return super.onOptionsItemSelected( item );
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Each pause stores the scroll position and playback state, so a later
        // setupPlaylistAdapter can scroll back.
        saveListState();
        retainingInstance = false;
    }
    
    /**
     * The group id chooses the action, and the item id carries the list position, as set in
     * onItemContextMenu. Every path not passed to the superclass reports the selection as
     * consumed.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        Intent intent = null;
        int id = item.getItemId();

        // An id of -1 carries no position, so the superclass handles that item.
        if ( id == -1 )
        {
            return super.onContextItemSelected( item );
        }
        else
        {
            boolean itemHandled = false;
            int group = item.getGroupId();

            switch ( group )
            {
                case MENU_SET_RINGTONE:
                    // When the app may already write system settings it goes straight to the
                    // storage permission step; otherwise the write-settings explanation is shown
                    // first. Either way the selection is consumed.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings()) {
                            requestRingtonePermission(PERM_SET_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsPermission(PERM_SET_RINGTONE, id);
                        }
                        return true;
                    }
                    break;

                case MENU_GET_NOTIFICATION:
                    if ( notificationAllowed )
                    {
                        if (canWriteSettings()) {
                            requestRingtonePermission( PERM_SET_NOTIFICATION, id );
                        }
                        else {
                            requestWriteSettingsPermission(PERM_SET_NOTIFICATION, id);
                        }
                        return true;
                    }
                    break;

                case MENU_SET_ALARM:
                    if ( alarmAllowed )
                    {
                        if (canWriteSettings()) {
                            requestRingtonePermission( PERM_SET_ALARM, id );
                        }
                        else {
                            requestWriteSettingsPermission(PERM_SET_ALARM, id);
                        }
                        return true;
                    }
                    break;

                case MENU_SHARE:
                    if ( shareAllowed )
                    {
                        // The share text describes the chosen row, not the playing track, and
                        // falls back to the app name.
                        if ( playlist != null )
                        {
                            AudioItem audioItem = playlist.getItem( id );

                            if ( audioItem != null )
                            {
                                String shareTitle = getNowPlayingText( audioItem );

                                if ( shareTitle.length() == 0 )
                                {
                                    shareTitle = getString( R.string.listening_to, AppInfo.getAppName( this, themeIndex ) );
                                }

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, shareTitle );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }

                        if ( intent != null )
                        {
                            startActivity( intent );
                            return true;
                        }
                    }
                    break;

                case MENU_GET_INFO:
                    // Only the item is stored and the progress dialog shown; onPrepareDialog
                    // starts the fetch.
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( id );

                        if ( audioItem != null )
                        {
                            trackInfoItem = audioItem;
                            showDialog( DLG_GETTING_INFO );
                        }
                    }
                    return true;

                case MENU_PLAY:
                case MENU_STREAM:
                    // Play and stream both start the chosen position, and only they set
                    // itemHandled.
                    playTrackAt( id );
                    itemHandled = true;
                    break;

                case MENU_PAUSE:
                    if ( audioService != null && playlist != null )
                    {
                        // Pause goes to the service only when the chosen row is the current track
                        // of the playlist it plays; any other row is consumed with no action.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(id) )
                        {
                            audioService.playerType = PlayerType.STREAM.value;
                            audioService.setPrepared(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass() );

                            startService( pauseIntent );
                            return true;
                        }
                    }
                    break;

                case MENU_STOP:
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex(id) )
                        {
                            audioService.playerType = PlayerType.STREAM.value;
                            audioService.setPrepared(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass() );
                            startService( stopIntent );
                            return true;
                        }
                    }
                    break;

                case MENU_RESET:
                    if ( audioService != null && playlist != null )
                    {
                        // Reset of the current track of the playing playlist resets the player and
                        // zeroes its cached progress; for any other row only the cached progress
                        // is zeroed, which needs a bound cache service. The list is redrawn only
                        // when something was reset.
                        boolean resetDone = false;
                        boolean canLoadTrack = false;

                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                             playlist.isCurrentIndex( id ) )
                        {
                            canLoadTrack = true;
                        }

                        if ( canLoadTrack )
                        {
                            audioService.playerType = PlayerType.STREAM.value;
                            audioService.setPrepared(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(id), 0);
                            }
                            resetDone = true;
                        }
                        else {
                            if (cacheService != null)
                            {
                                cacheService.setProgress( playlist.getUrl(id), 0 );
                                resetDone = true;
                            }
                        }

                        if (resetDone) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }

                        }
                    }
                    break;

                case MENU_DOWNLOAD_AND_PLAY:
                    if ( playlist != null )
                    {
                        int requestCode;
                        AudioItem audioItem = playlist.getItem( id );

                        // Download-and-play builds a PendingIntent that asks AudioService to play
                        // this position on this playlist when the download completes.
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream() )
                        {
                            Playlist trackPlaylist;
                            String trackTitle;
                            Intent autoplayIntent;
                            Intent loadIntent;
                            PendingIntent pi;
                            
                            // A fresh request code from IdGenerator keeps PendingIntents for
                            // different tracks apart; the system treats PendingIntents that differ
                            // only in extras as the same one.
                            requestCode = IdGenerator.nextId();
                            trackPlaylist = playlist;
                            trackTitle = audioItem.title;
                            autoplayIntent = new Intent( "com.syratec.audio.action.PLAY", null, this, AudioService.class );
                            
                            autoplayIntent.putExtra( "com.syratec.extra.TRACK_INDEX", id );
                            autoplayIntent.putExtra( "com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value );

                            if ( trackPlaylist != null )
                            {
                                autoplayIntent.putExtra( "com.syratec.extra.PLAYLIST_ID", trackPlaylist.id );
                            }

                            // The manager's action prefix tells the service which playlist manager
                            // owns this playlist.
                            autoplayIntent.putExtra( "com.syratec.extra.PLAYLIST_MANAGER_PREFIX", Radio255534_PlaylistManager.getActionPrefix() );

                            // Pass the track title along with the autoplay request.
                            if ( trackTitle != null && trackTitle.isEmpty() == false )
                            {
                                autoplayIntent.putExtra( "com.syratec.extra.TITLE", trackTitle );
                            }

                            // Pass the playlist load intent so the playlist will be refreshed when this item is downloaded.
                            loadIntent = Radio255534_PlaylistManager.createLoadIntent( this, "Radio255534_playlist.json" );

                            // A second PendingIntent reloads the saved playlist file, so the list
                            // can reflect the download when it ends.
                            autoplayIntent.putExtra(
                                    "com.syratec.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );

                            pi = PendingIntent.getService( this, requestCode, autoplayIntent, 0 );

                            if ( pi != null )
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent carries the URL, the autoplay flag and the play
                                // PendingIntent.
                                if ( cacheService != null )
                                {
                                    cacheService.download( audioItem.url, false, true, pi );
                                }
                                else
                                {
                                    intent = new Intent(
                                            "com.syratec.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class );

                                    intent.putExtra(
                                            "com.syratec.extra.FROM_URI", audioItem.url );
                                    intent.putExtra(
                                            "com.syratec.extra.AUTOPLAY", true );
                                    intent.putExtra(
                                            "com.syratec.extra.AUTOPLAY_INTENT", pi );

                                    this.startService( intent );
                                }

                                itemHandled = true;
                            }
                            else
                            {
                                // When no PendingIntent could be made, a toast reports that audio
                                // cannot start and the selection is consumed.
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                return true;
                            }
                        }
                    }
                    break;

                case MENU_DOWNLOAD:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( id );

                        // Plain download uses the same item checks as download-and-play but passes
                        // no autoplay intent.
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream() )
                        {
                            if ( cacheService != null )
                            {
                                cacheService.startDownload( audioItem.url );
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.syratec.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.syratec.extra.FROM_URI", audioItem.url );
                                intent.putExtra( "com.syratec.extra.AUTOPLAY", false );
                                startService( intent );
                            }

                            return true;
                        }
                    }
                    break;

                case MENU_STOP_DOWNLOAD:
                    // Stopping a download needs the bound cache service; there is no intent
                    // fallback here.
                    if ( playlist != null && cacheService != null )
                    {
                        AudioItem audioItem = playlist.getItem( id );

                        if ( audioItem != null )
                        {
                            cacheService.cancelDownload( audioItem.url );
                            return true;
                        }
                    }
                    break;

                case MENU_DELETE:
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( id );

                        if ( audioItem != null )
                        {
                            // Deleting the cached file goes through the bound service when there
                            // is one, or else through a DELETE intent with the item's URL.
                            if ( cacheService != null )
                            {
                                cacheService.deleteCached( audioItem.url );
                            }
                            else
                            {
                                intent = new Intent(
                                        "com.syratec.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.syratec.extra.FROM_URI", audioItem.url );
                                startService( intent );
                            }

                            return true;
                        }
                    }
                    break;

                default:
                    // Groups this screen does not know go to the superclass.
                    return super.onContextItemSelected( item );
            }

            if ( itemHandled )
            {
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }

        return true;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Taken before onStart, which registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio255534_activity_title );

        // The music_controls stub is filled with the radio controls layout; NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub audioContent = findViewById( R.id.music_controls );

        if ( audioContent != null )
        {
            audioContent.setLayoutResource( R.layout.radio_controls );
            audioContent.setInflatedId( View.NO_ID );

            View v = audioContent.inflate();

            if ( v == null )
            {
                audioContent.setVisibility( View.GONE );
            }
        }

        // Each control button is looked up once and gets this activity as click listener; a
        // missing button is skipped.
        if ( playButton == null )
        {
            playButton = findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        if ( pauseButton == null )
        {
            pauseButton = findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        if ( stopButton == null )
        {
            stopButton = findViewById( R.id.stop );
        }

        if ( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        // The layout must contain the recycler view; the rest of the class reads it without a null
        // check in several places.
        recyclerView = findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // The theme index is resolved once and reused for the app name in share texts.
        if ( themeIndex == -1 )
        {
            themeIndex = AppInfo.getAppNameId( this );
        }

        // This local also turns true when a track info request was pending, while the field
        // reflects only the restored dialog flag; both feed the load age below.
        boolean showingTrackInfo = false;

        if ( savedInstanceState != null )
        {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // The key must match the one written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );

            // A pending track info request counts as showing track info.
            if ( trackInfoItem != null )
            {
                showingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackYear = savedInstanceState.getString( "TrackInfoYear" );
            trackShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );

            // A restored status text is shown at once, before the service reports anything.
            if ( statusText != null )
            {
                setTrackTitle( statusText );
            }

            // These restored flags may be changed again by the playlist setup below.
            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // A launch from the notification does not start playback automatically.
        Intent intent = getIntent();
        // A launch from the notification is recorded so that no playback starts.
        boolean fromNotification = false;

        if ( intent != null )
        {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }

        // Auto play is offered only on a fresh start; a recreated activity with saved state never
        // starts playback by itself.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load the playlist
        if ( Radio255534_PlaylistManager.isLoadingOrExpanding( this ) == false )
        {
            // The manager is idle, so the playlist is set up here; a busy manager will deliver its
            // playlist by broadcast instead.
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Radio255534_track_types, R.array.Radio255534_track_files );

            if ( playlistExpandable )
            {
                // The saved file is accepted up to DateUtils.DAY_IN_MILLIS, 86,400,000 ms, old;
                // when track info was showing or pending the age limit passed is 0.
                refreshNeeded = true;

                // Reload the saved playlist; it may be up to a day old
                // unless track info was showing.
                loadPlaylist( !this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
            }
            else
            {
                // Set up the expanded playlist.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder( this );

                // A non-expandable playlist is built at once from the four resource arrays and
                // shown; auto play waits until the service is bound, because setupPlaylistAdapter
                // needs audioService.
                pb.path = "Radio255534/radio_playlist_941361_700909_255534";
                pb = pb.fromResources(
                    this,
                    R.array.Radio255534_track_files,
                    R.array.Radio255534_track_titles,
                    R.array.Radio255534_track_descriptions,
                    R.array.Radio255534_track_types );

                pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // With no playlist yet and the service usually unbound, getShuffleMode falls back
                // to SEQUENTIAL here.
                pb.shuffleMode = getShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();

                playlist = pb.build();

                setupPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start, the refresh action depends on whether the playlist is expandable.
            if ( savedInstanceState == null )
            {
                // Only a fresh start computes expandability here; a recreated activity keeps the
                // restored values.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio255534_track_types, R.array.Radio255534_track_files );
                refreshNeeded = playlistExpandable;
            }

            // Show the spinner while the playlist is still expanding.
            if ( Radio255534_PlaylistManager.isExpanding( this ) )
            {
                // A manager still expanding gets the spinner; onCreateOptionsMenu shows it once
                // the menu exists.
                startRefreshSpinner();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));

        // Remember the current rotation.
        Display defDisp = ((WindowManager) getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The rotation is stored only when the default display is available.
        if ( defDisp != null )
        {
            lastRotation = defDisp.getRotation();
        }

        // -1 makes applyThemeColors resolve the text color from the toolbar theme attribute.
        applyThemeColors( -1 );
    }

    /**
     * Populate and show a dialog created by {@link #onCreateDialog(int)}.
     *
     * @param id            Dialog id
     * @param dlg           Dialog object
     *
     * @see #onCreateDialog(int)
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dlg )
    {
        super.onPrepareDialog( id, dlg );

        if ( id == DLG_TRACK_INFO )
        {
            // Each optional section shows its heading, divider and text only for a non-empty
            // string and hides all three otherwise; the title falls back to track_has_no_title.
            // Since showTrackInfo empties artist, album and year, those sections stay hidden after
            // a fresh fetch.
            if ( showingTrackInfo && trackInfoView != null  )
            {
                TextView tv;

                tv = trackInfoView.findViewById( R.id.title_text );

                if ( tv != null )
                {
                    tv.setText( trackTitle != null && trackTitle.length() > 0 ?
                                    trackTitle : getString( R.string.track_has_no_title ) );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );

                tv = trackInfoView.findViewById( R.id.artist_text );

                if ( trackArtist != null && trackArtist.length() > 0 )
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.VISIBLE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.VISIBLE );
                    }

                    if ( tv != null )
                    {
                        tv.setText( trackArtist );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( artistHeading != null )
                    {
                        artistHeading.setVisibility( View.GONE );
                    }

                    if ( artistLine != null )
                    {
                        artistLine.setVisibility( View.GONE );
                    }

                    if ( tv != null )
                    {
                        tv.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );

                tv = trackInfoView.findViewById( R.id.album_text );

                if ( trackAlbum != null && trackAlbum.length() > 0 )
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.VISIBLE );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.VISIBLE );
                    }

                    if ( tv != null )
                    {
                        tv.setText( trackAlbum );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( albumHeading != null )
                    {
                        albumHeading.setVisibility( View.GONE );
                    }

                    if ( albumLine != null )
                    {
                        albumLine.setVisibility( View.GONE );
                    }

                    if ( tv != null )
                    {
                        tv.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );

                tv = trackInfoView.findViewById( R.id.year_text );

                if ( trackYear != null && trackYear.length() > 0 )
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.VISIBLE );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.VISIBLE );
                    }

                    if ( tv != null )
                    {
                        tv.setText( trackYear );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( yearHeading != null )
                    {
                        yearHeading.setVisibility( View.GONE );
                    }

                    if ( yearLine != null )
                    {
                        yearLine.setVisibility( View.GONE );
                    }

                    if ( tv != null )
                    {
                        tv.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );

                tv = trackInfoView.findViewById( R.id.shoutcast_text );

                if ( trackShoutcast != null && trackShoutcast.length() > 0 )
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }

                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }

                    if ( tv != null )
                    {
                        tv.setText( trackShoutcast );
                        tv.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if ( shoutcastHeading != null )
                    {
                        shoutcastHeading.setVisibility( View.GONE );
                    }

                    if ( shoutcastLine != null )
                    {
                        shoutcastLine.setVisibility( View.GONE );
                    }

                    if ( tv != null )
                    {
                        tv.setVisibility( View.GONE );
                    }
                }

                View descHeading = trackInfoView.findViewById( R.id.description_heading );
                View descLine = trackInfoView.findViewById( R.id.description_line );

                tv = trackInfoView.findViewById( R.id.description_text );

                if ( trackDescription != null && trackDescription.length() > 0 )
                {
                    if ( descHeading != null )
                    {
                        descHeading.setVisibility( View.VISIBLE );
                    }

                    if ( descLine != null )
                    {
                        descLine.setVisibility( View.VISIBLE );
                    }

                    if ( tv != null )
                    {
                        tv.setText( trackDescription );
                        tv.setVisibility( View.VISIBLE );

                        // The scroll is posted so it runs after the dialog's views have been laid
                        // out and the content height is known.
                        final ScrollView scrollView = trackInfoView.findViewById( R.id.scrollview );

                        if ( scrollView != null )
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if ( descHeading != null )
                    {
                        descHeading.setVisibility( View.GONE );
                    }

                    if ( descLine != null )
                    {
                        descLine.setVisibility( View.GONE );
                    }

                    if ( tv != null )
                    {
                        tv.setVisibility( View.GONE );
                    }
                }
            }
        }
        else if ( id == DLG_GETTING_INFO )
        {
            // The info task depends on the item: streams use ShoutcastInfoTask, assets
            // AssetInfoTask on a file descriptor, and anything else UrlInfoTask on the URL.
            final AudioItem item = trackInfoItem;

            if ( item != null )
            {
                boolean isStream = item.type.isStream();

                if (isStream)
                {
                    // A stream whose URL came back empty last time, or a null URL, is not asked
                    // again; an empty result is shown at once.
                    if ( isNotLastBadUrl( item.url ) )
                    {
                        trackInfoItem = item;

                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask( new Radio255534_TrackInfoItemCallback( this, item ) );
                        infoTask = streamInfoTask;
                        streamInfoTask.execute( item.url );
                    }
                    else
                    {
                        showTrackInfo( item, TrackResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;

                    if ( item.isAsset() )
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( new Radio255534_TrackDetailsCallback( this, item ), new Radio255534_ShowTrackInfoRunnable( this, item ), new Radio255534_TrackInfoFailedRunnable( this ) );
                        infoTask = assetInfoTask;

                        try
                        {
                            String audioPath;
                            String itemUri = item.url;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder prefixes the asset path: folder "audio" and URL
                            // "a.mp3" give "audio/a.mp3", while a null or empty folder leaves the
                            // URL alone.
                            if ( folder != null && !"".equals( folder ) )
                            {
                                audioPath = folder + "/" + itemUri;
                            }
                            else
                            {
                                audioPath = itemUri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd( audioPath );
                            assetInfoTask.execute( afd );
                        }
                        catch ( IOException e )
                        {
                            // When the asset cannot be opened, the pending request is dropped and
                            // the dialog swap is posted so it happens after onPrepareDialog
                            // returns.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if ( handler != null )
                            {
                                handler.post( new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog( DLG_GETTING_INFO );
                                        showTrackInfo( item, TrackResult.empty() );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask urlInfoTask = new UrlInfoTask( new Radio255534_TrackDetailsCallback( this, item ), new Radio255534_ShowTrackInfoRunnable( this, item ), new Radio255534_TrackInfoFailedRunnable( this ) );
                        infoTask = urlInfoTask;
                        urlInfoTask.execute( item.url );
                    }
                }
            }
            else
            {
                // With no item, as after a restore without a pending request, the progress dialog
                // is removed on the next pass of the message loop.
                if ( handler != null )
                {
                    handler.post( new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog( DLG_GETTING_INFO );
                        }
                    } );
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestPermissionsResult( int code, String[] permissions, int[] grantResults )
    {
        switch ( code )
        {
            case PERM_SET_RINGTONE:
                // Only the first result is checked, since one permission is requested at a time;
                // the index comes from pendingRingtoneIndex because the callback carries only the
                // code.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem( pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case PERM_SET_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem( pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case PERM_SET_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setRingtoneFromItem( pendingRingtoneIndex, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult( code, permissions, grantResults );
                break;
        }

        // Pending values are cleared for every code, including codes handed to the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An EXPANDED status triggers a new expansion. SAVED reloads the file if it is at most
        // one day old. Any other status does nothing.
        if ( playlistExpandable )
        {
            // Restart checks run only for expandable playlists.
            AdHelper.refresh();

            PlaylistStatus status = Radio255534_PlaylistManager.getStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The item is written only while a request is pending, so onCreate reads null otherwise.
        if ( trackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }

        outState.putString( "LastBad7Html", lastBadUrl );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The scroll offset is read from the live dialog; when the view is missing the key is not
        // written and onCreate defaults it to 0.
        if ( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );

            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        // The key names here must match those read in onCreate.
        outState.putString( "TrackInfoTitle", trackTitle );
        outState.putString( "TrackInfoAlbum", trackAlbum );
        outState.putString( "TrackInfoArtist", trackArtist );
        outState.putString( "TrackInfoYear", trackYear );
        outState.putString( "TrackInfoShoutcast", trackShoutcast );
        outState.putString( "TrackInfoDescription", trackDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // Bind to the audio service.
        if ( !serviceBound && !serviceBinding )
        {
            // BIND_AUTO_CREATE creates the service if needed; audioService stays null until
            // onServiceConnected.
            serviceBinding = true;

            Intent intent = new Intent( "com.syratec.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value );

            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // clears it, so one onStart and onStop pair registers each receiver once.
        if ( audioReceiver == null )
        {
            // Listen for AudioService broadcasts.
            IntentFilter intentFilter =
                new IntentFilter( "com.syratec.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.syratec.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.syratec.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.syratec.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();

            if ( audioReceiver != null )
            {
                broadcastManager.registerReceiver( audioReceiver, intentFilter);
            }
        }

        if ( ringtoneReceiver == null )
        {
            IntentFilter intentFilter =
                new IntentFilter( "com.syratec.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.syratec.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
            {
                broadcastManager.registerReceiver( ringtoneReceiver, intentFilter);
            }
        }

        if ( playlistReceiver == null )
        {
            IntentFilter intentFilter =
                new IntentFilter( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.syratec.Radio255534.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null )
            {
                broadcastManager.registerReceiver( playlistReceiver, intentFilter );
            }
        }

        // Does nothing while the service is not yet bound.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if ( playlistExpandable && Radio255534_PlaylistManager.isSavingOrExpanding(this) == false )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if ( serviceBinding )
        {
            // Unbinding follows serviceBinding, not serviceBound, so a bind still in progress is
            // also released.
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a stop cancels a spinner that was waiting for the
        // menu.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady( int themeTextColor, int accentTextColor )
    {
        // The first argument colours the controls' background, with -1 meaning no change; the
        // second goes to applyThemeColors, where -1 means resolve from the theme.
        if ( themeTextColor != -1 )
        {
            toolbarColor = themeTextColor;
            LinearLayout upperLayout = findViewById( R.id.music_controls );

            if ( upperLayout != null )
            {
                upperLayout.setBackgroundColor( toolbarColor );
            }
        }

        applyThemeColors( accentTextColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Every screen of this kind uses the audio_main layout; the controls are inflated into it
        // in onCreate.
        setContentView( R.layout.audio_main );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Also used as the analytics type name by the superclass.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio255534_activity_title );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id )
        {
            case DLG_TRACK_INFO:
                // The view is inflated for each new dialog and kept in trackInfoView; managed
                // dialogs are created once per id and then reused until removeDialog.
                trackInfoView = LayoutInflater.from( this ).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear showingTrackInfo, so a later save
                                    // no longer records the dialog.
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
            case DLG_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog( this );

                pd.setMessage( getString( R.string.getting_track_info ) );
                pd.setIndeterminate( true );
                pd.setOnCancelListener( new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // Cancelling stops the task, drops the pending item and removes the dialog
                        // so the next showDialog builds a fresh one.
                        if ( infoTask != null )
                        {
                            infoTask.cancel( true );
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog( DLG_GETTING_INFO );
                        }
                    }
                } );

                return pd;

            default:
                return super.onCreateDialog( id );
        }
    }

    private void applyThemeColors( int themeTextColor )
    {
        // -1 asks for the text color of the toolbar theme style; when that attribute is missing
        // (id 0) the current field is kept.
        if ( themeTextColor == -1 )
        {
            int colorsId = ThemeAttrs.resolveAttr( this, R.attr.toolbar_theme );

            if ( colorsId != 0 )
            {
                themeTextColor = ThemeAttrs.getTextColor( ThemeAttrs.resolveStyle( this, colorsId ) );
                this.themeTextColor = themeTextColor;
            }
        }
        else
        {
            this.themeTextColor = themeTextColor;
        }

        this.accentTextColor = this.themeTextColor;
        // The accent color starts as the text color and is blended with the toolbar style when
        // that style exists.
        int colorsId = ThemeAttrs.resolveAttr( this, R.attr.toolbar_theme );

        if ( colorsId != 0 )
        {
            this.accentTextColor = ThemeAttrs.blendColor( ThemeAttrs.resolveStyle( this, colorsId ), this.themeTextColor );
        }

        // Tint the playback control buttons
        ImageView playRing = findViewById( R.id.play );

        // SRC_IN tints only the icon's opaque pixels with the text color.
        if ( playRing != null )
        {
            playRing.setColorFilter( this.themeTextColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseRing = findViewById( R.id.pause );

        if ( pauseRing != null )
        {
            pauseRing.setColorFilter( this.themeTextColor, PorterDuff.Mode.SRC_IN );
        }

        TextView titleView = findViewById( R.id.track_title );

        if ( titleView != null )
        {
            titleView.setTextColor( this.themeTextColor );
        }

        // This local shadows the field of the same name; the field is filled lazily by
        // setTimeText.
        TextView timeView = findViewById( R.id.time_current );

        if ( timeView != null )
        {
            timeView.setTextColor( this.themeTextColor );
        }

        // Tint the Stop button
        ImageView stopRing = findViewById( R.id.stop );

        if ( stopRing != null )
        {
            stopRing.setColorFilter( this.themeTextColor, PorterDuff.Mode.SRC_IN );
        }
    }

    @SuppressLint("NewApi")
    private boolean canWriteSettings()
    {
        boolean allowed = true;

        // Before API 23 there is no runtime check for writing system settings, so access counts as
        // granted.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            allowed = Settings.System.canWrite( this );
        }

        return allowed;
    }

    private void expandPlaylist()
    {
        // The manager receives a PlaylistBuilder result holding only path, modes and owner, plus
        // the resource ids of the four arrays to expand. The answer arrives as a PLAYLIST_EXPANDED
        // broadcast, and SAVE_AFTER_EXPANDING asks the manager to write the file too.
        Intent intent = new Intent(
            "com.syratec.Radio255534.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio255534_PlaylistManager.class );

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder( this );

        pb.path = "Radio255534/radio_playlist_941361_700909_255534";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();

        Radio255534_PlaylistManager.setCurrentPlaylist( pb.build() );

        intent.putExtra( "com.syratec.PlaylistManager.extra.FILES_RES_ID", R.array.Radio255534_track_files );
        intent.putExtra( "com.syratec.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio255534_track_titles );
        intent.putExtra( "com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio255534_track_descriptions );
        intent.putExtra( "com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio255534_track_types );
        intent.putExtra( "com.syratec.PlaylistManager.extra.FILENAME", "Radio255534_playlist.json" );
        intent.putExtra( "com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshSpinner();
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes are kept in this named file; list position uses the activity's
        // own preferences instead.
        return getSharedPreferences( "com.syratec.AudioActivity", Context.MODE_PRIVATE );
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // The mode comes from the display playlist first, then from the service, then SEQUENTIAL;
        // stored preferences are not consulted.
        Playlist.ShuffleMode mode = null;

        if ( mode == null )
        {
            if ( playlist != null )
            {
                return playlist.shuffleMode;
            }

            if ( audioService != null )
            {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void setShuffleMode( Playlist.ShuffleMode mode, String message )
    {
        // Both the display playlist and the service's playlist get the mode, even when they are
        // the same object.
        if ( playlist != null )
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;

        if ( audioService != null )
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                // The name is stored under PLAYLIST_MODE with commit, which writes before
                // returning.
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        // Menu paths pass null, so only the toolbar buttons show a toast.
        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    private void setRepeatMode( Playlist.RepeatMode mode, String message )
    {
        // The service receives the mode through its setter, while the display playlist's field is
        // set directly.
        if ( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if ( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null )
            {
                // The name is stored under REPEAT_MODE with commit.
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
        {
            showToast( message );
        }
    }

    private void saveListState()
    {
        if ( layoutManager != null )
        {
            // -1 means no row is fully visible, as on an empty list, and is stored as 0 so the
            // restore scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if ( firstVisible == -1 )
            {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();

                if ( editor != null )
                {
                    editor.putInt( "listIndex", firstVisible );

                    if ( playlist != null )
                    {
                        // The playback state and current index are stored only when a playlist
                        // exists.
                        editor.putString( "playerState", playlist.playbackState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylist( long maxAgeMillis )
    {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the file is
        // missing or too old, and the receiver then starts an expansion.
        Intent intent =
            new Intent( "com.syratec.Radio255534.PlaylistManager.action.LOAD", null, this, Radio255534_PlaylistManager.class );

        intent.putExtra( "com.syratec.PlaylistManager.extra.FILENAME", "Radio255534_playlist.json" );
        intent.putExtra( "com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );

        startService( intent );
    }

    private boolean isPlayingThisPlaylist()
    {
        // False while the service is unbound or when it holds a different playlist.
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );

        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks devices
        // without a phone radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setupPlaylistAdapter()
    {
        if ( recyclerView == null ) {
            return;
        }

        // The adapter is created once; later playlists are swapped into it so the RecyclerView
        // keeps its adapter.
        if ( recyclerView.getAdapter() == null )
        {
            AudioListAdapter adapter = new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio255534 );

            recyclerView.setAdapter( adapter );
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if ( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        // Restore layout scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE );

        if ( prefs != null )
        {
            // Scrolls back to the first fully visible row stored by saveListState, or to the top.
            int listIndex = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition( listIndex );
            }
        }

        // Auto play needs both a playlist and a bound service; otherwise onServiceConnected makes
        // the same decision later.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean audioServicePlaylistEqualsDisplayPlaylist =
                    playlist.isSamePlaylist( audioService.getPlaylist() );

                // Plays only when the service is stopped, or paused on another playlist. If it is
                // paused on this same playlist nothing starts, but the flags are still cleared.
                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !audioServicePlaylistEqualsDisplayPlaylist ) )
                {
                    playTrackAt( autoPlayTrack );
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if ( autoPlayPending )
            {
                boolean audioServicePlaylistEqualsDisplayPlaylist =
                    playlist.isSamePlaylist( audioService.getPlaylist() );

                if ( audioService.isStopped() ||
                     ( audioService.isPaused() && !audioServicePlaylistEqualsDisplayPlaylist ) )
                {
                    playTrackAt( 0 );
                }

                autoPlayPending = false;
            }
        }
    }

    private void playTrackAt( int index )
    {
        if ( playlist != null )
        {
            // The index is stored even when playback cannot start, so the list highlights the
            // chosen row.
            playlist.setCurrentIndex( index );
        }

        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing starts when there is no adapter or no item
        // at that index.
        AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem( index ) : null;

        if ( audioItem != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = PlayerType.STREAM.value;
            audioService.setPrepared(false);

            Intent intent = new Intent( audioService.getPlayAction(), null, this,
                audioService.getClass() );

            intent.putExtra( "com.syratec.extra.TRACK_INDEX", index );

            startService( intent );
            // Clearing the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again.
            trackTitleView = null;

            // When the service is not bound yet, it is bound with the same intent; the UI updates
            // once onServiceConnected runs.
            if ( serviceBound == false )
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private boolean isNotLastBadUrl( String url )
    {
        // Null URLs never pass, so they are never sent to a stream info task.
        return url != null && ! url.equals( lastBadUrl );
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.syratec.Radio255534.PlaylistManager.action.SAVE", null, this, Radio255534_PlaylistManager.class );

        intent.putExtra( "com.syratec.PlaylistManager.extra.FILENAME", "Radio255534_playlist.json" );

        // The manager reads the playlist from its static slot, so it is set before the SAVE
        // intent; the PLAYLIST_SAVED reply is ignored.
        Radio255534_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    // Syncs the service's playlist with a newly loaded or expanded one.
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if ( servicePlaylist != null )
            {
                Playlist.validate();

                // Carries the playing position over when the service holds another instance of the
                // same playlist; a different playlist returns early and keeps the service's own.
                if ( !servicePlaylist.isSameInstance( playlist ) )
                {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }

                    // The service's index is kept while it still points at the item being played.
                    // Otherwise the new playlist is searched by item and then by URL, e.g. an
                    // active track that moved from index 3 to 5 is found at 5.
                    int currentItemIndex = servicePlaylist.getCurrentIndex();

                    // If the active track has changed, find it in the new playlist.
                    if ( currentItemIndex == -1 ||
                         !AudioItem.isSameItem( servicePlaylist.getItem( currentItemIndex ), audioService.getCurrentItem() ) )
                    {
                        AudioItem activeTrack = audioService.getCurrentItem();

                        if ( activeTrack != null )
                        {
                            currentItemIndex = newPlaylist.indexOf( activeTrack );

                            // Not found; look for a match on URL alone.
                            if ( currentItemIndex == -1 )
                            {
                                currentItemIndex = newPlaylist.indexOfUrl( activeTrack.url );
                            }
                        }
                        else
                        {
                            currentItemIndex = -1;
                        }
                    }

                    // An index that is still invalid leaves the new playlist's current index as it
                    // was.
                    if ( newPlaylist.isValidIndex( currentItemIndex ) )
                    {
                        newPlaylist.setCurrentIndex( currentItemIndex );
                    }
                }

                // The playback state is copied so the new playlist shows the service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist( newPlaylist );
            audioService.playerType = PlayerType.STREAM.value;
        }
    }

    /**
     * index is a playlist position. It is kept in pendingRingtoneIndex. Both pending fields are
     * recorded first, so the work can finish in onRequestPermissionsResult after the system
     * dialog. -1 in either field means nothing is pending.
     */
    private void requestRingtonePermission( int permissionType, int index )
    {
        pendingPermissionRequest = permissionType;
        pendingRingtoneIndex = index;

        // The storage permission comes before the actual change; an already granted permission
        // goes straight to the switch below.
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED )
        {
            // After an earlier denial an explanation is shown first; OK requests the permission
            // with the pending code, while the other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") )
            {
                String requestPermMsg = getString( R.string.file_save_permission_request );

                showPermissionRationale( requestPermMsg,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch ( which )
                            {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Radio255534.this,
                                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                    pendingPermissionRequest );
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingRingtoneIndex = -1;
                        }
                    } );

            }
            else
            {
                // Without an explanation the system request goes out directly, and the answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions( this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionType );
            }

            return;
        }

        switch ( permissionType )
        {
            case PERM_SET_RINGTONE:
                setRingtoneFromItem( index, RingtoneManager.TYPE_RINGTONE );
                break;

            case PERM_SET_NOTIFICATION:
                setRingtoneFromItem( index, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case PERM_SET_ALARM:
                setRingtoneFromItem( index, RingtoneManager.TYPE_ALARM );
                break;
        }

        // The work ran synchronously here, so nothing stays pending.
        pendingPermissionRequest = -1;
        pendingRingtoneIndex = -1;
    }

    private void requestWriteSettingsPermission( int requestCode, int index )
    {
        // The pending values are recorded before the dialog, because onActivityResult needs them
        // to continue.
        pendingPermissionRequest = requestCode;
        pendingRingtoneIndex = index;

        String title = getString( R.string.write_settings_permission_request );

        showPermissionRationale( title,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch ( which )
                    {
                        case Dialog.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingRingtoneIndex = -1;
                            break;

                        case Dialog.BUTTON_POSITIVE:
                            // The system's manage-write-settings screen opens for this package,
                            // and onActivityResult picks up the REQUEST_WRITE_SETTINGS result.
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.syratec" ) );
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingRingtoneIndex = -1;
                }
            } );
    }

    private void setRingtoneFromItem( int index, int ringtoneType )
    {
        // External storage must be mounted, the playlist present and the index valid before the
        // change is handed to SetRingtoneService.
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem( index ) : null;

                if ( item != null )
                {
                    // Live streams cannot become a sound, and a ringtone is refused on devices
                    // without telephony; both give a toast.
                    if ( item.type.isStream() )
                    {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream,
                                getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( hasTelephony() == false &&
                              ringtoneType == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // SetRingtoneService gets the item, the playlist folder and the sound
                        // type, and reports back through SetRingtoneReceiver.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.syratec.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.syratec.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.syratec.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                        startService( intent );
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
        }
    }

    private void showPermissionRationale( String title,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener )
    {
        // The same click listener serves both buttons, so the caller's listener tells them apart
        // by the which value; the cancel listener covers back and outside taps.
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( title ).
            setPositiveButton( android.R.string.ok, okListener ).
            setNegativeButton( android.R.string.cancel, okListener ).
            setOnCancelListener( cancelListener ).
            create().
            show();
    }

    private String getRingtoneTypeName( int type )
    {
        int stringId;

        switch ( type )
        {
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;

        default:
            // Callers pass only the three RingtoneManager types; any other value throws.
            throw new IllegalArgumentException( "Invalid type: " + type );
        }

        return getString( stringId );
    }

    private void setTimeText( String text )
    {
        // The time view is looked up lazily and stays null when the layout lacks it; the
        // constructor's blink runnable depends on this lookup.
        if ( timeView == null )
        {
            timeView = findViewById( R.id.time_current );
        }

        if ( timeView != null )
        {
            timeView.setText( text );
        }
    }

    private void setTrackTitle( String title )
    {
        // statusText changes even when no title view exists, so it can be saved and restored.
        statusText = title;

        if ( trackTitleView == null )
        {
            trackTitleView = findViewById( R.id.track_title );
        }

        if ( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    private void showToast( String message )
    {
        // Null or empty messages are ignored.
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    void showTrackInfo( final AudioItem item, final TrackResult result )
    {
        // The pending request is cleared at once; the UI work is posted so it also runs correctly
        // when a task callback calls this from elsewhere.
        infoTask = null;
        trackInfoItem = null;

        if ( handler != null )
        {
            handler.post( new Runnable() {

                @Override
                public void run()
                {
                    String lineSeparator;
                    removeDialog( DLG_GETTING_INFO );
                    String description = "";

                    // The empty result is compared by reference, so only TrackResult.empty()
                    // itself, or null, gives the title-only view.
                    if ( result == null || result == TrackResult.empty())
                    {
                        trackTitle = item.title;
                    }
                    else
                    {
                        lineSeparator = System.getProperty( "line.separator" );
                        // The song title is added after two line separators, e.g. item "Jazz" and
                        // song "Blue" give "Jazz", an empty line, then "Blue"; an empty song title
                        // leaves the item title alone.
                        trackTitle = result.getSongTitle().length() > 0 ?
                            item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

                        // Five lines follow: online or offline status, current and total
                        // listeners, peak listeners, maximum listeners and bitrate.
                        description =
                            getString( result.online != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline ) + lineSeparator +
                            getString( R.string.metadata_current_listeners, result.currentListeners, result.totalListeners ) + lineSeparator +
                            getString( R.string.metadata_peak_listeners, result.peakListeners ) + lineSeparator +
                            getString( R.string.metadata_max_listeners, result.maxListeners ) + lineSeparator +
                            getString( R.string.metadata_bitrate, result.bitrate );
                    }

                    trackShoutcast = description;
                    // Artist, album and year are emptied, so onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new result starts at the top, and showDialog triggers onPrepareDialog to
                    // fill the fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DLG_TRACK_INFO );
                }
            });
        }
    }

    /**
     * The track info helpers' steps, as showTrackInfo takes them: the pending request is cleared,
     * a fresh dialog starts at the top, and DLG_TRACK_INFO is filled by onPrepareDialog when shown.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
    }
    
    private String getNowPlayingText( AudioItem item )
    {
        // Builds "title (album, artist, genre)" from the non-empty parts only, e.g. title "T" with
        // artist "A" and genre "G" gives "T (A, G)". A remote item adds its URL after a space, and
        // an item with no title uses its URL alone.
        String nowPlayingText = "";

        if ( item != null )
        {
            String title = item.title;

            if ( title != null && title.length() > 0 )
            {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;

                if ( hasAlbum || hasArtist || hasGenre )
                {
                    title += " (";

                    if ( hasAlbum )
                    {
                        title += album;

                        if ( hasArtist )
                        {
                            title += ", " + artist;
                        }

                        if ( hasGenre )
                        {
                            title += ", " + genre;
                        }
                    }
                    else if ( hasArtist )
                    {
                        title += artist;

                        if ( hasGenre )
                        {
                            title += ", " + genre;
                        }
                    }
                    else if ( hasGenre )
                    {
                        title += genre;
                    }

                    title += ")";
                }

                if ( item.isRemote() )
                {
                    if ( title.length() > 0 )
                    {
                        title += " ";
                    }

                    title += item.url;
                }

                nowPlayingText = title;
            }
            else
            {
                String itemUri = item.url;

                if ( itemUri != null && itemUri.length() > 0 )
                {
                    nowPlayingText = item.url;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        return getString( R.string.listening_to, nowPlayingText );
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver for set ringtone service messages
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.syratec.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if ( "com.syratec.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Receiver for playlist manager messages
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Processes messages from the playlist manager.
         *
         * @param context
         *            The application context
         * @param intent
         *            The playlist manager message
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // playNow is decided before the field is replaced, so it compares the service's
                // playlist with the previous display playlist.
                boolean playNow = audioService != null &&
                    ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist( playlist ) );

                // The new playlist gets repeat OFF and the shuffle mode of the previous playlist,
                // since getShuffleMode still reads the old field here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio255534_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // After syncing with the service the new playlist is shown and written back
                    // through the manager.
                    syncServicePlaylist( playlist );

                    setupPlaylistAdapter();
                    savePlaylist();

                    if ( playNow )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = PlayerType.STREAM.value;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist restarts the time blink, since a fresh UI
                    // has not seen the Paused broadcast.
                    if ( audioService != null && isPlayingThisPlaylist() )
                    {
                         if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                        {
                            if ( blinker != null )
                            {
                                blinker.startBlinking();
                            }
                        }
                    }
                }
            }
            else if ( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // Need to expand the playlist.
                expandPlaylist();
            }
            else if ( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a loaded playlist, minus the save (the manager saves after
                // expanding) and the UI update; the spinner stops even when no playlist arrived.
                boolean playNow = audioService != null &&
                    ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist( playlist ) );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio255534_PlaylistManager.getCurrentPlaylist();

                if ( expandedPlaylist != null )
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    setupPlaylistAdapter();

                    if ( playNow )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = PlayerType.STREAM.value;
                    }
                }

                stopRefreshSpinner();
            }
            else if ( "com.syratec.Radio255534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.syratec.Radio255534.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.syratec.PlaylistManager.extra.STATUS");

                if ( value != null )
                {
                    // valueOf throws for a name that is not a PlaylistStatus constant; only an
                    // expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf( value );

                    switch ( status )
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for Audio player service messages
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Processes messages from the AudioService.
         *
         * @param context
         *            The application context
         * @param intent
         *            The AudioService message
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are dropped while the service is unbound or plays another playlist.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            // Ignore broadcasts while another playlist is playing
            if ( !isPlayingThisPlaylist )
            {
                return;
            }

            if ( "com.syratec.broadcast.STATE_CHANGED".equals( action ) )
            {
                // The STATE extra must hold a PlaybackState constant name, or valueOf throws.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(
                    intent.getStringExtra( "com.syratec.extra.STATE" ) );

                switch ( audioState )
                {
                case Preparing:
                    if ( audioService != null )
                    {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to 0:00.
                        setTrackTitle( audioService.getNowPlayingText() );
                    }

                    updatePlayPauseButtons( true );

                    if ( blinker != null && timeView != null )
                    {
                        blinker.stopBlinking();
                        timeView.setVisibility( View.VISIBLE );
                    }

                    if ( seekBar != null )
                    {
                        seekBar.setProgress( 0 );
                    }

                    setTimeText( "0:00" );
                    break;

                case Stopped:
                    // The seek bar is looked up lazily here, since onStop drops the cached
                    // reference.
                    if ( seekBar == null )
                    {
                        seekBar = findViewById( R.id.seekbar );
                    }

                    if ( seekBar != null )
                    {
                        seekBar.setProgress( 0 );
                    }

                    setTimeText( "0:00" );
                    updatePlayPauseButtons( false );

                    if ( blinker != null && timeView != null )
                    {
                        blinker.stopBlinking();
                        timeView.setVisibility( View.VISIBLE );
                    }

                    // Clear the track title on stop
                    if ( statusText != null && statusText.equals( getString( R.string.no_track ) ) == false )
                    {
                        // A stop clears the title unless it already shows the no_track text.
                        setTrackTitle( "" );
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons( false );

                    if ( blinker != null )
                    {
                        // Paused makes the time text blink until another state arrives.
                        blinker.startBlinking();
                    }
                    break;

                case Playing:
                    // Playing refreshes the title, time and buttons and starts the once-a-second
                    // progress polling.
                    updatePlaybackUi();
                    updatePlayPauseButtons( true );

                    if ( blinker != null && timeView != null )
                    {
                        blinker.stopBlinking();
                        timeView.setVisibility( View.VISIBLE );
                    }
                    break;

                default:
                    break;
               }

               // Every state change redraws the list so row indicators match the service.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();

               if ( adapter != null )
               {
                   adapter.notifyDataSetChanged();
               }
            }
            else if ( "com.syratec.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if ( seekBar != null )
                {
                    // The position is shown as text through TimeFormatter, and on the seek bar
                    // when one has been found.
                    int seekPos = intent.getIntExtra( "com.syratec.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPos );
                    setTimeText( TimeFormatter.format( seekPos ) );
                }
                else
                {
                    int seekPos = intent.getIntExtra( "com.syratec.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormatter.format( seekPos ) );
                }
            }
            else if ( "com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String nowPlayingText = intent.getStringExtra( "com.syratec.extra.NOW_PLAYING_TEXT" );

                // An empty text is replaced by no_track. While stopped, a non-empty text is
                // blanked unless the title currently shows no_track.
                if ( nowPlayingText != null && nowPlayingText.length() != 0 )
                {
                    // Keep the title cleared while stopped
                    if ( audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals( getString( R.string.no_track ) ) == false )
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString( R.string.no_track );
                }

                setTrackTitle( nowPlayingText );
            }
            else if ( "com.syratec.broadcast.TRACK_CHANGED".equals( action ) )
            {

            }
            else if ( "com.syratec.broadcast.ERROR".equals( action ) )
            {
                String errorMessage = intent.getStringExtra( "com.syratec.extra.ERROR_MESSAGE" );

                if ( errorMessage != null )
                {
                    // Service errors replace the track title; a missing message leaves it
                    // unchanged.
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    private void stopRefreshSpinner()
    {
        if ( refreshItem != null )
        {
            // Removing the action view brings the normal refresh icon back.
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, null );
        }

        progressWhenReady = false;
    }

    private void startRefreshSpinner()
    {
        boolean okStart = false;

        // With the menu ready the progress layout replaces the refresh icon; otherwise
        // progressWhenReady records the request for onCreateOptionsMenu.
        if ( refreshItem != null )
        {
            android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
        }
        else
        {
            okStart = true;
        }

        progressWhenReady = okStart;
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;

            // The service comes from the binder's reference and may be null, which later steps
            // check.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The UI is updated first, so a service that is already playing shows its state at
            // once.
            updatePlaybackUi();

            if ( audioService != null && isPlayingThisPlaylist() )
            {
                 if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                {
                    if ( blinker != null )
                    {
                        blinker.startBlinking();
                    }
                }
            }

            if ( playlist == null || audioService == null )
            {
                return;
            }

            Playlist servicePlaylist = audioService.getPlaylist();

            // A service with no or an empty playlist gets the display playlist. If both describe
            // the same playlist, the display adopts the service's instance so rows show the live
            // state.
            if ( servicePlaylist == null || servicePlaylist.size() == 0 )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = PlayerType.STREAM.value;
                audioService.setPrepared( false );
            }
            else if ( playlist.isSamePlaylist( servicePlaylist ) )
            {
                // Update the display playlist.
                playlist = servicePlaylist;
                audioService.playerType = PlayerType.STREAM.value;

                audioService.setPrepared( false );

                // Change the view data.
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                if ( adapter != null )
                {
                    adapter.setPlaylist( servicePlaylist );
                }
            }

            // Pending autoplay runs here once binding completes. Both flags are cleared so
            // setupPlaylistAdapter does not repeat it. As in that method, it plays only if the
            // service is stopped, or paused on another playlist.
            boolean mayAutoPlay = audioService.isStopped() ||
                ( audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) );
            if ( autoPlayTrack >= 0 )
            {
                if ( mayAutoPlay ) playTrackAt( autoPlayTrack );
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if ( autoPlayPending )
            {
                if ( mayAutoPlay ) playTrackAt( 0 );
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Reconciles each playlist item's cache record with its file on disk and with the service's
     * current track, on a background thread. It reads everything through its activity field,
     * returns a Boolean telling whether any record changed, and onPostExecute redraws the list
     * only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio255534 activity;

        @Override
        protected final Object doInBackground( Object[] params )
        {
            boolean cacheChanged = false;

            if ( activity.playlist != null && activity.cacheService != null )
            {
                boolean cacheAutomatically = PlaybackPrefs.isCacheEnabled();
                boolean cacheAll = PlaybackPrefs.isAutoDownloadEnabled();

                boolean playingThisPlaylist = false;

                if ( activity.audioService != null )
                {
                    playingThisPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // When the service plays another playlist, an empty placeholder item stands in
                    // for the current one.
                    AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size();
                         i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem( i );

                        if ( item == null )
                        {
                            continue;
                        }

                        String itemUri = item.url;

                        boolean isCurrentItem = item.isSameAs( currentItem );

                        if ( activity.cacheService.isTracked( itemUri ) )
                        {
                            CacheItem cacheItem = activity.cacheService.
                                getCacheItem( itemUri );

                            // A pinned item loses its cached flag when its file is gone, or when
                            // caching is turned off, since fileExists is then false.
                            if ( cacheItem.pinned )
                            {
                                // fileExists is false whenever caching is disabled. Then cached
                                // items lose their cached flag and DOWNLOADED items return to NONE.
                                boolean fileExists = cacheAutomatically &&
                                    ( activity.cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File( activity.cacheService.getCachePath( cacheItem.fileName ) )).exists() );

                                if ( fileExists == false )
                                {
                                    activity.cacheService.setCached( itemUri, false );
                                    cacheChanged = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                // A DOWNLOADED item falls back to NONE without its file and is
                                // marked cached with it; both outcomes count as a change.
                                boolean fileExists = cacheAutomatically &&
                                    ( activity.cacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    (new File( activity.cacheService.getCachePath( cacheItem.fileName ) )).exists() );

                                if ( fileExists == false )
                                {
                                    activity.cacheService.setStatus( itemUri, CacheItem.CacheState.NONE );
                                }
                                else
                                {
                                    activity.cacheService.setCached( itemUri, true );
                                }

                                cacheChanged = true;
                            }

                            // The state is read from the record fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading; playing items that are no longer current are stopped.
                            if ( cacheAll && cacheState == CacheItem.CacheState.QUEUED )
                            {
                                if ( item.isDownloadable() && item.type.isStream() == false )
                                {
                                    activity.cacheService.startDownload( item.url );
                                }
                            }
                            else if ( ( cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING ) &&
                                ( playingThisPlaylist == false || isCurrentItem == false ) )
                            {
                                activity.cacheService.setStatus( itemUri, CacheItem.CacheState.STOPPED );
                                cacheChanged = true;
                            }
                        }

                        // Set cache state for the active track.
                        if ( playingThisPlaylist && isCurrentItem )
                        {
                            // The current track is marked STREAMING, PLAYING or PAUSED; in any
                            // other service state it is left as it is.
                            CacheItem.CacheState state;

                            if ( activity.audioService.isPlaying() )
                            {
                                if ( activity.audioService.isStreaming() )
                                {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if ( !activity.audioService.isPaused() )
                                {
                                    continue;
                                }

                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setStatus( itemUri, state );
                            cacheChanged = true;
                        }
                    }
                }
                else
                {
                    // Without the audio service, only cache file existence changes are handled.
                    for (int i = 0, n = activity.playlist.size();
                         i < n && !isCancelled(); i++)
                    {
                        // Without the service only pinned and DOWNLOADED records are checked;
                        // every other record is skipped without counting as a change.
                        AudioItem item = activity.playlist.getItem( i );

                        if ( item == null )
                        {
                            continue;
                        }

                        String uri = item.url;

                        if ( activity.cacheService.isTracked( uri ) == false )
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.cacheService.
                            getCacheItem( uri );

                        if ( cacheItem.pinned )
                        {
                            // Update state on existence status changes.
                            boolean fileExists = cacheAutomatically &&
                                ( activity.cacheService != null && cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                (new File( activity.cacheService.getCachePath( cacheItem.fileName ) )).exists() );

                            if ( fileExists )
                            {
                                continue;
                            }

                            activity.cacheService.setCached( uri, false );
                        }
                        else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                        {
                            boolean fileExists = cacheAutomatically &&
                                ( activity.cacheService != null && cacheItem.fileName != null &&
                                cacheItem.fileName.length() > 0 &&
                                (new File( activity.cacheService.getCachePath( cacheItem.fileName ) )).exists() );

                            if ( fileExists == false )
                            {
                                activity.cacheService.setStatus( uri, CacheItem.CacheState.NONE );
                            }
                            else
                            {
                                activity.cacheService.setCached( uri, true );
                            }
                        }
                        else
                        {
                            continue;
                        }

                        cacheChanged = true;
                    }
                }
            }

            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object param)
        {
            // The background result is a Boolean; a cancelled task leaves the list as it is.
            Boolean cacheChanged = (Boolean) param;

            if ( isCancelled() == false )
            {
                if ( cacheChanged && activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            ServiceBinder binder = (ServiceBinder) service;

            // Once bound, the shared cache file is selected and this screen's own cache file is
            // preloaded.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectCache( "audio_cache.dat" );
            cacheService.preloadCache( "Radio255534_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Only the flag and the load task are cleared; cacheService keeps its last reference.
            playlistLoadTask = null;
        }
    };

    private void updatePlaybackUi()
    {
        // Runs only when the service is bound and plays this playlist.
        if ( audioService != null && isPlayingThisPlaylist() )
        {
            boolean isPlaying;
            int seekPos;

            if ( audioService.isActive() )
            {
                // The title is fetched only when no title view is cached yet, which playTrackAt
                // arranges by clearing it.
                if (trackTitleView == null)
                {
                    setTrackTitle( audioService.getNowPlayingText() );
                }

                seekPos = audioService.getPosition();

                // A position of -1 is shown as 0:00.
                setTimeText( seekPos != -1 ?
                    TimeFormatter.format( seekPos ) : "0:00" );

                isPlaying = audioService.isPlaying();

                // Polling starts on the time view one second later; the view must already have
                // been found by setTimeText.
                if ( isPlaying && timeView != null )
                {
                    timeView.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
                }
            }
            else
            {
                setTimeText( "0:00" );
            }

            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    private void updatePlayPauseButtons( boolean isPlaying )
    {
        // Pause shows only while playing this playlist; otherwise play shows, so exactly one of
        // the two buttons is visible when both exist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if ( playButton == null )
        {
            playButton = findViewById( R.id.play );
        }

        if ( playButton != null )
        {
            if ( showPause )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if ( pauseButton == null )
        {
            pauseButton = findViewById( R.id.pause );
        }

        if ( pauseButton != null )
        {
            if ( showPause )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Shows the position once a second and reposts itself on the seek bar or the time view
            // while the service is playing; once it stops playing, polling ends until
            // updatePlaybackUi starts it again.
            if ( audioService != null )
            {
                int seekPos;
                boolean isPlaying;

                if ( seekBar != null )
                {
                    seekPos = audioService.getPosition();

                    if ( seekPos != -1 )
                    {
                        seekBar.setProgress( seekPos );
                        setTimeText( TimeFormatter.format( seekPos ) );
                    }
                    else
                    {
                        // A -1 position is passed to the seek bar as it is, while the text shows
                        // 0:00.
                        seekBar.setProgress( seekPos );
                        setTimeText( "0:00" );
                    }

                    isPlaying = audioService.isPlaying();

                    if ( isPlaying )
                    {
                        seekBar.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
                    }
                }
                else
                {
                    seekPos = audioService.getPosition();

                    if ( seekPos != -1 )
                    {
                        setTimeText( TimeFormatter.format( seekPos ) );
                    }
                    else
                    {
                        setTimeText( "0:00" );
                    }

                    isPlaying = audioService.isPlaying();

                    if ( isPlaying )
                    {
                        timeView.postDelayed( progressUpdater, DateUtils.SECOND_IN_MILLIS );
                    }
                }
            }
        }
    };
}
