/*
 * Shows a radio playlist in a list, binds to AudioService to play it, and keeps the play, pause
 * and stop buttons, the title, the time text and the seek bar in step with the service. The
 * playlist is either built here from resource arrays or, when it is expandable, loaded or expanded
 * by Radio255538_PlaylistManager. Work is requested with started-service intents, and results come
 * back as local broadcasts to the inner receivers, which onStart registers and onStop unregisters
 * while the service is bound over the same span. A per-track context menu carries the track
 * position as its item id and leads to track info dialogs, sharing, cache actions and setting a
 * sound, the last behind a two-step permission flow. The playlist, the service reference, the
 * pending permission pair and the track info fields are shared across these paths, and the track
 * info fields survive recreation through the saved state.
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

// Used to support an audio file that is playing, paused, or stopped.
//
// It requires service class AudioService and helper classes Playlist, AudioItem.
public class Radio255538 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {

    // These menu group ids must each have a unique integer.
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as request codes for the storage
     * permission request, so onRequestPermissionsResult can tell which sound type to set from the
     * code alone. A code its switch does not know goes to the superclass.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    /**
     * The track info group is tested in onContextItemSelected before the switch over the other
     * groups, so its value must differ from each of them and from the 11 to 19 ids handled in that
     * switch, or those actions would be taken over by the info lookup.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog flow. The getting-info
     * dialog is an indeterminate spinner whose onPrepareDialog starts the lookup task. The
     * finished lookup removes it and shows the track info dialog, which onPrepareDialog fills from
     * the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;

    private static AndromoActivity.ActivityFeatures parentChecker = new AndromoActivity.ActivityFeatures();

    /**
     * -1 means not chosen yet, and onCreate then fills it from AppInfo.getAppNameId. It is passed
     * to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * Only set by onToolbarSwatchReady when the swatch supplies a color other than -1, and then
     * painted as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Starting value until applyToolbarColor replaces it from the toolbar theme or from a swatch.
     * tintColor starts equal to it and is then blended with the theme style.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. serviceBinding
     * records that bindService was called, so onStop owes an unbindService. It also keeps onStart
     * from binding a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // When blinking text to show a paused state, it is easier to show and hide the
    //  existing text element.
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity on the main thread, so the Runnables posted from showTrackInfo and
     * from the asset-open failure path run on the UI thread, where removeDialog and showDialog are
     * called.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Obtained in onCreate, which comes before onStart registers the receivers through it and
     * onStop unregisters them. Broadcasts sent through it stay within the app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Variables associated with ringtone, etc. sharing
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These flags decide both which entries onItemContextMenu adds and whether
     * onContextItemSelected acts on a group. When a flag is false its group does nothing, but the
     * selection is still reported as handled by the final return true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar as an
     * always-shown icon or is removed from the menu.
     */
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Group id and track index of a sound-setting request that is waiting on a permission answer;
     * -1 means none. Both are stored before any dialog or system request, and the deny, cancel and
     * result paths reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    /**
     * Last text passed to setTitleText. It is saved and restored under "StatusText", and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * One Toast is kept and only its text replaced, so a quick series of shuffle or repeat changes
     * reuses it instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * This screen's list. It stays null until it is built from resources or loaded by the manager.
     * It can later be replaced by the service's own instance on connect, or by the manager's
     * current playlist after a load or expand.
     */
    private Playlist playlist;

    private Radio255538.PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a sync still looping over tracks stops at its next
     * isCancelled check.
     */
    private Radio255538.CacheSyncTask cacheSyncTask;
    // If set, play that track next time the service is bound.
    private int autoPlayTrack = -1;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, not on unbind in
     * onStop. Clicks and broadcasts can arrive before a connection exists, so handlers check it
     * for null first.
     */
    private AudioService audioService;
    /**
     * On connect, stores the service, refreshes the controls and restarts the pause blink. It then
     * reconciles playlists: a non-empty service list that isSamePlaylist with ours replaces our
     * object; a missing or empty service list is given ours; a different non-empty list is left
     * alone. Last it handles a pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields the AudioService;
            // the cache connection below relies on the same shape.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            refreshPlaybackUi();

            // If the service is paused on our playlist, blink the time again.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // The service already has this playlist, so use its copy.
                        playlist = audioPlaylist;
                        // Each handover of a list to the service here is followed by setting the
                        // stream player type and setPrepared(false), the same pair the context
                        // menu uses before its pause and stop requests.
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);
                        // The adapter is still null if refreshList has not run yet, for example
                        // while an expandable list is still loading; the manager's broadcast then
                        // installs the list later.
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Communicate the playlist with the service class, as the service
                    //  hasn't seen it before
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);
                }

                // A track named in the launching intent wins over autoPlayPending. Both are
                // cleared so a later rebind does not start playback again. Playback that runs, or
                // is paused on this list, goes on.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending) {
                    if (mayAutoPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared. serviceBinding stays true, so onStop still unbinds and
            // onStart does not bind again while the system reconnects.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Once connected, selects the shared "audio_cache.dat" file and preloads this screen's own
     * cache file. The context menu's cache actions and CacheSyncTask test audioCacheService for
     * null before calling the service directly.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio255538_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * True when the track types and files say the list has to be expanded. It picks the manager
     * path over the resource build, and enables saving in onStop and refreshing in onRestart. It
     * is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. onServiceConnected
     * or refreshList clears it, whichever finds both the playlist and the service first.
     */
    private boolean autoPlayPending;

    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * progressPending remembers a refresh spinner requested before that item existed, so the menu
     * can start it once built. Both are kept in the saved state.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean progressPending;

    private CacheController cacheController;

    /**
     * pendingTask is the running lookup and pendingItem the track it is for. pendingItem is saved
     * as a Parcelable, so after recreation onPrepareDialog of the spinner starts a new lookup. The
     * task is cancelled on spinner cancel and in onDestroy.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * A stream whose URL equals this is not queried again; onPrepareDialog shows empty info for it
     * at once. Being volatile, a value written on another thread is seen by that UI-thread check.
     */
    volatile String lastBadUrl;
    /**
     * True while the track info dialog is meant to be on screen. OK and cancel clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Values the track info dialog shows. onPrepareDialog copies them into the views each time,
     * and they are saved and restored with the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;

    // Used during playback to show/hide elements
    private ImageButton stopButton;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    /**
     * Each tick flips the time text between visible and invisible, and timeBlinkVisible alternates
     * to match. stopBlinking forces the text back to visible, because blinking can end in the
     * hidden phase.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Used during playback to update the progress bar
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // While playing audio, this runs every second, with the service-provided
            //  position.
            if (audioService != null) {
                if (seekBar != null) {
                    int secondsElapsed = audioService.getPosition();
                    // A position of -1 means the service has none. The bar then gets that value
                    // while the text shows 0:00 instead of a formatted time. The loop ends once
                    // the service stops playing; refreshPlaybackUi or a Playing broadcast starts
                    // it again.
                    if (secondsElapsed != -1) {
                        seekBar.setProgress(secondsElapsed);
                        setTimeText(TimeFormatter.format(secondsElapsed));
                    } else {
                        seekBar.setProgress(secondsElapsed);
                        setTimeText("0:00");
                    }

                    // If the audio is still playing, then repeat this again in one second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int secondsElapsed = audioService.getPosition();
                    if (secondsElapsed != -1) {
                        setTimeText(TimeFormatter.format(secondsElapsed));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the repeat is posted on the time view, which
                        // setTimeText above has just looked up if needed.
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * group is a context menu group id, position a track position. Both are stored before asking,
     * because a granted answer arrives later in onRequestPermissionsResult, which reads
     * pendingTrackPosition.
     */
    private void requestStoragePermission(int group, int position) {
        pendingPermissionRequest = group;
        pendingTrackPosition = position;

        // Three outcomes. When the permission is missing and a rationale is due, a confirm dialog
        // comes before the system request. When it is missing without a rationale, the system
        // request is made at once. When it is already granted, the sound is set now. In the first
        // two the answer reaches onRequestPermissionsResult with group as the request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Radio255538.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    // showConfirmDialog hands the same listener to both OK and
                                    // Cancel, so any button other than the positive one ends the
                                    // flow and clears the pending pair.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or by tapping outside ends the flow the same
                            // way as Cancel.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Permission has already been granted
            switch (group) {
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // Cleared here because on the already-granted path no later callback arrives to clear
            // them. A group other than the three sound groups sets nothing but is still cleared.
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * A cached playlist older than maximumAgeMillis is not taken as is. onCreate passes one day,
     * or 0 while track info is being restored.
     */
    private void loadPlaylist(long maximumAgeMillis) {
        // Sends LOAD with the JSON file name and the age limit to the manager as a started
        // service. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver, and not-loaded leads on to expandPlaylist.
        Intent intent = new Intent("com.syratec.Radio255538.PlaylistManager.action.LOAD",
                null, this, Radio255538_PlaylistManager.class);
        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", "Radio255538_playlist.json");
        intent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user was asked to allow writing system settings; continue the pending
        //  Set Ringtone request if that is now allowed.
        if (requestCode == 50) {
            // 50 is the code requestWriteSettingsPermission passes to startActivityForResult.
            // resultCode is not read; the settings screen's answer is checked through
            // canWriteSettings. When writing is allowed and a request is pending, the storage step
            // runs with the saved group and position.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {

            int id = v.getId();

            // Play gives the service this screen's playlist before the play action and sends its
            // current index as the track, or 0 without a playlist. The request then refers to this
            // list even if the service held another. Nothing happens before the service is
            // connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PlayerType.STREAM.value;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    playIntent.putExtra("com.syratec.extra.TRACK_INDEX", playlist != null
                            ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service.
                // Otherwise only the local current index moves and the rows are redrawn, so a
                // later Play starts from that track.
                if (isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode, which
                // falls back to the service's mode and then to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. With no playlist the mode is
                // read as OFF, so the next one is ONE_TRACK, which setRepeatMode still gives to
                // the service and the preferences.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position, because onItemContextMenu passes the position as the
        // item id. The group id selects the action.
        int position = item.getItemId();
        // onItemContextMenu only adds entries for valid indexes, so an id of -1 does not come from
        // its entries and goes straight to the superclass.
        if (position != -1) {
            int itemGroup = item.getGroupId();
            // Track info is dealt with before the switch. The chosen item goes into pendingItem
            // and the spinner dialog is shown; its onPrepareDialog starts the lookup. True is
            // returned even without a playlist or item.
            if (itemGroup == MENU_GROUP_TRACK_INFO) {
                // User requested audio track info.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            switch (itemGroup) {
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    // Setting a sound needs the system write-settings permission first, and only
                    // then the storage step. Example on API 23 or later without it: RINGTONE leads
                    // to requestWriteSettingsPermission, the settings screen, onActivityResult
                    // with 50, and then requestStoragePermission(1, position).
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
                        }
                        return true;
                    }
                    break;
                }
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            // Share the track information, using the app title if the text is empty.
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // listeningText builds the text from title, artist, album, year
                                // and, for remote items, the URL. The app name text is used when
                                // the result has zero length.
                                String message = listeningText(shareItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // With no playlist or item a toast has already been shown, and the case
                        // breaks out to the final return true.
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Download then play, for downloadable items that are not streams only. A play
                // intent for AudioService is built carrying the position, player type, playlist
                // id, manager action prefix, optional title and a playlist load intent. It is
                // wrapped in a PendingIntent and handed to the cache download.
                case 11: {
                    // Download the track through the cache, then play it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            // PendingIntent.getService with flags 0 hands back an existing
                            // PendingIntent with its old extras when the request code and intent
                            // match one already made. A fresh id from IdGenerator keeps this
                            // track's extras.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent(
                                    "com.syratec.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.syratec.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.syratec.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.syratec.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio255538_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.syratec.extra.TITLE", title);
                            }
                            // The playlist load intent travels inside the play intent as its own
                            // PendingIntent, with another fresh request code for the same reason.
                            Intent loadIntent = Radio255538_PlaylistManager.createLoadIntent(this,
                                    "Radio255538_playlist.json");
                            playIntent.putExtra("com.syratec.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            loadIntent, 0));

                            // The cache starts playback with this pending intent once downloaded.
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service connected the download is asked for
                                // directly. Otherwise the same request, with the URL, autoplay
                                // flag and pending intent, starts AudioCacheService through a
                                // DOWNLOAD intent on the application context.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.syratec.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.syratec.extra.AUTOPLAY", true);
                                    intent.putExtra("com.syratec.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }
                // Download only: as above, but without a play intent. The service path calls
                // startDownload, and the intent path sends AUTOPLAY false.
                case 12: {
                    // Download the track into the cache.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent("com.syratec.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.syratec.extra.AUTOPLAY", false);

                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling a download needs the connected cache service; without it the case
                // breaks out and the selection still counts as handled.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                }
                // Both ids play the chosen track through playTrack, which also binds the service
                // again when it is not bound.
                case 14:
                case 15: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return true;
                }
                case 16: {
                    // Pause, if this is the track the service is playing.
                    if (audioService != null && playlist != null
                            && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);

                        return true;
                    }
                    break;
                }
                case 17: {
                    // Stop, if this is the track the service is playing.
                    if (audioService != null && playlist != null
                            && isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                    break;
                }
                // Resets saved progress for a track. For the service's current track of this list
                // the service playback is reset as well; otherwise only the cache progress is set
                // to 0, which needs the cache service. Rows are redrawn only when something
                // changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                            audioService.playerType = PlayerType.STREAM.value;
                            audioService.setPrepared(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                                return true;
                            } else {
                                Intent intent = new Intent("com.syratec.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.syratec.extra.FROM_URI", audioItem.url);

                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Group ids not handled here are passed to the superclass, which decides whether
                // they are consumed.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Known groups that did nothing, such as a disabled feature or a missing item, still
            // report the selection as handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens, read from a resource array for the superclass's
        // navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255538_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio255538_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated view keeps the id set in radio_controls instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fill in some ImageButton elements
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // From here recyclerView is used unchecked by onClick, playTrack and the receivers, so the
        // layout has to contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameId(this);
        }

        // Grab track info from the saved state.
        boolean restoringTrackInfo;
        // restoringTrackInfo ends up true when the info dialog was up or a lookup was under way.
        // Either case sets loadPlaylist's age limit to 0 further down.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        boolean isNotificationClick = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was named. A notification launch sets isNotificationClick, which
            // with saved state decides autoPlayPending below. Example: a fresh launcher start
            // gives true, a notification start false, recreation after rotation false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isNotificationClick = intent.getBooleanExtra("fromNotification", false);
        }

        // If we are creating without any state, then the user has arrived.  Begin playing the
        //  first track once the audio service is connected.
        autoPlayPending = savedInstanceState == null && !isNotificationClick;

        boolean playlistAssetReady = false;

        // When the manager is not already loading, the list is either requested from it for an
        // expandable list or built here. While it is loading, a fresh start only recomputes the
        // flags, and the refresh spinner resumes if the manager is expanding.
        if (!Radio255538_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio255538_track_types, R.array.Radio255538_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable lists. DAY_IN_MILLIS
                // is 86,400,000 ms, so on a normal launch a saved list up to one day old is
                // accepted.
                needRefreshAction = true;

                // One day; if track info is showing, or is being restored, the age passed is 0
                // instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio255538/radio_playlist_941361_700909_255538";
                // Files, titles, descriptions and types come from four parallel resource arrays.
                // Shuffle comes from getPlaylistMode, which falls back to SEQUENTIAL here because
                // neither a playlist nor a service is set yet in a new instance. Repeat starts
                // OFF.
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio255538_track_files,
                        R.array.Radio255538_track_titles,
                        R.array.Radio255538_track_descriptions,
                        R.array.Radio255538_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // No service is connected yet at this point, so refreshList only installs the
                // adapter and scroll position, and autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // After recreation the flags were restored from the bundle above, so only a fresh
            // start recomputes them here.
            if (savedInstanceState == null) {
                playlistAssetReady = Playlist.isExpandable(this,
                        R.array.Radio255538_track_types, R.array.Radio255538_track_files);

                playlistExpandable = playlistAssetReady;
                needRefreshAction = playlistAssetReady;
            }
            if (Radio255538_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume buttons to control the music volume, even when idle.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme;
        // onToolbarSwatchReady may later replace it.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder
                        = new android.support.v7.app.AlertDialog.Builder(
                        this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel keeps onSaveInstanceState from
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancel stops the running task with interruption allowed and removes the dialog,
                // so the next showDialog builds a new spinner. Nothing happens when no task is
                // pending.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only while the menu has the refresh item, and
        // startRefreshAnimation needs it. A spinner requested earlier through progressPending
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.showAds(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the lookup and drops the pending item. audioService is nulled so any later null
        // checks skip the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            // Text comes from an active service first: "listening to" with the now-playing text
            // unless it is empty or the no_track string, followed by the current item's URL if it
            // is remote. Without an active service the playlist's current track is described. With
            // neither, the app name is used.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && (!nowPlaying.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.url;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // The service is not playing, so report the playlist's current track.
                    message = listeningText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                // Share the track information.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                consumed = true;
                break;
            }
            // These two cases leave consumed false, so the item is also offered to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat changes count as handled only when a playlist exists; otherwise the
            // superclass is asked.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            // Saves the scroll position and current track first, then asks the manager to expand
            // the list again, which also starts the spinner.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            }
        }

        if (consumed) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves each time the screen leaves the foreground, so refreshList can scroll back to the
        // same row later.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Runs on every show, including a restored dialog after recreation, so each value is
            // rewritten from the fields. Artist, album, year, shoutcast and description each show
            // their heading, separator and text only when non-empty, and are otherwise GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistValue = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistValue != null) {
                        artistValue.setText(trackInfoArtist);
                        artistValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistValue != null) {
                        artistValue.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumValue = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumValue != null) {
                        albumValue.setText(trackInfoAlbum);
                        albumValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumValue != null) {
                        albumValue.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearValue = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearValue != null) {
                        yearValue.setText(trackInfoYear);
                        yearValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearValue != null) {
                        yearValue.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastValue = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setText(trackInfoShoutcast);
                        shoutcastValue.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastValue != null) {
                        shoutcastValue.setVisibility(View.GONE);
                    }
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionValue = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setText(trackInfoDescription);
                        descriptionValue.setVisibility(View.VISIBLE);

                        // Restore the most recently viewed scroll position.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog has laid out its text; before
                        // layout the view has no content height to scroll through.
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionValue != null) {
                        descriptionValue.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup by item kind. Streams use ShoutcastInfoTask unless the URL is the
            // last bad one, assets open a file descriptor for AssetInfoTask, and any other item
            // goes to UrlInfoTask. Each task is stored in pendingTask so cancel and onDestroy can
            // stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isStream()) {
                    // Live streams get their info from the stream's metadata.
                    if (isNotLastBadUrl(item.url)) {
                        pendingItem = item;

                        ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoItemCallback(this, item));
                        pendingTask = task;
                        task.execute(item.url);
                        return;
                    }
                    // A known bad stream URL skips the query; the empty result leads showTrackInfo
                    // to show only the item's title and description.
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }

                pendingItem = item;

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new TrackInfoLoadedCallback(this, item), new TrackInfoDialogRunnable(this, item), new TrackInfoFailedRunnable(this));
                    pendingTask = task;

                    try {
                        String filename = item.url;
                        // A non-empty playlist folder is joined to the item URL. Example: folder
                        // "music" and URL "a.mp3" open "music/a.mp3".
                        String assetFolder = playlist != null ? playlist.folder : null;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            filename = assetFolder + "/" + filename;
                        }
                        AssetFileDescriptor assetFd = getAssets().openFd(filename);
                        task.execute(assetFd);
                    } catch (IOException ex) {
                        // When the asset cannot be opened, the pending state is cleared. The
                        // spinner is then replaced, on a posted Runnable after this method
                        // returns, by an info dialog with only the title and description.
                        ex.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                UrlInfoTask task = new UrlInfoTask(new TrackInfoLoadedCallback(this, item), new TrackInfoDialogRunnable(this, item), new TrackInfoFailedRunnable(this));
                pendingTask = task;
                task.execute(item.url);
            } else {
                // With no pending item there is nothing to look up, for example a spinner restored
                // after its lookup had finished, so it is removed on the next loop pass.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu group ids. A grant sets the stored pendingTrackPosition as
        // that sound type. A denial, or the empty arrays of a cancelled request, sets nothing.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Reset on every answer, whichever branch ran, so a stale position cannot be reused by a
        // later request.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the playlist when it is possible to do so.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's saved status decides the step. EXPANDED expands again; SAVED loads the
            // saved file with a one-day age limit; other statuses do nothing.
            PlaylistStatus status = Radio255538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys here have to match the ones onCreate reads back. pendingItem is written only when
        // set, so its absence restores as null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is up. Otherwise no value is written,
        // and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the service, registers the three receivers, then refreshes the controls. After a
        // stop and restart audioService still holds the earlier reference, so the refresh runs
        // before the new connection arrives; on a first start it is null and the refresh does
        // nothing.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the service
        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service if needed. The connection callback, not this
            // call, sets audioService.
            if (!serviceBinding) {
                serviceBinding = true;
                Intent bindIntent = new Intent("com.syratec.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                bindIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered only when none is held, and onStop unregisters
        // and nulls it, so start and stop pairs do not register a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratec.broadcast.STATE_CHANGED");
            filter.addAction("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syratec.broadcast.POSITION_CHANGED");
            filter.addAction("com.syratec.broadcast.TRACK_CHANGED");
            filter.addAction("com.syratec.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // Register the receiver
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.syratec.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.syratec.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.syratec.Radio255538.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio255538.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // If the service is playing, update our state.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable lists are saved, and not while the manager is still saving one.
        if (playlistExpandable) {
            if (!Radio255538_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only if a bind was made, and clears both flags so the next onStart binds again.
        if (serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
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

        // Dropped so the next use looks the views up again. With titleView null, refreshPlaybackUi
        // also rewrites the now-playing title, because it sets the title only then.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means the swatch has no toolbar color, and the controls keep their background. The
        // text color is applied either way; -1 there makes applyToolbarColor read the theme
        // instead.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Gives "radio_event", since "Radio" is lowercased before the suffix.
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // A playlist with only path, modes and owner is published through setCurrentPlaylist
        // before the EXPAND intent starts, together with the four resource array ids and the file
        // name to save to. PlaylistManagerReceiver later reads getCurrentPlaylist on
        // PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.syratec.Radio255538.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio255538_PlaylistManager.class);

        // Create the playlist based on properties here.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio255538/radio_playlist_941361_700909_255538";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        Radio255538_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio255538_track_files);
        expandIntent.putExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio255538_track_titles);
        expandIntent.putExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio255538_track_descriptions);
        expandIntent.putExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio255538_track_types);
        expandIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME",
                "Radio255538_playlist.json");
        expandIntent.putExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;
        // The first call creates the adapter with this activity as click and context menu
        // listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio255538));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row savePlaybackState stored under "listIndex", or row 0 if none was
        // saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Covers the case where the playlist arrives after the service. A requested track, or else
        // track 0 for a fresh launch, plays unless the service is playing or paused on this same
        // list. Without a connected service nothing is consumed, and onServiceConnected handles it
        // later.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    private boolean isNotLastBadUrl(String url) {
        // A null URL counts as bad, so streams without a URL are never queried. Example: a
        // lastBadUrl of null lets any non-null URL through.
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Precedence: this playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * Sets the mode on our playlist and on the service's list, which may be the same object after
     * a handover. It stores the mode name under "PLAYLIST_MODE" with a synchronous commit, and
     * toasts only when text is given; the options menu passes null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // One preferences file holds both the shuffle and the repeat mode, unlike the
        // activity-private preferences used for the scroll row and track.
        return getSharedPreferences("com.syratec.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
     * that is stored as 0. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Preserve the user's scroll position
                    editor.putInt("listIndex", listIndex);

                    // The player state name and current index are written only with a playlist;
                    // the scroll row is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) this setting needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int group, int position) {
        // Stored before the dialog, because a granted answer returns only later through
        // onActivityResult, which reads these two fields.
        pendingPermissionRequest = group;
        pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button opens the system write-settings screen with a
                        // package URI; any other button clears the pending pair.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(
                                        Uri.parse("package:com.syratec"));

                                // The answer arrives in onActivityResult().
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;

                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; onCancel
     * covers back and outside taps.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onChoice,
                                   DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onChoice);
        builder.setNegativeButton(android.R.string.cancel, onChoice);
        builder.setOnCancelListener(onCancel);
        builder.create().show();
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // Created once with empty text and reused afterwards; empty or null text shows
            // nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        // Looks the view up lazily, so it also works after onStop has nulled other cached views.
        if (timeView == null) {
            timeView = findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Sets the service first, then our playlist, then stores the mode name under
        // "REPEAT_MODE", the same way setPlaylistMode stores the shuffle mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * External storage must be mounted, the index must be valid, and the track must not be a live
     * stream. A ringtone additionally needs a phone.
     */
    private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only ringtones need a phone; notification and alarm sounds continue on
                        // devices without telephony.
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return;
                        }

                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the type; its outcome comes back as RINGTONE_SET or ERROR
                        // broadcasts to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syratec.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.syratec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.syratec.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // We cannot save files into the external storage.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        // Callers here pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private boolean isPhoneDevice() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as a phone. Example: a device reporting
        // PHONE_TYPE_NONE gives false, which hides the ringtone entry.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Shows the refresh progress, or remembers to show it once the menu item exists.
    private void startRefreshAnimation() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }

        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clearing progressPending as well keeps a rebuilt menu from starting the spinner
            // again.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressPending = false;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.startBlinking();
        }
    }

    private void stopBlinking() {
        // Forces the time text visible, because the blink may have stopped in its hidden phase.
        if (blinkTask != null && timeView != null) {
            blinkTask.stopBlinking();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop dropped it, then shows position 0 and "0:00".
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean cachedFileExists(String fileName) {
        // False without the cache service or with an empty name; otherwise it checks whether the
        // file at the cache service's path for that name exists.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds this very object, nothing is remapped. Otherwise
                // the new list is handed over only if it isSamePlaylist with the service's list.
                // Then the service's index is kept if it still points at the service's current
                // item; if not, that item is looked up in the new list by identity, then by URL,
                // and a valid result becomes the current index.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's playback state before the handover, so a
                // paused or playing state is not lost in the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PlayerType.STREAM.value;
        }
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {

        // Cleared at once, so a cancel arriving before the posted Runnable finds no task to stop.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Null or the empty result, compared by identity, shows only the item title.
                    // Otherwise the song title is appended after a blank line and the stream
                    // figures fill the shoutcast field.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Jazz FM" and song "Blue" give "Jazz FM", an empty
                        // line, then "Blue"; an empty song title leaves "Jazz FM".
                        trackInfoTitle = result.getSongTitle().length() > 0
                                ? item.title + newline + newline +
                                result.getSongTitle() : item.title;

                        // A non-zero online value picks the online text. Listener counts, peak,
                        // maximum and bitrate follow, each on its own line through the format
                        // strings.
                        trackInfoShoutcast =
                                getString(result.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + newline +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.totalListeners)
                                        + newline +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners)
                                        + newline +
                                        getString(R.string.metadata_max_listeners, result.maxListeners)
                                        + newline +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // The file lookup's helpers (TrackInfoLoadedCallback, TrackInfoDialogRunnable) call these three.
    void clearTrackInfo() {
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackInfoViews() {
        // Resets the saved scroll offset, so the next dialog opens at the top.
        trackInfoScrollY = 0;
    }

    // Dialog 2's views are filled in onPrepareDialog when it is shown.
    void prepareTrackInfoDialog() {
    }

    private String listeningText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" give "Song (A, 1999)"; a remote
        // item adds a space and its URL. Without a title only the URL is used, and the result is
        // wrapped in the listening_to string.
        String message = "";
        String title = null;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean addArtist = (artist != null && artist.length() > 0);
                boolean addAlbum = (album != null && album.length() > 0);
                boolean addYear = (year != null && year.length() > 0);
                if (addArtist || addAlbum || addYear) {
                    title += " (";

                    if (addArtist) {
                        title += artist;
                        if (addAlbum) {
                            title += ", " + album;
                        }
                        if (addYear) {
                            title += ", " + year;
                        }
                    } else if (addAlbum) {
                        title += album;
                        if (addYear) {
                            title += ", " + year;
                        }
                    } else if (addYear) {
                        title += year;
                    }

                    title += ")";
                }
                // Remote items get their URL appended after a space, so the shared text carries a
                // link to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                message = title;
            } else {
                // Without a title, fall back to the url.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    message = item.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void setTitleText(String titleText) {
        // statusText is recorded even if the view is missing, so the saved state keeps the last
        // title.
        statusText = titleText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    private void applyToolbarColor(int textColor) {
        int themeId;

        // -1 means read the text color from the toolbar theme attribute; an attribute that
        // resolves to 0 leaves the previous textColor.
        if (textColor == -1) {
            themeId = ThemeAttrs.resolveAttr(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveStyle(this, themeId));
            }
        } else {
            this.textColor = textColor;
        }

        // tintColor starts as the text color and is blended with the toolbar style when the theme
        // attribute resolves. The play, pause and stop icons get a SRC_IN filter, and the title
        // and time text get the text color.
        this.tintColor = this.textColor;
        themeId = ThemeAttrs.resolveAttr(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeAttrs.blendColor(ThemeAttrs.resolveStyle(this, themeId),
                    this.textColor);
        }

        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.textColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }

        ImageView stopImage = findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void playTrack(int index) {
        // The local current index moves first, even when nothing can be played yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PlayerType.STREAM.value;
            audioService.setPrepared(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.syratec.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Nulled so the refreshPlaybackUi call below writes the new now-playing title.
            titleView = null;

            // If the service is not bound, it is bound again with the play intent, and
            // onServiceConnected refreshes the controls once connected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A negative position means no track was picked, and it is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this list. When active, the title is set only
        // while titleView is null, the time shows the position or 0:00, and the one-second loop
        // starts if playing. When inactive, the time is reset.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1
                        ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void updateControls(boolean playingState) {
        // Play and pause swap visibility: pause shows only while playing this list, play
        // otherwise. Stop is not touched.
        boolean alreadyPlaying = playingState && isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (alreadyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (alreadyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service's list is the same playlist as ours, whether or not anything
        // is playing; most UI updates depend on it.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The track position is stored as the item id of every entry, so onContextItemSelected can
     * get the position back.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem
                        = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only when the item exists; without it the header falls
                    // back to a generic title.
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    // The ringtone entry also needs a phone device, matching the check in
                    // setAsRingtone.
                    if (isPhoneDevice()) {
                        menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service works on another list, so another screen's
            // playback does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.syratec.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("com.syratec.extra.STATE");

                // The STATE extra has to be a PlaybackState name; Enum.valueOf throws for a null
                // or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    case Preparing: {
                        // Display the current track's text.
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets the time and bar and shows play. It clears the title unless
                    // it already reads no_track.
                    case Stopped: {
                        resetProgress();
                        updateControls(false);
                        stopBlinking();

                        // Example: after "Song A" stops the title becomes empty, while a no_track
                        // title stays as it is.
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // Keep the time showing, but manage the play button.
                        updateControls(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are redrawn on every state change so the adapter can show the new state per
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syratec.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the text.  An empty text shows the "no track" text.
                String nowPlayingText
                        = intent.getStringExtra("com.syratec.extra.NOW_PLAYING_TEXT");
                // Example: an empty text gives no_track. A non-empty text that arrives while the
                // service is Stopped and the title is not no_track gives "", matching the Stopped
                // handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.syratec.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.syratec.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.syratec.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced. It is true when the service has no
                // list or the same list as the one we had.
                boolean oldPlaylistPlaying =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the swap, so the new list keeps the shuffle mode of the old one;
                // repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio255538_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Only a load saves again; the expand request already asked the manager to
                    // save after expanding.
                    savePlaylist();

                    if (oldPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }
                    refreshPlaybackUi();

                    // If the load happened while paused, we need blinking again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be used is rebuilt from the resources by expanding.
                expandPlaylist();
            } else if ("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean oldPlaylistPlaying =
                        audioService != null && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio255538_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (oldPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            } else if ("com.syratec.Radio255538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No user feedback while saving.
            } else if ("com.syratec.Radio255538.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.syratec.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra has to be a PlaylistStatus name. Only an expansion error
                    // stops the spinner; save and load errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratec.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syratec.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private void savePlaylist() {
        // Publishes our playlist through setCurrentPlaylist before sending SAVE, so it is the one
        // the manager finds when it handles the intent.
        Intent saveIntent = new Intent("com.syratec.Radio255538.PlaylistManager.action.SAVE",
                null, this, Radio255538_PlaylistManager.class);
        saveIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME",
                "Radio255538_playlist.json");

        Radio255538_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio255538 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean itemChanged = false;

            // Nothing runs without a playlist or cache service. Both loops check isCancelled on
            // each track and stop early once cancelled.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowCache = PlaybackPrefs.isCacheEnabled();
                boolean alwaysCache = PlaybackPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // ownsCurrentItem is true when the service plays this list. Otherwise
                    // AudioItem.empty() is compared, so no track counts as current.
                    boolean ownsCurrentItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (ownsCurrentItem) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            boolean currentTrack = audioItem.isSameAs(serviceItem);

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry whose file is gone, or whose caching is disabled,
                                // is unpinned.
                                if (cacheItem.pinned) {
                                    boolean isReady = allowCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isReady) {
                                        activity.audioCacheService
                                                .setCached(url, false);
                                        itemChanged = true;
                                    }
                                } else {
                                    // A finished, unpinned download with its file present becomes
                                    // pinned; without the file it goes back to NONE. Either way
                                    // the row is marked changed.
                                    if (cacheItem.state
                                            == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isReady = allowCache
                                                && activity.cachedFileExists(cacheItem.fileName);
                                        if (isReady) {
                                            activity.audioCacheService
                                                    .setCached(url, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setStatus(url,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // streams start downloading; PLAYING or STREAMING entries that are
                                // not the service's current track of this list become STOPPED.
                                if (alwaysCache
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService
                                                .startDownload(audioItem.url);
                                    }
                                } else if (state ==
                                        CacheItem.CacheState.PLAYING
                                        || state ==
                                        CacheItem.CacheState.STREAMING) {
                                    if (!currentTrack
                                            || !ownsCurrentItem) {
                                        // Tracks that aren't playing currently are set 'stopped'.
                                        activity.audioCacheService
                                                .setStatus(url,
                                                        CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // The current track gets the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // entry as it is.
                            if (ownsCurrentItem && currentTrack) {
                                CacheItem.CacheState playerState;
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                if (activity.audioService.isPlaying()) {
                                    playerState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    playerState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setStatus(url, playerState);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks for pinned and downloaded entries
                    // run, since no track can be current.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;

                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.pinned) {
                                    boolean isReady = allowCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!isReady) {
                                        activity.audioCacheService
                                                .setCached(url, false);
                                        itemChanged = true;
                                    }
                                } else {
                                    if (cacheItem.state
                                            == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isReady = allowCache
                                                && activity.cachedFileExists(cacheItem.fileName);
                                        if (isReady) {
                                            activity.audioCacheService
                                                    .setCached(url, true);
                                        } else {
                                            activity.audioCacheService
                                                    .setStatus(url,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return itemChanged;
        }

        @Override
        protected final void onPostExecute(Boolean itemChanged) {
            // Runs on the UI thread after the background pass and redraws the rows only when an
            // entry changed and the task was not cancelled.
            if (!isCancelled()) {
                if (itemChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter trackAdapter = activity.recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
