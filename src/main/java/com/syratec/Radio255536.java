/*
 * An activity that lists a playlist of stations and tracks, drives an AudioService with play,
 * pause and stop intents, and shows a track info dialog per item. The playlist is read straight
 * from resource arrays, or comes from a per-screen playlist manager service that loads a saved
 * playlist or expands the entries and answers by local broadcast. Lookups run as a TrackInfoTask
 * whose handlers fill the trackInfo fields; dialog 3 shows progress and dialog 2 the result. A
 * subclass can replace the title, resource arrays and manager accessors, and manager names follow
 * its runtime class.
 */
package com.syratec;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The activity itself receives row taps, row context menus and control clicks.
 */
public class Radio255536 extends AndromoActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener, View.OnClickListener {
    // +---------------------------------+
    // |  ----  Class Data Members  ---- |
    // +---------------------------------+
    private static AndromoActivity.ActivityFeatures parentChecker = new AndromoActivity.ActivityFeatures();

    // This screen's title and its four track arrays (files, titles, descriptions, types); Radio255537 gives its own
    int titleRes = R.string.Radio255536_activity_title;
    /**
     * These are not final or static because these initializers run before a subclass constructor
     * body, which may replace them. Both happen before onCreate reads the values.
     */
    int[] trackArrays = { R.array.Radio255536_track_files, R.array.Radio255536_track_titles,
            R.array.Radio255536_track_descriptions, R.array.Radio255536_track_types };

    // Context menu group id of Track info
    private static final int ContextMenu_TrackInfo = 6;

    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    /**
     * Null until the first playlist is shown; the click and menu handlers check for null before
     * using it.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;

    // View of the track info dialog
    private View trackInfoView;

    /**
     * These fields hold dialog 2's content. showTrackInfo and the nested handlers write them, and
     * only prepareTrackInfoDialog reads them. A null or empty value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True only while dialog 2 is meant to be on screen. It is set just before showDialog(2) and
     * cleared by the dialog's dismiss listener, and prepareTrackInfoDialog does nothing while it
     * is false.
     */
    boolean showingTrackInfo;

    // The running track info lookup, and the station whose last lookup failed
    TrackInfoTask<String> metadataTask;
    /**
     * Volatile, so a write from any thread is seen by the next read in onContextItemSelected. It
     * stays null until a lookup reports code -3 or -1.
     */
    volatile String lastBadUrl;


    // +----------------------------------+
    // |  ----  Activity Lifecycle  ----  |
    // +----------------------------------+

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleRes);

        // Show music control panel
        ViewStub stub = findViewById(R.id.music_controls);
        // The controls layout replaces the stub. NO_ID lets the inflated view keep its own id, and
        // the play, pause and stop views are looked up only after inflation.
        stub.setLayoutResource(R.layout.radio_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);
        findViewById(R.id.stop).setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Manager broadcast names include the runtime class name, so only broadcasts carrying this
        // screen's class name match. The service filter below uses fixed names shared by all
        // screens.
        IntentFilter managerFilter = new IntentFilter(managerName("broadcast.PLAYLIST_LOADED"));
        managerFilter.addAction(managerName("broadcast.PLAYLIST_NOT_LOADED"));
        managerFilter.addAction(managerName("broadcast.PLAYLIST_EXPANDED"));
        // Lets broadcasts that carry the default category match; broadcasts with no category match
        // either way.
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        IntentFilter serviceFilter = new IntentFilter("com.syratec.broadcast.STATE_CHANGED");
        serviceFilter.addAction("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED");
        localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);

        // An expandable playlist comes from the manager: the saved one, or else a fresh expansion
        if (Playlist.isExpandable(this, trackArrays[3], trackArrays[0])) {
            Intent intent = managerIntent("action.LOAD");
            intent.putExtra("com.syratec.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as MAX_AGE_MILLISECS. The intent
            // reaches this screen's manager by explicit class name.
            startService(intent);
        } else {
            // Arrays that are not expandable are read straight into a playlist here, with no
            // manager or broadcast involved.
            showPlaylist(newPlaylistBuilder().fromResources(this, trackArrays[0], trackArrays[1], trackArrays[2], trackArrays[3]).build());
        }

        // Connect to the audio service so that we can start a stream
        bindService(new Intent("com.syratec.audio.action.START", null, this, AudioService.class), audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup still held, then undoes the receiver registrations and the binding
        // made in onCreate.
        if (metadataTask != null) metadataTask.cancel(true);
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        unbindService(audioServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(titleRes); }


    // +--------------------------------------+
    // |  ----  Click and Menu Handlers  ----  |
    // +--------------------------------------+

    // Start the audio service playing the tapped station
    @Override
    public void onItemClick(int index) {
        // Ignores taps before the service is bound, before a playlist exists, or with an index
        // outside the playlist.
        if (audioService == null || playlist == null || !playlist.isValidIndex(index)) return;
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        // The service is marked unprepared after the index changes, then sent the play action for
        // the new current index.
        audioService.setPrepared(false);
        sendToAudioService(audioService.getPlayAction());
        // Redraws every row, since the current item changed.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    // Respond to playback control clicks
    @Override
    public void onClick(View v) {
        // The listener is set only on play, pause and stop. The else branch therefore sends pause
        // for the pause view and stop for anything else.
        if (audioService == null || playlist == null) return;
        if (v.getId() == R.id.play) {
            // Play hands the service this screen's playlist first; pause and stop do not.
            audioService.setPlaylist(playlist);
            sendToAudioService(audioService.getPlayAction());
        } else {
            sendToAudioService(v.getId() == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction());
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // No menu is built while there is no playlist or no item at that index.
        AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
        if (audioItem == null) return;
        menu.setHeaderTitle(audioItem.title);
        // Group = action, item id = track index
        menu.add(ContextMenu_TrackInfo, index, 0, R.string.audio_context_menu_track_info);
    }

    // Look up the track info of the chosen station through this screen's helpers
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index put there by onItemContextMenu.
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        // Menu items from other groups, or whose index has no item, go to the superclass.
        if (item.getGroupId() != ContextMenu_TrackInfo || audioItem == null) return super.onContextItemSelected(item);

        // A station whose lookup failed is not asked again
        if (audioItem.type.isStream() && audioItem.url.equals(lastBadUrl)) {
            showTrackInfo(audioItem, TrackResult.empty());
            return true;
        }
        // The progress dialog opens before the task starts; each of this file's result handlers
        // removes it with removeDialog(3).
        showDialog(3);
        // Held so that cancelling dialog 3 or destroying the screen can cancel it.
        metadataTask = newTrackInfoTask(audioItem);
        // The task runs with the item's URL as its one argument.
        metadataTask.execute(audioItem.url);
        return true;
    }


    // +------------------------------------------+
    // |  ----  Dialogs    ----                   |
    // +------------------------------------------+

    // Create the track info dialog (2) or the progress dialog shown while getting track info (3)
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2's view is kept in trackInfoView. prepareTrackInfoDialog and refreshTrackInfo do
        // nothing until this runs.
        if (id == 2) {
            //noinspection InflateParams
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK only dismisses; the dismiss listener then clears showingTrackInfo.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clearing the flag makes later prepareTrackInfoDialog calls do
                            // nothing until showTrackInfo or a handler sets it again.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup
                    if (metadataTask != null) metadataTask.cancel(true);
                    // Only the task reference is dropped. Removing dialog 3 rather than dismissing
                    // it means the next showDialog(3) builds a fresh one.
                    clearTrackInfo();
                    removeDialog(3);
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs each time dialog 2 is shown, including when the cached dialog is reused, so the
        // rows are redrawn from the current fields.
        if (id == 2) prepareTrackInfoDialog();
    }

    // Fill in the track info fields from a station's status and show the track info dialog
    void showTrackInfo(AudioItem audioItem, TrackResult trackResult) {
        // Called from the station handler and from the lastBadUrl shortcut, where no progress
        // dialog was opened.
        removeDialog(3);
        clearTrackInfo();
        // Title and Shoutcast start from the item alone; the block below adds to them only for a
        // real result.
        trackInfoTitle = audioItem.title;
        trackInfoShoutcast = "";
        // trackResult is compared by identity with TrackResult.empty(), so only that same instance
        // counts as empty; null also skips the station details.
        if (trackResult != null && trackResult != TrackResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // A song title is added after a blank line. For example, "Jazz One" with song "Blue"
            // shows "Jazz One", an empty line, then "Blue".
            if (trackResult.getSongTitle().length() > 0) trackInfoTitle += newLine + newLine + trackResult.getSongTitle();
            // Builds five lines: online or offline (online when online is not 0), current of total
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(trackResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.totalListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, trackResult.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, trackResult.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, trackResult.bitrate);
        }
        // This path always blanks artist, album and year, so those rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        refreshTrackInfo();
        // Set before showDialog(2), because onPrepareDialog calls prepareTrackInfoDialog, which
        // returns early while this is false.
        showingTrackInfo = true;
        showDialog(2);
    }

    // The lookup has ended: nothing is left to cancel
    void clearTrackInfo() {
        // Drops the reference only; the task is not cancelled and the track fields are left as
        // they are.
        metadataTask = null;
    }

    // A new track info opens at the top
    void refreshTrackInfo() {
        // Before dialog 2 is first created there is no view, so this does nothing.
        if (trackInfoView != null) trackInfoView.scrollTo(0, 0);
    }

    // Show the trackInfo fields in the track info dialog; empty ones are hidden
    void prepareTrackInfoDialog() {
        // Returns early when dialog 2 is not meant to show or has no view yet. onPrepareDialog
        // calls this again when the dialog is shown. A null or empty title shows
        // track_has_no_title instead.
        if (!showingTrackInfo || trackInfoView == null) return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
        showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }


    // +------------------------------------------------------+
    // |  ----  Private Helpers And Event Handlers    ----    |
    // +------------------------------------------------------+

    private void showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        // Heading, divider and text share one visibility: VISIBLE for non-empty text, GONE for
        // null or empty, so a hidden row takes no space.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        // Text is set even on a hidden row, so the row never keeps text from an earlier track.
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    // The lookup of a station's or file's track info, through this screen's helpers
    TrackInfoTask<String> newTrackInfoTask(AudioItem audioItem) {
        // Streams get a ShoutcastInfoTask with one callback. Other items get a UrlInfoTask with
        // handlers for details, no details and failure. The nested class names resolve to this
        // class's own nested classes, so a subclass overrides this method to get its own.
        if (audioItem.type.isStream()) return new ShoutcastInfoTask(new StationInfoCallback(this, audioItem));
        return new UrlInfoTask(new FileDetailsCallback(this, audioItem), new NoFileDetailsRunnable(this, audioItem), new LookupFailedRunnable(this));
    }

    // The playlist this screen's manager holds
    Playlist getManagerPlaylist() { return Radio255536_PlaylistManager.getCurrentPlaylist(); }

    /**
     * A subclass overrides this pair so the playlist is kept by its own manager. expandPlaylist
     * writes through it, and playlistManagerReceiver reads through getManagerPlaylist.
     */
    void setManagerPlaylist(Playlist playlist) { Radio255536_PlaylistManager.setCurrentPlaylist(playlist); }

    // An action or broadcast name of this screen's playlist manager, e.g. com.syratec.Radio255536.PlaylistManager.action.LOAD
    private String managerName(String name) {
        // Uses the runtime class's simple name, so a Radio255537 gets
        // com.syratec.Radio255537.PlaylistManager.broadcast.PLAYLIST_LOADED and so on.
        return "com.syratec." + getClass().getSimpleName() + ".PlaylistManager." + name;
    }

    // An intent to this screen's playlist manager (Radio2555NN_PlaylistManager) naming the file it loads and saves
    private Intent managerIntent(String action) {
        // For a Radio255537 this targets com.syratec.Radio255537_PlaylistManager, and the file
        // becomes Radio255537_playlist.json.
        Intent intent = new Intent(managerName(action)).setClassName(this, getClass().getName() + "_PlaylistManager");
        return intent.putExtra("com.syratec.PlaylistManager.extra.FILENAME", getClass().getSimpleName() + "_playlist.json");
    }

    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Every playlist built here expands automatically and records the runtime class as its
        // owner.
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    // Ask the playlist manager to expand the playlist's entries into their stations, then save it
    private void expandPlaylist() {
        // An empty playlist is stored in the manager before the expand request is sent.
        setManagerPlaylist(newPlaylistBuilder().build());
        Intent intent = managerIntent("action.EXPAND");
        intent.putExtra("com.syratec.PlaylistManager.extra.FILES_RES_ID", trackArrays[0]);
        intent.putExtra("com.syratec.PlaylistManager.extra.TITLES_RES_ID", trackArrays[1]);
        intent.putExtra("com.syratec.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra("com.syratec.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackArrays[3]);
        intent.putExtra("com.syratec.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // The adapter is created once; later playlists are swapped into the same adapter instead
        // of replacing it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio255532));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private void sendToAudioService(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // A current index below 0 is sent as 0, so -1 becomes track 0. Callers have already
        // checked playlist for null.
        intent.putExtra("com.syratec.extra.TRACK_INDEX", Math.max(playlist.getCurrentIndex(), 0));
        // Every request names the stream player type.
        intent.putExtra("com.syratec.extra.PLAYER_TYPE", PlayerType.STREAM.value);
        startService(intent);
    }

    // Show the pause button while playing, else the play button
    private void showPlaying(boolean playing) {
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read through the ServiceBinder's serviceReference. The buttons and
            // the now-playing title are then synced to its current state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            showPlaying(audioService.isPlaying());
            ((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Taps and control clicks are ignored until a new connection arrives.
            audioService = null;
        }
    };

    // For responding to changes in playback state and title
    private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.syratec.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intent.getAction())) {
                ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra("com.syratec.extra.NOW_PLAYING_TEXT"));
            } else {
                // Every state except Paused and Stopped, including a missing state, counts as
                // playing, so null gives showPlaying(true).
                String state = intent.getStringExtra("com.syratec.extra.STATE");
                showPlaying(!"Paused".equals(state) && !"Stopped".equals(state));
                // Rows are redrawn to follow the new state; this is skipped before the first
                // playlist is shown.
                if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    };

    // Show the playlist the manager loaded or expanded; expand it when there is no saved one
    private BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED starts an expansion. PLAYLIST_LOADED or PLAYLIST_EXPANDED shows
            // the playlist the manager holds, unless it is null.
            if (managerName("broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else if (getManagerPlaylist() != null) {
                showPlaylist(getManagerPlaylist());
            }
        }
    };

    /**
     * Handles the result of a query for info on a track.
     */
    static final class StationInfoCallback implements ShoutcastInfoTask.ItemCallback {

        /**
         * Handles the track query for the item captured at construction.
         */
        final Radio255536 owner;

        final AudioItem item;

        StationInfoCallback(Radio255536 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /*
         * @see
         * com.syratec.ShoutcastInfoTask.ItemCallback#onResult(com.syratec.TrackResult)
         */
        @Override
        public final void onResult(TrackResult track) {
            // Passes the result and the item captured at creation to showTrackInfo, which closes
            // dialog 3.
            owner.showTrackInfo(item, track);
        }

        @Override
        final public void onResponse(String url, int code) {
            // Only the addresses of codes -3 and -1 are kept.
            switch (code) {
                case -3:
                case -1:
                    // Each kept address overwrites the previous one. Other codes leave lastBadUrl
                    // unchanged.
                    owner.lastBadUrl = url;
            }
        }
    }

    /**
     * Handles the result of a request for information on a track. The title and
     * description come from the audio item, and the artist, album and year from
     * the retrieved track details. The progress dialog is removed before the
     * track info dialog is shown.
     */
    static final class FileDetailsCallback implements TrackInfoCallback {

        final Radio255536 owner;

        final AudioItem item;

        FileDetailsCallback(Radio255536 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /*
         * @see com.syratec.TrackInfoCallback#
         * onTrackInfo(com.syratec.TrackDetails)
         */
        @Override
        public final void onTrackInfo(TrackDetails track) {
            // Closes the progress dialog opened by onContextItemSelected.
            owner.removeDialog(3);
            // All fields are cleared, then refilled. A null track gives empty strings, so no field is
            // left null.
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            if (track != null) {
                owner.trackInfoArtist = track.artist;
                owner.trackInfoAlbum = track.album;
                owner.trackInfoYear = track.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Cleared here too, so no station status from an earlier lookup shows for a file.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfo();
            // The flag is set and the dialog refreshed before dialog 2 is shown.
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

    }

    /**
     * Used when no track details are available. Only the item's title and description are shown, and
     * every other field is empty.
     */
    static final class NoFileDetailsRunnable implements Runnable {

        final Radio255536 owner;

        final AudioItem item;

        NoFileDetailsRunnable(Radio255536 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /*
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // Same steps as FileDetailsCallback with null details: artist, album, year and
            // Shoutcast are all blank.
            owner.removeDialog(3);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfo();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

    }

    /**
     * Removes dialog 3 and shows a long toast saying track info could not be fetched.
     */
    static final class LookupFailedRunnable implements Runnable {

        final Radio255536 owner;

        LookupFailedRunnable(Radio255536 owner) {
            this.owner = owner;
        }

        /*
         * @see java.lang.Runnable#run()
         */
        @Override
        public final void run() {
            // The track fields and showingTrackInfo are left unchanged, and metadataTask keeps its
            // last value because clearTrackInfo is not called.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
}
