/*
 * Runs a radio track-list screen whose lifecycle ties three things together. In onStart it binds
 * AudioService and registers local receivers for service, ringtone and playlist-manager
 * broadcasts, and onStop undoes each of these and may first save an expandable playlist. The
 * playlist is shared between the activity and the service: playbackConnection, syncServicePlaylist
 * and the manager receiver either adopt the service's equal copy or hand the service the new one,
 * and auto-play waits until both a playlist and a connected service exist. Setting a track as a
 * system sound chains two permission steps, write-settings and then storage, with
 * pendingRequestCode and pendingTrackIndex carrying the request across dialogs and activity
 * results. Track details use two managed dialogs: dialog 3 shows progress while onPrepareDialog
 * starts a lookup task, and showTrackInfo then fills the trackInfo fields and opens dialog 2,
 * whose state survives recreation through the saved instance bundle.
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
 * Activity that lists the tracks of one radio playlist and drives playback through AudioService.
 * The playlist is built straight from the track resources, or, when it is expandable, arrives from
 * Radio255533_PlaylistManager by local broadcast. Service broadcasts change the UI only while the
 * service is playing a playlist that isSamePlaylist finds equal to this one.
 */
public class Radio255533 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static ActivityFeatures parentChecker = new ActivityFeatures();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance bundle, restored in onCreate, and compared with the no_track string when the
     * service stops.
     */
    private String statusText;
    /**
     * Set only by playbackConnection and cleared in onDestroy, but not in onStop or on disconnect,
     * so a non-null value does not by itself mean the binding is live.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrackAt
     * reads it to decide between binding and a direct UI refresh.
     */
    private boolean serviceBound;
    /**
     * When null, the cache actions in onContextItemSelected start AudioCacheService with an
     * explicit intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop, so a background cache pass does not outlive the visible
     * activity.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root view of the info dialog, inflated by onCreateDialog for dialog 2; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, saved while the dialog shows and reapplied
     * by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog. showTrackInfo writes these, onPrepareDialog shows each non-empty
     * one, and all of them go through the instance bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable, so onCreate can treat track info as pending and ask for the playlist with a max
     * age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that the progress dialog's cancel and onDestroy can cancel
     * it; showTrackInfo and resetTrackInfo clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile because it can be written off the UI thread and read on it; hasNewTrackUrl compares
     * stream URLs against it, and it is carried through the instance bundle.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resources need the playlist manager to expand them; it makes onRestart
     * reload or re-expand the list and onStop save it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh start that did not come from a notification. Whichever of
     * playbackConnection and refreshPlaylistView first finds both a playlist and a service
     * consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration change retains state, and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, present only when needRefreshAction kept it in
     * onCreateOptionsMenu; its action view is swapped for a progress layout while the manager
     * works.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. onPrepareDialog fills the dialog only when it is set,
     * and the OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It may be replaced by the service's equal instance on connect,
     * or by a new list delivered by the playlist manager.
     */
    private Playlist playlist;
    private CacheController cacheLoadTask;
    /**
     * Views cached on first lookup. seekBar is assigned only when a Stopped broadcast arrives and
     * is cleared in onStop, so the position code also works with it null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate looks the id up; it is used for the app-name fallback in shared text.
     */
    int appNameId = -1;
    /**
     * Sound type waiting on a permission step (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending. It doubles as the permission request code.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index waiting with pendingRequestCode; both go back to -1 together when a request is
     * declined, cancelled or finished.
     */
    private int pendingTrackIndex = -1;
    /**
     * Toolbar background taken from the swatch and reused for the music-control panel.
     */
    private int toolbarColor;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused toast, so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;

    /**
     * Default control color until applyThemeColors replaces it with a theme or swatch color.
     */
    private int textColor = 0xdfffffff;

    private int tintColor = 0xdfffffff;

    /**
     * Set when bindService is called and cleared in onStop. onStart checks it so that a second
     * bind is not issued before the first connects, and onStop unbinds only when it is set.
     */
    private boolean serviceBinding = false;

    /**
     * With these three false, onItemContextMenu adds no ringtone, notification or alarm entries,
     * and onContextItemSelected ignores those groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the context-menu share entry; shareVisible decides whether the toolbar
     * share item is pinned or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Next visibility the blink timer applies to the time view; it flips on each tick.
     */
    private boolean progressVisible = false;

    /**
     * Created with the activity on the main thread, so posted runnables touch views on that thread
     * even when a lookup callback runs elsewhere.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none. It takes precedence over
     * autoPlayPending and is cleared once a service is available.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; a null result leaves audioService
            // null, and the steps below that need it are skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Does nothing unless the service is already on this playlist, so it can run before
            // the playlists are reconciled below.
            refreshPlaybackUi();

            // A paused track on this list is signalled by the blinking time view.
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service list is simply replaced by ours, with the prepared
                // flag cleared so the next play starts from scratch.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);

                } else {
                    // When the contents match, the activity adopts the service's instance, so both
                    // share one current index and playback state, and the adapter is pointed at
                    // it. A different list that the service is playing is left alone.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = PlayerType.STREAM.value;
                        audioService.setPrepared(false);

                        AudioListAdapter adp = (AudioListAdapter) playlistView.getAdapter();
                        if (adp != null) {
                            adp.setPlaylist(playlist);
                        }
                    }
                }
                // An explicit track from the intent wins over the plain first-start auto-play.
                // Both flags are cleared so a later reconnect does not start playback again. As in
                // refreshPlaylistView, playback that is running, or paused on this list, goes on.
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is paused on another
                // list, mayAutoPlay is true and track 3 starts. If the service was playing,
                // nothing starts, but the request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Uses the same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;

            // Passes the shared cache file name to selectCache and this activity's own file name
            // to preloadCache.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.preloadCache("Radio255533_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            // The load controller is dropped together with the connection.
            cacheLoadTask = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies progressVisible and then flips it, so the time view alternates
            // between shown and hidden. The Preparing, Playing and Stopped broadcasts stop the
            // timer and force the view visible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Refreshes the time display once and reschedules itself one second later while the service
     * reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // The service reference is cleared in onDestroy while a post may still be queued.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();

                // A position of -1 is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }

                // Posting on the seek bar ties the next tick to that view's message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000);
                }

            } else {  // show only on text view
                int pos = audioService.getPosition();

                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title Song, album Live, no year and artist Band
     * give Song (Live, Band), and a remote item gets a space and its URL appended. With no title
     * the URL alone is used, and a null item passes an empty string to the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfo = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                trackInfo = audioItem.title;

                String album = audioItem.album;
                String year = audioItem.year;
                String artist = audioItem.artist;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);

                // The parenthesised part lists album, year and artist in that order, separated by
                // commas, and is left out entirely when all three are empty.
                if (haveAlbum || haveYear || haveArtist) {
                    trackInfo += " (";

                    if (haveAlbum) {
                        trackInfo += album;

                        if (haveYear) {
                            trackInfo += ", " + year;
                        }

                        if (haveArtist) {
                            trackInfo += ", " + artist;
                        }
                    } else if (haveYear) {
                        trackInfo += year;

                        if (haveArtist) {
                            trackInfo += ", " + artist;
                        }
                    } else if (haveArtist) {
                        trackInfo += artist;
                    }

                    trackInfo += ")";
                }

                if (audioItem.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }

                    trackInfo += audioItem.url;
                }
            } else if (audioItem.url != null && audioItem.url.length() > 0) {
                trackInfo = audioItem.url;
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * First step of setting a track as a system sound. soundType 1, 2 or 3 selects ringtone,
     * notification or alarm and is also the permission request code, so onRequestPermissionsResult
     * can finish the job with pendingTrackIndex.
     */
    private void requestSetAsSound(int soundType, int index) {
        // Stored before any dialog opens, so the asynchronous answers can pick them up.
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        // are we allowed to write files?
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // if not, ask user for permission
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the confirm dialog asks first: OK sends the real request,
            // while Cancel or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // provide info which permission we need and why
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio255533.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // just ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // we have permission, perform action
            switch (soundType) {
                // Any other soundType does nothing here but still clears the pending values below.
                case 1:
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // reset pending vars
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio255533_playlist.json. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS) or 0 as the max age. The result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void scheduleLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.syratec.Radio255533.PlaylistManager.action.LOAD", null,
                this, Radio255533_PlaylistManager.class);
        intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", "Radio255533_playlist.json");
        intent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * May be called from a lookup task off the UI thread. It clears the pending lookup at once, so
     * a late cancel finds nothing to stop, and posts the dialog work to uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackResult result) {
        infoTask = null;
        trackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the result dialog opens.
                    removeDialog(3);

                    // No result, or the very object that TrackResult.empty() returns (compared by
                    // reference), shows just the item title with the stream section blank.
                    if (result == null || result == TrackResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";

                    } else {
                        // Uses the platform line separator. The song title follows the item title
                        // after a blank line, and the stream block lists status, current of total
                        // listeners, peak, maximum and bitrate, one per line.
                        String sep = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + sep + sep +
                                    result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        trackInfoShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                sep +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.totalListeners) + sep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // This path never fills artist, album or year, so the empty strings hide those
                    // sections in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Must be set before showDialog(2), because onPrepareDialog fills the views
                    // only when this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewTrackUrl(audioItem.url);
                }
            });
        }
    }

    /** The file lookups' helpers clear the pending lookup here, as showTrackInfo does. */
    void resetTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /** A new text starts at the top of the info dialog. */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing to set up: onPrepareDialog fills the info dialog from the fields when it is shown. */
    void prepareTrackInfoDialog() {
    }

    /**
     * Applies the shuffle mode to both the activity's list and the service's list, which may be
     * one object, and persists it as the enum name. A toast appears only for non-empty text, and
     * the menu passes null for a silent change.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = null;

        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored before the method returns.
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Follows the same pattern as setPlaylistMode, but the service is told through setRepeatMode
     * and the key is REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissal by
     * back or an outside touch goes to onCanceled instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onOK,
                                   DialogInterface.OnCancelListener onCanceled) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, onOK).setNegativeButton(android.R.string.cancel, onOK).setOnCancelListener(onCanceled).create().show();
    }

    /**
     * Shows pause and hides play only when the flag is set and the service is on this list;
     * otherwise play shows. Example: the service playing another playlist leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlayingOrPaused) {
        boolean isThisPlaylist = (isPlayingOrPaused && isPlayingThisPlaylist());

        // The buttons are looked up lazily because the control panel comes from a view stub.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null, and for the URL recorded in lastBadUrl. A live stream with that URL gets
     * the empty result instead of a new lookup.
     */
    private boolean hasNewTrackUrl(String currentTrackUrl) {
        return (currentTrackUrl != null &&
                !(currentTrackUrl.equals(lastBadUrl)));
    }

    /**
     * Sends the user to the system write-settings screen for this package with request code 50.
     * onActivityResult checks the grant there and resumes with the stored sound type and track.
     */
    private void requestWriteSettingsPermission(final int soundType, final int index) {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        // provide info which permission we need and why
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent explicitIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                explicitIntent.setData(Uri.parse("package:com.syratec"));
                                startActivityForResult(explicitIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Empty or null messages are ignored; the toast is created once with empty text and then
     * reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Resolves the control color and applies it to the play, pause and stop icons and to the title
     * and time text. An argument of -1 asks for the toolbar theme's text color, and if the theme
     * attribute is missing the current color is kept.
     */
    private void applyThemeColors(int textColor) {
        // -1 means: take the text color from the toolbar theme, if there is one
        if (textColor == -1) {
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.resolveStyle(this, themeId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The tint starts as the text color and is blended with the toolbar theme when one
        // resolves.
        this.tintColor = this.textColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            this.tintColor = ThemeAttrs.blendColor(ThemeAttrs.resolveStyle(this, themeId), this.textColor);
        }

        ImageView playButtonView = findViewById(R.id.play);

        if (playButtonView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the text color.
            playButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonView = findViewById(R.id.pause);

        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = findViewById(R.id.track_title);

        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.textColor);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);

        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.textColor);
        }

        ImageView stopButtonView = findViewById(R.id.stop);

        if (stopButtonView != null) {
            stopButtonView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs its checks in order, and each failure shows a toast and stops: external storage
     * mounted, a playlist, a valid index, not a live stream, and telephony for the ringtone type
     * only. Then SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    // make sure it's not a live stream
                    if (audioItem.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // only enable ring tone for cell phones, disable for wifi tablets
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // set as sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syratec.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.syratec.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.syratec.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use, since it lives in the inflated control panel.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist index is set first, and then the item is read through the adapter. Without an
     * adapter, an item or a service nothing is played, and only the index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // The service gets this list before the play intent, so the track index in the intent
            // refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = PlayerType.STREAM.value;
            audioService.setPrepared(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syratec.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi load the now-playing text
            // again, since it sets the title only while this field is null.
            trackTitleView = null;

            // Binding with the play intent lets the connection callback reconcile the lists and
            // refresh the UI once it arrives.
            if (!serviceBound) {
                // want to respond to service broadcasts
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is kept even when the view cannot be found, so it still reaches the instance
     * bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, and the callers here pass only the three type constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Lower-cases the type name and appends _event, giving radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it as the JSON file. The manager's current playlist is first set to a builder with no
     * tracks, and the refresh animation runs until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent explicitIntent = new Intent("com.syratec.Radio255533.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio255533_PlaylistManager.class);

        // set values that would be set in Radio255533.onCreate()
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio255533/radio_playlist_941361_700909_255533";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Keeps the user's current shuffle mode. Repeat is reset to OFF, as it is whenever the
        // manager delivers a list.
        playlistBuilder.shuffleMode = currentPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio255533_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        explicitIntent.putExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio255533_track_files);
        explicitIntent.putExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio255533_track_titles);
        explicitIntent.putExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio255533_track_descriptions);
        explicitIntent.putExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio255533_track_types);
        explicitIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", "Radio255533_playlist.json");
        explicitIntent.putExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(explicitIntent);

        startRefreshAnimation();
    }

    /**
     * Binds the list to the recycler: the first call creates the adapter, and later calls swap its
     * playlist. It then restores the saved scroll row and, once a service is connected, runs the
     * pending auto-play under the same stopped-or-paused-elsewhere rule as playbackConnection.
     */
    private void refreshPlaylistView() {
        // hasn't populated the view yet?
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio255533));

        } else {
            AudioListAdapter adp = (AudioListAdapter) playlistView.getAdapter();
            if (adp != null) {
                adp.setPlaylist(playlist);
            }
        }

        // set last offset (does nothing if not available)
        SharedPreferences audioPreferences = getPreferences(Context.MODE_PRIVATE);

        if (audioPreferences != null) {
            // Row saved by savePlaybackState, or 0 when nothing was saved.
            int pos = audioPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // Without a service the flags stay set, so playbackConnection can act on them after
        // binding.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreEqual =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: with the service paused on this same list nothing auto-plays, while
                // with it paused on a different list the requested track starts.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistsAreEqual) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistsAreEqual =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistsAreEqual) {
                    playTrackAt(0);
                }
            } else {
                return; // don't reset flag
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for playback modes, unlike getPreferences, which is private to this
     * activity's class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.syratec.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back from the activity's list to the service's mode, and then to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode;

        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current track, in
     * this activity's preferences. It runs on pause and before a manual refresh.
     */
    private void savePlaybackState() {
        // save list position to show at next startup
        if (layoutManager == null) {
            return;
        }

        int curIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row is fully visible, for example with an empty list, and is stored as 0.
        if (curIndex == -1) {
            curIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", curIndex);

                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playbackState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    /**
     * Compares by content through isSamePlaylist, not by reference, so an equal copy held by the
     * service still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 there is no runtime grant for system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this));
    }

    /**
     * Assumes a phone when the TelephonyManager is unavailable. Only PHONE_TYPE_NONE, as on Wi-Fi
     * tablets, counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean isPhone = true;

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
        }

        return isPhone;
    }

    /**
     * Shows a spinner in place of the refresh item, or, before the menu exists, records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean needToStart = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needToStart = false;
        }

        startProgressWhenReady = needToStart;
    }

    /**
     * Also drops a deferred request, so a menu created later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs the title, time and buttons with the service, but only when the service is on this
     * playlist. The title is fetched only while trackTitleView is unset, and a one-second position
     * chain starts while the service is playing.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();

            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(positionUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        // Passes isPlaying, so a paused track shows the play button.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Publishes the list as the manager's static current playlist, then asks the manager to write
     * it to the JSON file; the answer is PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent explicitIntent = new Intent("com.syratec.Radio255533.PlaylistManager.action.SAVE", null,
                this, Radio255533_PlaylistManager.class);
        explicitIntent.putExtra("com.syratec.PlaylistManager.extra.FILENAME",
                "Radio255533_playlist.json");
        Radio255533_PlaylistManager.setCurrentPlaylist(playlist);
        startService(explicitIntent);
    }

    // hands a freshly loaded playlist to the audio service, keeping the playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The receivers assign the new list to playlist before calling this, so isSameInstance
        // below asks whether the service already holds that very object.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null) {
                Playlist.validate();

                if (!svcPlaylist.isSameInstance(playlist)) {
                    // not the same list, so don't do anything
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when it still names the item the service is
                    // playing. Otherwise the playing item is searched in the new list with
                    // indexOf, then by URL. Example: an index of 2 naming the current item gives
                    // 2, and -1 with the item at position 4 of the new list gives 4.
                    int trackIndex = svcPlaylist.getCurrentIndex();

                    if (trackIndex == -1 ||
                            !AudioItem.isSameItem(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playItem = audioService.getCurrentItem();

                        if (playItem != null) {
                            // try to find item based on name
                            trackIndex = newPlaylist.indexOf(playItem);

                            // worst case, just try to move based on file URL string
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(playItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index that is still -1, or out of range, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state, so the play and pause
                // display stays consistent.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list at all, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PlayerType.STREAM.value;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        buildEventName();

        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the track index, and onContextItemSelected decodes
     * both. Track info needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // if on wifi tablet, disable ringtone option
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio255533_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The grant is read from
     * canWriteSettings rather than from the result code. When it is granted and a request is
     * pending, requestSetAsSound goes on to the storage permission; a refusal clears the pending
     * values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control panel and indicator buttons; each playback action goes to the service as
     * an intent carrying that action.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Play hands this list to the service and starts at its current index, or at 0 when
            // there is no list; nothing happens before the service connects.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PlayerType.STREAM.value;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syratec.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
                startService(intent);

                buildEventName();

                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the service on this list it moves to the previous track. Otherwise only this
            // list's index moves and the rows are redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
            // currentPlaylistMode.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a list it starts from
            // OFF, so the first tap sets ONE_TRACK on the service only.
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
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Item id -1 is not a track entry and goes to the superclass. Every handled group returns true
     * even when its checks fail and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        PendingIntent autoPlayIntent;

        // let the selected item make things happen
        switch (item.getGroupId()) {
            // Storing the item and showing dialog 3 starts the lookup: onPrepareDialog reads
            // trackInfoItem and launches the matching task.
            case 6: // track information
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;

            // The write-settings grant comes first, through the system screen when needed;
            // requestSetAsSound then handles the storage permission.
            case 1: // set as ringtone
                // verify that we are allowed to write the ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        // already granted, continue
                        requestSetAsSound(1, trackIndex);
                    } else {
                        // need to ask user for permission
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }

                return true;

            case 2: // set as notification sound
                // verify that we are allowed to write the ringtone
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        // already granted, continue
                        requestSetAsSound(2, trackIndex);
                    } else {
                        // need to ask user for permission
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }

                return true;

            case 3: // set as alarm sound
                // verify that we are allowed to write the ringtone
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        // already granted, continue
                        requestSetAsSound(3, trackIndex);
                    } else {
                        // need to ask user for permission
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }

                return true;

            // Builds the same text for this item as the toolbar share does, and falls back to the
            // app name when the text is empty.
            case 4: // share track
                if (shareEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String sharedText = buildNowPlayingText(audioItem);

                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        appNameId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                return true;

            // Caches a downloadable track that is not a stream and plays it when ready. The play
            // intent carries the index, player type, playlist id, manager prefix, title and a
            // pending load intent, so the service can reload this list from its JSON file.
            case 11: // play track from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // can't cache streams, or invalid index
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isStream()) {
                        // Fresh request codes keep each PendingIntent distinct; intents that
                        // differ only in extras would otherwise resolve to the same PendingIntent.
                        int reqCode = IdGenerator.nextId();

                        Playlist itemPlaylist = playlist;

                        String trackTitle = audioItem.title;

                        Intent trackIntent =
                                new Intent("com.syratec.audio.action.PLAY", null, this,
                                        AudioService.class);
                        trackIntent.putExtra("com.syratec.extra.TRACK_INDEX", trackIndex);
                        trackIntent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);

                        if (itemPlaylist != null) {
                            trackIntent.putExtra("com.syratec.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }

                        trackIntent.putExtra("com.syratec.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio255533_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.syratec.extra.TITLE", trackTitle);
                        }

                        // let the receiving service know how to load the playlist it
                        // has to use
                        Intent loadIntent = Radio255533_PlaylistManager.createLoadIntent(this,
                                "Radio255533_playlist.json");
                        // wrap load intent in pending intent
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, // context
                                IdGenerator.nextId(), // requestCode
                                loadIntent, // intent
                                0); // flags

                        trackIntent.putExtra("com.syratec.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        autoPlayIntent = PendingIntent.getService(this, // context
                                reqCode, trackIntent, 0); // flags

                        // A null PendingIntent is reported with a toast, and no download is
                        // started.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service downloads directly. Otherwise
                        // AudioCacheService is started with the URL and the same autoplay intent
                        // as extras.
                        if (audioCacheService != null) {
                            // audio cache service is ready to respond
                            audioCacheService.download(audioItem.url,
                                    false, // saveToStorage
                                    true, // autoplayImmediately
                                    autoPlayIntent); // autoplayIntent
                        } else {
                            // audio cache service not ready, need to start it and have
                            // it do the caching
                            Intent explicitIntent =
                                    new Intent("com.syratec.AudioCache.action.DOWNLOAD",
                                            null, // data uri
                                            getApplicationContext(), AudioCacheService.class);
                            explicitIntent.putExtra("com.syratec.extra.FROM_URI",
                                    audioItem.url);
                            explicitIntent.putExtra("com.syratec.extra.AUTOPLAY",
                                    true);
                            explicitIntent.putExtra("com.syratec.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(explicitIntent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            // Uses the same checks as the cache-and-play case, but the download is not played
            // afterwards.
            case 12: // download to storage
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // can't cache streams, or invalid index
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                        } else {
                            Intent explicitIntent = new Intent("com.syratec.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            explicitIntent.putExtra("com.syratec.extra.FROM_URI",
                                    audioItem.url);
                            explicitIntent.putExtra("com.syratec.extra.AUTOPLAY",
                                    false);
                            startService(explicitIntent);
                        }
                    }
                }

                return true;

            // Cancelling works only through a connected cache service; otherwise nothing happens.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                return true;

            case 14:
            case 15:
                playTrackAt(trackIndex);

                buildEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and stop act only on the track the service is currently on in this list; any
            // other row is ignored.
            case 16: // pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                return true;

            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PlayerType.STREAM.value;
                    audioService.setPrepared(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }

                return true;

            // Resets the track's saved progress to 0. If it is the current track of the list the
            // service holds, playback is reset too, and the rows are redrawn only when something
            // changed.
            case 18: // stop and reset progress
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // if the track is for the current playlist, stop the audio service
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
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
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes the cached copy, either directly or by starting AudioCacheService with a
            // DELETE action.
            case 19: // delete from storage
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent explicitIntent = new Intent("com.syratec.AudioCache.action.DELETE",
                                    null, // data uri
                                    getApplicationContext(), AudioCacheService.class);
                            explicitIntent.putExtra("com.syratec.extra.FROM_URI",
                                    audioItem.url);
                            startService(explicitIntent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen, restores saved state, decides on auto-play and starts getting a playlist.
     * Binding and the receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean fromNotification = false;
        boolean trackInfoPending = false;
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio255533_activity_title);

        // button panel
        ViewStub musicStub = findViewById(R.id.music_controls);

        if (musicStub != null) {
            // NO_ID leaves the inflated root with the id from its own layout file.
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);

            View musicControls = musicStub.inflate();

            if (musicControls == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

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

        // The recycler's size does not depend on its contents, so setHasFixedSize lets it skip
        // relayout on item changes.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // restore valuable bits of our instance
        if (savedInstanceState != null) {
            // A showing dialog and a saved lookup item both count as pending track info, which
            // later sets the playlist load's max age to 0.
            trackInfoPending =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoplay specified track
        Intent intent = getIntent();

        if (intent != null) {
            // Reads an explicit track to auto-play, and whether the launch came from a
            // notification, which suppresses plain auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoplay first track the first time the activity is started
        autoPlayPending = (savedInstanceState == null &&
                !fromNotification);

        // if playlist manager isn't busy...
        if (!Radio255533_PlaylistManager.isLoadingOrExpanding(this)) {
            // get whether this playlist needs to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio255533_track_types,
                    R.array.Radio255533_track_files);

            // Expandable lists come from the manager: the refresh menu item is enabled, and a load
            // of the saved JSON file is scheduled.
            if (playlistExpandable) {
                needRefreshAction = true;

                // With the info dialog open or pending the max age is 0. Otherwise it is one day.
                scheduleLoadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS :
                        0L);
            } else {
                // create playlist from the track resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same path and modes are given to the manager in startPlaylistExpand.
                playlistBuilder.path = "Radio255533/radio_playlist_941361_700909_255533";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Radio255533_track_files, R.array.Radio255533_track_titles, R.array.Radio255533_track_descriptions, R.array.Radio255533_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // Usually runs before the service connects, which leaves auto-play to
                // playbackConnection.
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, a fresh start still works out the flags, a restored start
            // keeps them from the bundle, and the spinner shows if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Radio255533_track_types,
                                R.array.Radio255533_track_files);
            }

            if (Radio255533_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // you're listening to media stream...
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load and show an ad banner
        AdHelper.showAds(this,
                findViewById(R.id.contentAdLayout));

        // screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the text color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details, and dialog 3 is the indeterminate progress shown during a
     * lookup; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case 3: // waiting for track info
                ProgressDialog progDialog = new ProgressDialog(this);

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If a task is running, cancelling the progress dialog cancels it and
                        // clears the pending item, and removeDialog discards the managed dialog so
                        // the next lookup builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);

                            infoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                dialog = progDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Pins share to the toolbar when it is visible, and keeps the refresh item only for expandable
     * playlists, starting a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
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

    /**
     * Cancels an unfinished lookup and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        // stop any in-progress loads so they don't hang around
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * The shuffle items change the mode silently but report unhandled, so the superclass also sees
     * them. The repeat items are handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioItem audioItem;

        int id = item.getItemId();
        boolean handled = true;

        // This screen always answers this item with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // this will refresh the track list, if possible
            savePlaybackState();
            // Refresh saves the scroll position first, then rebuilds the list through the manager.
            startPlaylistExpand();

            buildEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            // Builds the share text from the service when it is active, skipping the no_track
            // placeholder and appending a remote URL. Otherwise it uses this list's current item,
            // and then the app name.
            String nowPlaying = "";

            if (audioService != null && audioService.isActive()) {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                }

                audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this,
                        appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(shareIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown, not only when it is created, which is why the
     * lookup for dialog 3 starts here.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case 2: // track info
                // Each of the five sections shows its heading, divider and text together, and only
                // when its text is non-empty; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTV = trackInfoView.findViewById(R.id.title_text);

                    if (titleTV != null) {
                        titleTV.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View hdr;
                    View line;
                    TextView tv;

                    hdr = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdr = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdr != null) {
                            hdr.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hdr != null) {
                            hdr.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: // waiting for track info
                // Three kinds of lookup, all ending in showTrackInfo. Live streams use
                // ShoutcastInfoTask, assets use AssetInfoTask, and other URLs use UrlInfoTask. The
                // task is kept in infoTask so cancel and onDestroy can stop it.
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null) {
                    if (audioItem.type.isStream()) {
                        // A URL equal to lastBadUrl skips the network and shows the title with no
                        // stream data.
                        if (hasNewTrackUrl(audioItem.url)) {
                            // Recorded again so the pending item survives recreation while the
                            // task runs.
                            trackInfoItem = audioItem;

                            ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackInfoItemCallback(this, audioItem));
                            infoTask = task;
                            task.execute(audioItem.url);
                        } else {
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(new TrackDetailsCallback(this, audioItem), new ShowTrackInfoRunnable(this, audioItem), new TrackInfoFailedRunnable(this));
                            infoTask = task;

                            try {
                                String fileName = audioItem.url;
                                // Asset names are resolved under the playlist folder when one is
                                // set; for example, folder audio and URL a.mp3 open audio/a.mp3.
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !("".equals(audioFolder))) {
                                    fileName = audioFolder + "/" + fileName;
                                }

                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending lookup is cleared and
                                // the progress dialog closed, and no info dialog follows.
                                e.printStackTrace();

                                infoTask = null;
                                trackInfoItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(new TrackDetailsCallback(this, audioItem), new ShowTrackInfoRunnable(this, audioItem), new TrackInfoFailedRunnable(this));
                            infoTask = task;
                            task.execute(audioItem.url);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to look up, so the progress dialog
                    // is simply closed.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            default:
                // nothing
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSetAsSound. The track index comes from
     * pendingTrackIndex. The pending values are cleared on every path, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as for an interrupted request, is treated as a denial.
                if (grantResults.length > 0 && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    // we were granted permission, perform action
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    // we were granted permission, perform action
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && (grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED)) {
                    // we were granted permission, perform action
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // reset pending vars
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On a return from stopped, a list that the manager last expanded is expanded again, and a
     * saved one is reloaded with a one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio255533_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and lookup state so onCreate can rebuild it. The pending item is saved only
     * when present, and the scroll offset only while the info dialog's view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the preferred player type, binds the service, registers the three receivers, and
     * refreshes the UI, which does nothing until the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // retrieve preferred streaming type
        streamType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and the STREAM player type. Once connected,
        // playbackConnection reconciles the playlists.
        if (!serviceBound && !serviceBinding) {
            // want to respond to service broadcasts
            serviceBinding = true;

            Intent intent = new Intent("com.syratec.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only after onStop has cleared them, so each start registers each
        // receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syratec.broadcast.STATE_CHANGED");

            filter.addAction("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syratec.broadcast.POSITION_CHANGED");
            filter.addAction("com.syratec.broadcast.TRACK_CHANGED");
            filter.addAction("com.syratec.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syratec.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.syratec.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syratec.Radio255533.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: the service binding and all three receivers go, the cached title and
     * seek-bar views are dropped so they are looked up again, and the refresh spinner stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // save playlist if it's not going to be fully regenerated from the playlist manager
        if (playlistExpandable && !Radio255533_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only when bindService was issued, whether or not the connection completed.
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background color of -1 means none and leaves the panel as it is; the text color, possibly
     * -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            // do nothing
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and removed in onStop, so service updates reach the views only while
     * the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only make UI changes if intended for our playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.syratec.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra("com.syratec.extra.STATE");
                int playerType =
                        intent.getIntExtra("com.syratec.extra.PLAYER_TYPE", 0);

                // Each state adjusts the title, buttons, blink timer and time display, and every
                // state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's text and the pause button, and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stopBlinking();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    // The seek bar is found here when needed, and the title is cleared unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stopBlinking();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing restarts the position chain through refreshPlaybackUi.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stopBlinking();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.startBlinking();
                        }

                        break;
                }

                // update list of audio tracks
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syratec.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0 when it is missing.
                if (seekBar != null) {
                    int pos =
                            intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {  // show only on text view
                    int pos =
                            intent.getIntExtra("com.syratec.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.syratec.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. While the service is stopped and the title shows
                // something else, the text is replaced by an empty one, so the title stays blank
                // after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.syratec.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syratec.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String errorMessage =
                        intent.getStringExtra("com.syratec.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            // do nothing
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syratec.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syratec.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with their files and with playback in the background. For each
     * playlist item tracked by the cache it checks the stored file, resets stale playing marks and
     * starts queued downloads, then marks the service's current item. The result tells
     * onPostExecute whether to redraw.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio255533 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needToUpdate = false;

            // Without a list or a connected cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = PlaybackPrefs.isCacheEnabled();
                boolean autoDownloadEnabled = PlaybackPrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean svcPlaylistIsSame = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playItem;

                    // When the service plays a different list, items are compared with
                    // AudioItem.empty() rather than with the service's current item.
                    if (svcPlaylistIsSame) {
                        playItem = activity.audioService.getCurrentItem();
                    } else {
                        playItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; ++i) {
                        // Cancellation is checked once per item, so onStop ends the pass between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String itemUrl = audioItem.url;
                        boolean isPlaying = audioItem.isSameAs(playItem);

                        if (activity.audioCacheService.isTracked(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                    itemUrl);

                            // A cached entry whose file is gone, or any cached entry while the
                            // cache is disabled, is marked not cached.
                            if (cacheItem.pinned) {
                                boolean fileExists = false;

                                if (cacheEnabled &&
                                        activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        // check that the cached file still exists
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }

                                // if enabled and file is not there, we're not loaded
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(itemUrl, false);

                                    needToUpdate = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry becomes cached if its file exists and is reset
                                // to NONE if it does not. Either way the rows are redrawn.
                                boolean fileExists = false;

                                if (cacheEnabled &&
                                        activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setCached(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(
                                            itemUrl, CacheItem.CacheState.NONE);
                                }

                                needToUpdate = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Unless auto-download is on and the entry is QUEUED, an entry marked
                            // PLAYING or STREAMING that is not the service's current item is set
                            // to STOPPED. Example: QUEUED with auto-download on starts the
                            // download, while QUEUED with it off changes nothing.
                            if (!autoDownloadEnabled || state != CacheItem.CacheState.QUEUED) {
                                if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!svcPlaylistIsSame || !isPlaying) {
                                        // it's not playing anymore, so don't represent it as such
                                        activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);

                                        needToUpdate = true;
                                    }
                                }
                            } else {
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isStream()) {
                                    activity.audioCacheService.startDownload(audioItem.url);
                                }
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service;
                        // when the service is neither playing nor paused, no status is written.
                        if (svcPlaylistIsSame && isPlaying) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState =
                                            CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState =
                                            CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState =
                                        CacheItem.CacheState.PAUSED;
                            }

                            if (cacheState != CacheItem.CacheState.NONE) {
                                activity.audioCacheService.setStatus(itemUrl,
                                        cacheState);
                                needToUpdate = true;
                            }
                        }
                    }
                } else {
                    // With no service connected, only the file checks run.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) {
                            continue;
                        }

                        String itemUrl = audioItem.url;

                        if (activity.audioCacheService.isTracked(itemUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(
                                    itemUrl);

                            if (cacheItem.pinned) {
                                boolean fileExists = false;

                                if (cacheEnabled &&
                                        activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        // check that the cached file still exists
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }

                                // if enabled and file is not there, we're not loaded
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(itemUrl, false);

                                    needToUpdate = true;
                                }
                            } else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = false;

                                if (cacheEnabled &&
                                        activity.audioCacheService != null) {
                                    if (cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File file = new File(
                                                activity.audioCacheService.getCachePath(
                                                        cacheItem.fileName));

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                }

                                if (fileExists) {
                                    activity.audioCacheService.setCached(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(itemUrl,
                                            CacheItem.CacheState.NONE);
                                }

                                needToUpdate = true;
                            }
                        }
                    }
                }
            }

            return needToUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object needToUpdate) {
            // Runs on the UI thread; a cancelled task, or a pass with no changes, leaves the list
            // untouched.
            if (!isCancelled() && ((Boolean) needToUpdate).booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's results for this playlist: a loaded or expanded list replaces the
     * activity's, a failed load falls back to expansion, and of the error statuses only an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            // do nothing
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: true when the service has no list or is
                // on the one this screen showed, so the service should follow the new list.
                boolean autoReset = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat resets to OFF, and the current shuffle mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist newPlaylist = Radio255533_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters: the service's list is reconciled first, then the view may
                    // auto-play from the new list, and then the list is saved and the service
                    // pointed at it.
                    syncServicePlaylist(playlist);

                    // update track list from new playlist
                    refreshPlaylistView();

                    // save the playlist for next time
                    savePlaylist();

                    // update audio service after playlist update
                    if (autoReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }

                    // update UI
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the track resources.
                startPlaylistExpand();
            } else if ("com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as a load, except that the list is not saved here,
                // because the expand request already asked the manager to save it.
                boolean autoReset = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();

                Playlist newPlaylist = Radio255533_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // update track list from new playlist
                    refreshPlaylistView();

                    // update audio service after playlist update
                    if (autoReset) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PlayerType.STREAM.value;
                    }
                }

                // Stopped even when no new list arrived.
                stopRefreshAnimation();
            } else if ("com.syratec.Radio255533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syratec.Radio255533.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.syratec.PlaylistManager.extra.STATUS");

                if (error != null) {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                    // effect on the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);

                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();

                            break;
                    }
                }
            }
        }
    }
}
