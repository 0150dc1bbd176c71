/*
 * Runs the radio screen. It shows one playlist of stations in a RecyclerView, drives AudioService
 * through intents for play, pause, stop and skip, and mirrors the service's state in the title,
 * the time text, the seek bar and the play/pause buttons. The playlist is built from string-array
 * resources or, when it is expandable, comes from the Radio255535_PlaylistManager service, which
 * loads, expands and saves it and reports back through local broadcasts. onStart binds to
 * AudioService and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them. The playlist and audioService fields are shared by every path, and the
 * one-shot auto-play request is consumed by whichever of onServiceConnected or refreshList first
 * sees both a playlist and a service.
 */
package com.syratec;

import android.Manifest;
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

/**
 * Acts as the click listener for the playback buttons, and receives row clicks and row
 * context-menu requests from AudioListAdapter, which is created in refreshList with this activity
 * passed as both listeners.
 */
public class Radio255535
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ItemContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ActivityFeatures sActivityHelper = new AndromoActivity.ActivityFeatures();

    /**
     * Id of the indeterminate progress dialog shown while a track lookup runs. Id 2 is the dialog
     * that displays the result; both are handled in onCreateDialog and onPrepareDialog.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Set only when onToolbarSwatchReady receives a real swatch (anything other than -1), and used
     * as the background of the playback-controls bar.
     */
    private int toolbarColor;

    /**
     * -1 means unset. onCreate fills it from AppInfo.getAppNameId, and the share paths pass it to
     * AppInfo.getAppName for the generic share text.
     */
    int accentColor = -1;

    // String to show in track title view.
    private String statusText;

    // Reference to the AudioService if we have bound to it.
    private AudioService audioService;

    // BroadcastReceiver for showing playback status from AudioService.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null means not registered. onStart creates and registers each receiver, and onStop
     * unregisters it and sets it back to null, so a second onStart does not register twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // BroadcastReceiver manager for audio service's status broadcasts.
    private LocalBroadcastManager broadcastManager;

    // Async task used to synchronize the audio-cache list with the audio service.
    private Radio255535.CacheSyncTask cacheTask;

    // View containing track information.
    private View trackInfoView;

    // Whether track information dialog is being shown.
    boolean showingTrackInfo;

    // Estimated scroll position of track information view.
    int trackInfoScrollY;

    // Strings for the track information dialog;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream-status block built by setTrackInfo. It is empty when there is no lookup
     * result, which makes onPrepareDialog hide that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // AudioItem that is being displayed in the track information dialog.
    AudioItem pendingItem;

    // Async task that gets track information.
    TrackInfoTask currentTask;

    // The last stream address whose lookup failed, compared in isNotLastBadUrl().
    volatile String lastBadUrl;

    // Whether the current playlist can be expanded.
    private boolean playlistExpandable;

    // Whether we're started the service and need to start playback after it connects
    private boolean autoPlayPending;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when none was
     * given. It takes priority over autoPlayPending and is reset to -1 once either
     * onServiceConnected or refreshList has handled it.
     */
    private int autoPlayTrack = -1;

    // Whether we're in the middle of a configuration-change.
    private boolean configChanging;

    // RecyclerView used to show major playlist.
    protected RecyclerView recyclerView;

    // LayoutManager used with mRecyclerView.
    protected LinearLayoutManager layoutManager;

    // REFRESH action.
    private MenuItem refreshMenuItem;

    // Whether we should be showing the refresh action as currently running.
    private boolean progressRunning;

    // Whether we should be showing the refresh action at all.
    private boolean refreshNeeded;

    // Major playlist that is loaded and shown.
    private Playlist playlist;

    // Reference to cache controller.
    private CacheController cacheBinder;

    // View or related views to managing duration and current play time.
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. The blinker, the progress updater and syncPlaybackUi all
     * act on this view.
     */
    private TextView currentTimeView;
    /**
     * Reset to null by onStop and playTrack. syncPlaybackUi only rewrites the title while this is
     * null, so the reset makes the next sync fetch fresh now-playing text from the service.
     */
    private TextView trackTitleView;

    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Play and pause are swapped by updatePlayButtons. Stop is only wired up here and tinted by
     * applyTheme.
     */
    private ImageButton stopButton;

    // Current value of streaming type preference.
    private PlayerType streamType = PlayerType.STREAM;

    // Toast used to display transient status messages.
    private Toast toast = null;

    // Colors used for buttons and controls.
    private int themeColor = 0xDFFFFFFF;
    /**
     * Starts as the theme color and is blended with the toolbar style in applyTheme when that
     * style resolves.
     */
    private int tintColor = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. It differs from
     * serviceBinding, which becomes true as soon as bindService is requested.
     */
    private boolean serviceBound = false;

    /**
     * Set before each bindService call and checked in onStop to decide whether unbindService is
     * needed, so a bind that has not connected yet is still undone.
     */
    private boolean serviceBinding = false;

    /**
     * These four flags decide which tone and share entries onItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    /**
     * Read by onCreateOptionsMenu: when true the share item is pinned to the toolbar, otherwise it
     * is removed from the menu.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick. Starting at false, the first tick hides the time text and the
     * second shows it again.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread. It is used to defer dialog
     * changes until the current callback has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Tone type 1, 2 or 3 (ringtone, notification, alarm) whose permission request is in flight,
     * or -1 for none. It is kept across the settings screen and the runtime permission dialog so
     * the result handlers know what to set.
     */
    private int pendingToneType = -1;

    /**
     * Playlist index paired with pendingToneType. Both are set together and both are cleared to -1
     * together.
     */
    private int pendingTrackIndex = -1;

    /**
     * Connection for AudioService. A successful bind hands over the service instance, brings the
     * controls in line with it, reconciles playlists and consumes any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder carries a reference to the service instance. Every later use checks
            // audioService for null, so a missing instance only disables the rest of this method.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Brings the title, time and buttons in line before the playlist handling below, so a
            // service that is already playing this list is reflected at once.
            syncPlaybackUi();

            // Resume blinking time if paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // While paused, the time text blinks. After rebinding, the blinking has to be
                // restarted because the receiver only starts it when a Paused broadcast arrives.
                if (blinker != null) {
                    blinker.startBlinking();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();
                // The service has no list yet, so it takes ours. setPrepared(false) makes the next
                // play prepare the source again.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);
                } else {
                    // Playlist is loaded.  Does the service have the same list?
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Service is playing the same playlist we're showing, so
                        // use the playlist from the service.
                        playlist = serviceList;
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // An explicit AutoPlayTrack from the intent wins over plain auto-play of track 0.
                // Both flags are cleared so a later reconnect does not start playback again.
                // Playback that runs, or is paused on this list, goes on.
                boolean mayAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }

            }

        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    // ServiceConnection to AudioCacheService.
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio255535_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    // Reference to the AudioCacheService if we have bound to it.
    private AudioCacheService audioCacheService;

    // Timer that blinks the current-time text.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    // Runnable used to update the seekbar and the current play time.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none; the text then shows "0:00"
                    // instead of a formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // With no seek bar, only the time text is updated and the repost is scheduled
                    // on currentTimeView.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255535_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // If we have a background swatch, use it.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Use the text color from the toolbar regardless of whether the background
        // swatch is ready.
        applyTheme(textColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255535_activity_title);

        // Replace music_controls ViewStub now.

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub once, so the findViewById calls below resolve
            // the play, pause and stop buttons inside it.
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click handlers for playback buttons
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);



        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the recycler's own size, so RecyclerView can skip re-measuring itself
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);



        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // Whether track information is being shown or fetched.
        boolean gettingTrackInfo = false;
        // If we're being recreated, restore whatever was in progress.
        if (savedInstanceState != null) {
            // The saved flag starts gettingTrackInfo. A saved pendingItem also counts, since it
            // means a lookup was still running when the state was saved.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Restored under the same key that onSaveInstanceState writes, so a stream already
            // known to fail is not looked up again after recreation.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // In case we were loading or expanding the playlist or preparing to play.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // If the refresh spinner was running, onCreateOptionsMenu restarts it once the refresh
            // item exists.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Check for an auto-play track and whether we were opened from the notification.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If we have no saved instance state then we're automatically
        // starting to play the current track.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable list is requested from it, and a
        // fixed list is built directly from resources.
        if (!Radio255535_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255535_track_types, R.array.Radio255535_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day; while track info is shown or being fetched, 0 is passed instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Passing 0 means a saved copy of any age fails the check, for example when
                    // the track-info dialog has to be restored.
                    maxAgeMillis = 0;
                }
                // The list arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
                // PlaylistManagerReceiver.
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.path = "Radio255535/radio_playlist_941361_700909_255535";
                // The four resource arrays are read in parallel. Shuffle is taken from
                // getPlaylistMode, and repeat starts off.
                Playlist.PlaylistBuilder resBuilder = plBuilder.fromResources(this,
                        R.array.Radio255535_track_files,
                        R.array.Radio255535_track_titles,
                        R.array.Radio255535_track_descriptions,
                        R.array.Radio255535_track_types);
                resBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resBuilder.shuffleMode = getPlaylistMode();
                resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resBuilder.ownerClassName = getClass().getName();
                playlist = resBuilder.build();
                // Creates the adapter and can start auto-play if the service is already bound.
                refreshList();
            }
        } else {
            // A load is already in flight; the result comes through PlaylistManagerReceiver. After
            // recreation the flags restored from the bundle are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio255535_track_types, R.array.Radio255535_track_files);
            }
            // Shows the refresh spinner, or defers it until the menu exists, while an expansion is
            // in progress.
            if (Radio255535_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        // Ads go into the content ad container here and again in onDelayedAdLoad.
        AdHelper.showAds(this, layout);

        // Cache rotation so that we can detect changes.
        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to take the text color from the toolbar theme attribute.
        applyTheme(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.showAds(this, layout);
    }


    // Apply the theme color to the playback controls.
    private void applyTheme(int color) {
        // Set theme color.  If a custom color is in effect, use it;
        // otherwise use the color from R.attr.toolbar_theme.
        if (color == -1) {
            int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.resolveStyle(this, theme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // Choose a color for checked boxes that blends theme color with accent color.
        tintColor = themeColor;
        // tintColor falls back to themeColor, and is blended with the toolbar style only when the
        // attribute resolves.
        int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeAttrs.blendColor(
                    ThemeAttrs.resolveStyle(this, theme), themeColor);
        }

        // SRC_IN replaces each icon's own color with themeColor while keeping its shape. The title
        // and time texts get the same color below.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(themeColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only acts while a lookup is running. cancel(true) may interrupt the
                        // worker, and removeDialog drops the dialog so the next show builds a new
                        // one.
                        if (currentTask != null) {
                            // If our task is currently running, cancel it.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }

            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text
                // and scroll views inside the dialog.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // reopening the dialog after recreation.
                                showingTrackInfo = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the dialog before each showing. Case 2 copies the trackInfo strings into the
        // views, and the progress case starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // onPrepareDialog also runs when the system restores managed dialogs, so without
                // this flag an outdated dialog would be refilled.
                if (!showingTrackInfo || trackInfoView == null) {
                    // Dialog is not being shown
                    break;
                }
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Show or hide Artist Title heading and value.

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Show or hide Album heading and value.
                view = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                TextView album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Show or hide Year heading and value.
                view = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                TextView year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Show or hide Shoutcast information heading and value.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Show or hide Description heading and value.
                view = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                TextView desc = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (desc != null) {
                        desc.setText(trackInfoDescription);
                        desc.setVisibility(View.VISIBLE);

                        // The restore is posted so it runs after the dialog has laid out its text;
                        // scrolling earlier would find no content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case GET_TRACK_INFO_DIALOG: {
                // Starts the lookup that the progress dialog waits for. Each task ends by calling
                // back into showTrackInfo or the failure runnable, which replace this dialog.
                final AudioItem item = pendingItem;
                // No item means nothing to look up. The removal is posted so it runs after this
                // showDialog call has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    break;
                }

                if (item.type.isStream()) {
                    // A stream is scraped only when its uri differs from lastBadUrl. Otherwise the
                    // dialog shows the item with an empty result and no status block.
                    if (isNotLastBadUrl(item.url)) {
                        pendingItem = item;
                        // currentTask is stored so the progress dialog's cancel listener and
                        // onDestroy can stop it.
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Radio255535_TrackInfoItemCallback(this, item));
                        currentTask = task;
                        task.execute(item.url);
                    } else {
                        // Skips the network request: the empty result makes setTrackInfo use only
                        // the item's title and no status block.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Radio255535_TrackDetailsCallback(this, item), new Radio255535_ShowTrackInfoRunnable(this, item), new Radio255535_TrackInfoFailedRunnable(this));
                        currentTask = task;
                        AssetFileDescriptor assetFile = null;
                        try {
                            String assetPath = item.url;
                            // A playlist folder prefixes the asset path. For example, folder
                            // "music" and url "a.mp3" open "music/a.mp3"; with a null or empty
                            // folder the url is used as it stands.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetFile = getAssets().openFd(assetPath);
                            task.execute(assetFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissDialog(GET_TRACK_INFO_DIALOG);
                                        if (item != null) {
                                            showTrackInfo(item, null);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-stream item is looked up through its url.
                        UrlInfoTask task = new UrlInfoTask(new Radio255535_TrackDetailsCallback(this, item), new Radio255535_ShowTrackInfoRunnable(this, item), new Radio255535_TrackInfoFailedRunnable(this));
                        currentTask = task;
                        task.execute(item.url);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // refreshMenuItem is the handle that updateRefreshAction and hideRefreshAction use. If
            // a spinner was requested before the menu existed, it is applied now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent intent) {

        // 50 is the request code that requestWriteSettingsPermission uses for the system
        // write-settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // After the write-settings screen returns, pendingToneType and pendingTrackIndex
                // hold the values stored by requestWriteSettingsPermission().
                // The result code is not used; the permission is checked again instead.
                if (pendingToneType != -1 && pendingTrackIndex != -1) {
                    // Continues the tone request stored before leaving. This may still stop to ask
                    // for storage permission.
                    setToneWithPermission(pendingToneType, pendingTrackIndex);
                }
            } else {
                // Without the write-settings permission the request is dropped.
                pendingToneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play button.
            if (audioService != null) {
                // Play hands our playlist to the service first and then starts at the playlist's
                // current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = PlayerType.STREAM.value;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.syratec.extra.TRACK_INDEX", track);
                playIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
                startService(playIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            // Pause button.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }

        } else if (id == R.id.stop) {
            // Stop button.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // Prev.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.next) {
            // Next.
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // User clicked on shuffle indicator: toggle shuffle mode
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // User clicked on repeat indicator: toggle repeat mode
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Whether the action should be reported to analytics.
        boolean success = false;
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            // When the track is the service's current track, playback is reset as well as the
            // cache progress; otherwise only the progress is set to 0. The rows are redrawn only
            // if something changed.
            case 18: {
                // Toggle cache state
                if (audioService != null
                    && playlist != null) {
                    boolean changed = false;
                    boolean examine = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                        examine = true;
                    }
                    if (examine) {
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            }

            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes directly when the cache service is bound, and otherwise sends it
                        // a DELETE intent carrying the url.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            intent = new Intent("com.syratec.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Both groups start the track right away through playTrack.
            case 14:
            case 15:
                // Play it now in whatever mode.
                playTrack(trackIndex);
                success = true;
                break;

            case 16:
                // Pause it if it's already the current song.
                if (audioService != null
                    && playlist != null) {
                    boolean pausenow = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                        pausenow = true;
                    }
                    if (pausenow) {
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop it if it's already the current song.
                if (audioService != null
                    && playlist != null) {
                    boolean stopnow = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                        stopnow = true;
                    }
                    if (stopnow) {
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 11:
                // Play Here and cache it if possible
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-stream items are queued. The play intent is wrapped
                    // in a PendingIntent that the cache service can fire once the download
                    // completes.
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isStream()) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, since PendingIntents with equal intents and the same request code
                        // are shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist plist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.syratec.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.syratec.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
                        if (plist != null) {
                            playIntent.putExtra("com.syratec.extra.PLAYLIST_ID",
                                    plist.id);
                        }
                        playIntent.putExtra("com.syratec.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio255535_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.syratec.extra.TITLE", title);
                        }
                        // A nested load intent for the saved playlist file travels with the play
                        // intent.
                        Intent loadIntent = Radio255535_PlaylistManager.createLoadIntent(this,
                                "Radio255535_playlist.json");
                        playIntent.putExtra("com.syratec.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // Uses the bound cache service when present; otherwise starts it with
                            // a DOWNLOAD intent carrying the same url and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                // Add this as queued to AudioCacheService.
                                audioCacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.syratec.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.syratec.extra.AUTOPLAY", true);
                                intent.putExtra("com.syratec.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            success = true;
                        } else {
                            // Something failed
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                // Download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Same filter as group 11, but the download is queued without autoplay.
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            // Add this as queued to AudioCacheService.
                            audioCacheService.startDownload(audioItem.url);
                        } else {
                            intent = new Intent("com.syratec.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.syratec.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Delete from download queue
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 6:
                // Show Track info dialog
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // pendingItem is what onPrepareDialog for the progress dialog looks up, so
                        // it must be set before showDialog.
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case 1:
                // Groups 1, 2 and 3 first need the system write-settings permission. Without it,
                // the request is stored and the settings screen is offered, and the flow continues
                // in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setToneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setToneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setToneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    return true;
                }
                break;

            case 4:
                // Shares the row's description, or a generic "listening to" line naming the app
                // when describeItem returns empty.
                if (shareAllowed) {
                    // Context share
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            shareText = describeItem(audioItem);
                            // If we have no description, use a generic one.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(intent);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;

            default:
                // Call parent (actually Activity) handler.
                return super.onContextItemSelected(item);
        }

        // Only groups 11, 14 and 15 set success. Every handled group still returns true.
        if (success) {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onItemContextMenu(
            ContextMenu contextMenu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Refresh
                savePosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                success = true;
                break;
            }

            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                success = true;
                break;
            }

            case R.id.shuffle_mode_on:
                // Shuffle mode ON
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                // Shuffle mode OFF
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            // The repeat items only count as handled when a playlist exists.
            case R.id.repeat_mode_single:
                // Repeat Single Track Mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }

                break;

            case R.id.repeat_mode_all:
                // Repeat whole playlist mode
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }

                break;

            case R.id.repeat_mode_off:
                // Repeat Mode OFF
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }

                break;

            case R.id.stop:
                // Stop button.
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                success = true;

                break;
            case R.id.share:
                String shareText = "";
                // When the service is active, the share text uses its now-playing text (unless it
                // is the no_track placeholder) and the url of a remote current item. For example,
                // "Song" plus a remote item gives the listening_to text for "Song", a space, then
                // the url.
                if (audioService != null && audioService.isActive()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 &&
                            !status.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Describe current list item
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }
                // If we have no description, add the activity name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                    AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                success = true;
                break;

            default:
                break;
        }

        if (success) {
            return true;
        }

        // Call parent handler.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing. Otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Remember the scroll position of the track information.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressRunning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // In case we were loading/expanding the playlist.
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload the playlist if it is expandable.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio255535_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status ==  PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);   // Max age for saved playlist is 1 day
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Connect this activity to AudioService if necessary.
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so a repeated onStart does not bind a second time while
            // the connection is pending.
            serviceBinding = true;
            Intent bindIntent = new Intent("com.syratec.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Create broadcast receiver.
        if (audioServiceReceiver == null) {
            // Listens for the service's state, now-playing text, position, track and error
            // broadcasts; AudioServiceReceiver ignores them unless the service is on this list.
            IntentFilter intentFilter =
                    new IntentFilter("com.syratec.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syratec.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Listen for SetRingtoneService completion or error
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.syratec.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.syratec.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listen for PlaylistManager status changes.
        if (playlistManagerReceiver == null) {
            // PlaylistManagerReceiver reacts to these actions by adopting new lists or stopping
            // the refresh spinner.
            IntentFilter intentFilter =
                    new IntentFilter("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.syratec.Radio255535.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist.
        if (playlistExpandable && (!Radio255535_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Keyed on serviceBinding, so a bind that never connected is still undone.
        if (serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the views makes setTrackTitle and syncPlaybackUi look them up again and refresh
        // the title after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

    }

    @Override
    protected void onDestroy() {

        // Cancel track info task if still running.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the tone type that setToneWithPermission() passed to
        // requestPermissions(). The track index comes from pendingTrackIndex.
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, which is treated the
                // same as a denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Tone type 3 maps to RingtoneManager.TYPE_ALARM, whose value is 4.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        // pendingToneType (1, 2 or 3) and pendingTrackIndex are cleared after every permission
        // result, including ones handled by the default branch.
        pendingToneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Play it now.
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Stores the request, then checks storage permission. If it is missing, it asks (after a
     * rationale dialog when Android suggests one) with the tone type as the request code. If it is
     * granted, it maps 1, 2 and 3 to the RingtoneManager types and sets the tone right away.
     */
    private void setToneWithPermission(int type, int trackIndex) {
        pendingToneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingToneType becomes the request code, which
                                    // onRequestPermissionsResult switches on.
                                    ActivityCompat.requestPermissions(Radio255535.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingToneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingToneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingToneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }

        // A type outside 1 to 3 sets nothing, and the pending fields are cleared either way.
        switch (type) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        }
        pendingToneType = -1;
        pendingTrackIndex = -1;
    }

    // Request that the user let us write system settings.
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingToneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.syratec"));
                            startActivityForResult(intent, 50);
                            return;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingToneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingToneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // The write-settings permission exists only from Android M; earlier versions are treated
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio. A missing TelephonyManager counts
        // as having telephony.
        TelephonyManager telMgr = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies the service's local broadcasts to the controls, but only while the service plays
         * this activity's playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // If we are playing some other kind of list, ignore every update.
                return;
            }

            if ("com.syratec.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name one of the PlaybackState constants, since valueOf
                // throws for any other value.
                String stateName = intent.getStringExtra("com.syratec.extra.STATE");
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        // Preparing and Playing show the pause button and a steady time text.
                        // Preparing also resets the seek bar and time to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Stopped resets position and time, shows the play button and clears the
                    // title, except when it already holds the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stopBlinking();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Paused starts the blinking that the other states stop.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the adapter can mark the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syratec.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. Non-empty text received while stopped is
                // blanked unless the title held no_track before, so a stopped player does not show
                // an old title.
                String nowPlayingText = intent.getStringExtra("com.syratec.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Suppress the text while stopped unless the previous
                    // text was the no-track text.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.syratec.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syratec.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; the message is saved in statusText
                // through setTrackTitle.
                String error = intent.getStringExtra(
                        "com.syratec.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.syratec.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing
            } else if ("com.syratec.SetRingtoneService.ERROR".equals(action)) {
                // Nothing
            }
        }
    }

    /**
     * Copies the service's state into the controls when it plays this list: the title if the view
     * was reset, the time, a progress-update loop while playing, and the play/pause buttons.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Show proper play/pause button state.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // AsyncTask that brings the cache states in line with the playlist and the audio service.
    final class CacheSyncTask extends AsyncTask {
        Radio255535 activity;

        // Returns whether any cache entry changed.
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // Check settings
                boolean useCache = PlaybackPrefs.isCacheEnabled();
                boolean autoDownload = PlaybackPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // playing item, so no row counts as current.
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }

                        String fileName = trackItem.url;
                        boolean isCurrent = trackItem.isSameAs(playingItem);

                        // Check to see if it's in the cache.
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fileName);
                            // A pinned entry whose file is gone, or whose caching is off, is
                            // unpinned. A DOWNLOADED entry is pinned if its file is present and
                            // caching is on; otherwise its status is reset to NONE.
                            if (item.pinned) {
                                if (!(useCache && activity.isCachedLocally(item.fileName))) {
                                    activity.audioCacheService.setCached(fileName, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.isCachedLocally(item.fileName)) {
                                    activity.audioCacheService.setCached(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // A queued downloadable non-stream item starts downloading. A PLAYING
                            // or STREAMING entry that is not the service's current track is set to
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.type.isStream()) {
                                    activity.audioCacheService.startDownload(trackItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                // Not the AudioService's current track, so mark it stopped.
                                activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                        // service. When the service is neither playing nor paused, it is left
                        // unchanged.
                        if (playing && isCurrent) {
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(fileName, cacheState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the service, only the pinned and DOWNLOADED reconciliation runs, and
                    // play states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String fileName = trackItem.url;
                        if (activity.audioCacheService.isTracked(fileName)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(fileName);
                            if (item.pinned) {
                                if (useCache && activity.isCachedLocally(item.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(fileName, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (useCache && activity.isCachedLocally(item.fileName)) {
                                    activity.audioCacheService.setCached(fileName, true);
                                } else {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        // Refresh the list if something changed.
        @Override
        protected final void onPostExecute(final Object value) {
            Boolean changed = (Boolean) value;
            // The rows are redrawn only for a pass that was not cancelled and changed at least one
            // entry.
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Adopts lists produced by Radio255535_PlaylistManager. LOADED and EXPANDED replace the
         * shown playlist, NOT_LOADED asks for an expansion, and an ERROR with ERROR_EXPANDING
         * stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean switchToManagedList = false;
            if ("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Replace the service's playlist only if it has none or the same one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchToManagedList = true;
                }

                Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the shuffle mode carries over from the old list
                // while repeat starts off.
                Playlist.ShuffleMode newShuffle = getPlaylistMode();

                Playlist newList = Radio255535_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    setCurrentPlaylistInternal(playlist);

                    refreshList();
                    // Save for later
                    savePlaylist();

                    if (switchToManagedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }

                    syncPlaybackUi();

                    // Resume blinking time if paused.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                    }
                }

            } else if ("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the list is rebuilt from resources.
                expandPlaylist();

            } else if ("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Replace the service's playlist only if it has none or the same one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    switchToManagedList = true;
                }

                Playlist.RepeatMode newRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffle = getPlaylistMode();

                // Initialize from new playlist.
                Playlist newList = Radio255535_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;
                    setCurrentPlaylistInternal(playlist);

                    refreshList();
                    if (switchToManagedList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }
                }
                // EXPANDED ends any refresh, so the spinner is removed even when no list was
                // returned.
                hideRefreshAction();

            } else if ("com.syratec.Radio255535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here

            } else if ("com.syratec.Radio255535.PlaylistManager.broadcast.ERROR".equals(action)) {
                String result = intent.getStringExtra("com.syratec.PlaylistManager.extra.STATUS");

                PlaylistStatus status = null;
                if (result != null) {
                    // The STATUS extra must name a PlaylistStatus constant; without it the
                    // broadcast is ignored.
                    status = PlaylistStatus.valueOf(result);
                } else {
                    return;
                }

                switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on the first call and swaps the playlist in on later ones, then
        // scrolls back to the saved row and may start the one-shot auto-play.
        if (recyclerView == null) {
            // Not created yet
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio255535));
        } else {
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }

        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // May be running before list components are finished creating.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }

        // Same auto-play rule as onServiceConnected. Either place can run first, and the first one
        // that has both a playlist and a service clears the flags.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isManaged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isManaged) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isManaged = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isManaged) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private static String getAnalyticsEvent() {
        // Returns "radio_event", the lower-cased type plus a suffix.
        String type = "Radio";
        return type.toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named preferences file for the playback modes, separate from the activity-private file
        // that getPreferences uses for the scroll position.
        return getSharedPreferences("com.syratec.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Falls back from the shown playlist to the service's shuffle mode, and then to SEQUENTIAL
        // when neither exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void playTrack(int trackIndex) {
        // The current index is set on the playlist first, then the item is looked up through the
        // adapter. An index the adapter cannot resolve stops here, with the index already changed.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Change playlist for service before anything else.
            audioService.setPlaylist(playlist);
            audioService.playerType = PlayerType.STREAM.value;
            audioService.setPrepared(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.syratec.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            trackTitleView = null;

            // A service that is not bound yet is bound with the same intent; onServiceConnected
            // will then sync the controls.
            if (!serviceBound) {
                serviceBinding = true;
                // Following call will set serviceBound on completion.
                bindService(playIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void savePlaylist() {
        // The list is handed over through the manager's static current-playlist slot before the
        // SAVE intent is started. The file name matches the one used by loadPlaylist and
        // expandPlaylist.
        Intent intent = new Intent("com.syratec.Radio255535.PlaylistManager.action.SAVE",
                null, this, Radio255535_PlaylistManager.class);
        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME",
                "Radio255535_playlist.json");

        Radio255535_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);

    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void loadPlaylist(long maxAge) {
        // Kick off the load-playlist operation.
        Intent loadIntent = new Intent("com.syratec.Radio255535.PlaylistManager.action.LOAD",
                null, this, Radio255535_PlaylistManager.class);
        loadIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME",
                "Radio255535_playlist.json");
        loadIntent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        // Places an empty list shell (path, modes, owner) in the manager's slot and passes the
        // resource array ids for it to fill. The manager is asked to save the result, which is why
        // the EXPANDED handler does not call savePlaylist.
        Intent eintent =
                new Intent("com.syratec.Radio255535.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Radio255535_PlaylistManager.class);

        Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
        plBuilder.path = "Radio255535/radio_playlist_941361_700909_255535";
        plBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        plBuilder.shuffleMode = getPlaylistMode();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.ownerClassName = getClass().getName();
        Radio255535_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        eintent.putExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio255535_track_files);
        eintent.putExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio255535_track_titles);
        eintent.putExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio255535_track_descriptions);
        eintent.putExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio255535_track_types);
        eintent.putExtra("com.syratec.PlaylistManager.extra.FILENAME",
                "Radio255535_playlist.json");
        eintent.putExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(eintent);

        // Show the refresh action as running.
        updateRefreshAction();
    }

    private void savePosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // playlist's state name and current index, in the activity-private preferences.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition() returns NO_POSITION when no row is fully
            // visible. The position then falls back to 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Also keep track of current playlist state.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service's list counts as the same playlist as the one shown here, per
        // isSamePlaylist.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isNotLastBadUrl(String url) {
        // A null url is never looked up. While lastBadUrl is null, any non-null url passes.
        return url != null && !url.equals(lastBadUrl);
    }

    // Whether the cached file with this local name exists.
    private boolean isCachedLocally(String localName) {
        // Requires the cache service and a non-empty name, then checks the file at the path the
        // service gives for that name.
        return audioCacheService != null && localName != null && localName.length() > 0
                && new File(audioCacheService.getCachePath(localName)).exists();
    }

    private void setTimeText(String text) {
        // The view is looked up lazily, so this works after onStop has reset the fields.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Clears the lookup state at once, then posts the dialog work. showingTrackInfo is set
        // before showDialog(2) because onPrepareDialog skips filling the dialog while the flag is
        // false.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    // For the file lookup's helpers (Radio255535_TrackDetailsCallback and
    // Radio255535_ShowTrackInfoRunnable), which run on the main thread: the steps
    // showTrackInfo takes around setTrackInfo.
    void clearTrackInfo() {
        // Same lookup reset that showTrackInfo does.
        currentTask = null;
        pendingItem = null;
    }

    void refreshTrackInfo() {
        // A new result starts the info dialog at the top.
        trackInfoScrollY = 0;
    }

    // showDialog(2) fills the dialog in onPrepareDialog; nothing is needed before it.
    void prepareTrackInfoDialog() {
    }

    // Fill the track information strings from the item and the stream status.
    private void setTrackInfo(AudioItem item, TrackResult result) {
        // With a real result, the title becomes the item title, a blank line, then the song title.
        // For example, "Station" and song "Tune" give "Station", newline, newline, "Tune". The
        // status block lists online state, listeners, peak, maximum and bitrate, one per line.
        String shoutcast;
        // TrackResult.empty() is compared by reference, so only that exact value counts as no
        // result.
        if (result != null && result != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.totalListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are set to empty strings, so onPrepareDialog hides those
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hand the new playlist to the service, keeping the current track when it is the same list.
    private void setCurrentPlaylistInternal(Playlist newList) {
        // When the service already holds a different instance of the same playlist, the service's
        // current track is found again in the new list, first by item and then by url, and made
        // current. A different playlist leaves the service untouched.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only if it still points at the
                    // service's current item. Otherwise the index is searched for, or left at -1
                    // when there is no current item.
                    if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before the service is given it.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = PlayerType.STREAM.value;
        }
    }

    private void setRingtone(int trackIndex, int type) {
        // Checks in order: external storage mounted, a valid index, not a live stream, and a phone
        // radio when setting a ringtone. Any failure shows a toast; otherwise SetRingtoneService
        // receives the item, the playlist folder and the tone type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.syratec.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.syratec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.syratec.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int type) {
        // Maps the three RingtoneManager types to their display strings for the toasts in
        // setRingtone.
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from whichever parts are present, adds the url for
        // remote items, and wraps the result in listening_to. For example, title "Song", artist
        // "A", year "1999" and no album give "Song (A, 1999)". An item without a title falls back
        // to its url alone.
        String result = "";
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }

                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
                result = description;
            } else {
                String link = item.url;
                if (link != null && link.length() > 0) {
                    result = item.url;
                }
            }
        }
        // An empty result stays empty, so callers can substitute their own generic text.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text shown instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the playlist mode for the loaded playlist and saves it to preferences.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffle,
                                              String message) {
        // The mode is set on both the shown list and the service's list, which may be different
        // instances, and then saved under "PLAYLIST_MODE".
        if (playlist != null) {
            playlist.shuffleMode = newShuffle;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffle;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffle.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode for the loaded playlist and saves it to preferences.
     */
    private void setRepeatMode(
            Playlist.RepeatMode newRepeat, String message) {
        // The service is told through its own setter, while the shown list's field is set
        // directly. The mode is saved under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(newRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeat;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the state of the refresh action.
     */
    private void updateRefreshAction() {
        // Without a menu item, progressRunning stays true so onCreateOptionsMenu can start the
        // spinner later. Once the spinner is set on the item, the flag is false.
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        progressRunning = pending;
    }

    /**
     * Hides the refresh action.
     */
    private void hideRefreshAction() {
        // Removes the spinner view and clears progressRunning, so a later menu rebuild does not
        // start it again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRunning = false;
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while the service is playing this list. For example, isPlaying true
        // with the service on another list still shows play.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

}
