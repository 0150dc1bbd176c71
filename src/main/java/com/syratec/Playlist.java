/*
 * Keeps an ordered track list with a current index, which next and previous move by the repeat and
 * shuffle rules. PlaylistBuilder collects tracks from a screen's parallel string arrays. When
 * expanding, it downloads each .pls or .m3u entry and swaps in the stations parseStations reads
 * from it; build then copies the tracks and settings into a new Playlist. PlaylistFile saves a
 * playlist as JSON in the app's files folder and loads it back through a builder. Both helpers
 * hold a volatile state that another thread may set to CANCELLED, which stops work between entries
 * or before a parsed result is kept.
 */
package com.syratec;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A screen's list of tracks, its current track and its repeat and shuffle modes. */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: the playlist's .pls/.m3u entries are expanded into their stations by its manager. */
    public enum ExpandMode { NONE, AUTOMATIC }

    /** Why the playlist moves on: the listener asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** An address whose path ends in .pls or .m3u. */
    private static final Pattern PLAYLIST_ADDRESS = Pattern.compile("(?i)^[^?#]*\\.(pls|m3u)([?#].*)?$");
    /** A .pls line such as File1=..., Title1=...; other key=value lines are the file's header. */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)^([a-z]+?)(\\d*)=(.*)$");
    /**
     * One generator is shared by every playlist and is used only by shuffle moves.
     */
    private static final Random RANDOM = new Random();

    /**
     * Fixed at construction; build passes in a copy, so later additions to the builder never reach
     * a built playlist.
     */
    private final List<AudioItem> items;
    /**
     * This is -1 only when the list is empty; every write goes through a range check or move, so
     * otherwise it stays a valid index.
     */
    private int currentIndex;

    /** The screen's class name: the same playlist keeps it when it is reloaded or expanded. */
    public String id;
    public String name;
    public String description;
    public String artwork;
    public String category;
    public String source;
    public String version;
    public String urlFormat;
    public String urlPrefix;
    public String urlSuffix;
    public String options;
    /** Folder of the app's assets that holds the playlist's asset tracks. */
    public String folder;
    /**
     * toJson stores neither this nor shuffleMode, so a playlist read back by PlaylistFile starts
     * with OFF and SEQUENTIAL.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.NONE;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including the -1 of an empty list, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // With an empty list, -1 counts as the current index.
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs rather than equals and returns the first hit.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null url finds the first track that
            // has no address.
            if (TextUtils.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Moves to the next track; false when there is none (the end, without repeating all tracks). */
    public boolean next(AdvanceReason reason) {
        // On a natural end with ONE_TRACK, the index stays put and the same track plays again; a
        // MANUAL next still moves on. Only an empty list gives false here.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        return move(1);
    }

    /** Moves to the previous track; false when there is none. */
    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        int size = items.size();
        // Shuffle ignores the step, so previous() also jumps to a random track; with one track it
        // falls through to the ordered rules below. Example with 5 tracks at index 4: (4 + 1 + r)
        // % 5 for r in 0..3 gives 0 to 3, never 4. An index of -1 is treated as 0.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // Any track but the current one.
            currentIndex = (Math.max(currentIndex, 0) + 1 + RANDOM.nextInt(size - 1)) % size;
            return true;
        }
        // Example with 3 tracks: next at index 2 tries 3, and ALL_TRACKS wraps it to 0, while
        // other modes return false and leave the index at 2. previous at 0 wraps to 2 the same
        // way.
        int index = currentIndex + step;
        if (!isValidIndex(index)) {
            // An empty list can't wrap, even with ALL_TRACKS.
            if (repeatMode != RepeatMode.ALL_TRACKS || size == 0) {
                return false;
            }
            index = step > 0 ? 0 : size - 1;
        }
        currentIndex = index;
        return true;
    }

    /** The same playlist (the same id), maybe another copy of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Nothing to check: playlists keep no shared state. The screens call it before comparing playlists. */
    public static void validate() {
    }

    /** True when one of the screen's track files is a .pls or .m3u address, to be expanded into its stations. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the files array is read, and the first entry that matches PLAYLIST_ADDRESS decides.
        for (String file : context.getResources().getStringArray(filesResId)) {
            if (PLAYLIST_ADDRESS.matcher(file).matches()) {
                return true;
            }
        }
        return false;
    }

    /** The stations a .pls or .m3u text lists; one without an address with a scheme is skipped. */
    static List<AudioItem> parseStations(String text, String title, String description, AudioItem.TrackType type) {
        // Keyed by the .pls entry number, so File2 and Title2 fill the same station in whichever
        // order they appear; insertion order keeps the file's order.
        Map<String, AudioItem> stations = new LinkedHashMap<>();
        String extinfTitle = null;
        // Splits on LF or CRLF line ends, and each line is trimmed before matching.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            Matcher pls = PLS_LINE.matcher(line);
            if (line.startsWith("#EXTINF:")) {
                // Held for the next address line only: "#EXTINF:-1,Some Title" keeps the text
                // after the first comma, and with no comma the whole line becomes the title.
                extinfTitle = line.substring(line.indexOf(',') + 1).trim();
            } else if (pls.matches()) {
                // "File12=x" splits into key File, number 12 and value x; header lines such as
                // NumberOfEntries=2 also match but are ignored here.
                boolean isFile = pls.group(1).equalsIgnoreCase("File");
                if (isFile || pls.group(1).equalsIgnoreCase("Title")) {
                    AudioItem station = stations.get(pls.group(2));
                    if (station == null) {
                        // A new station starts with the caller's title and description and no
                        // address; a Title line replaces the title only when it is non-empty.
                        station = new AudioItem(null, title, description, type);
                        stations.put(pls.group(2), station);
                    }
                    if (isFile) {
                        station.url = pls.group(3).trim();
                    } else if (!pls.group(3).trim().isEmpty()) {
                        station.title = pls.group(3).trim();
                    }
                }
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")) {
                // Any other non-blank line that is not a comment or a section header such as
                // [playlist] is an .m3u address. It is stored under a fresh key, so repeated
                // addresses are kept.
                boolean titled = !TextUtils.isEmpty(extinfTitle);
                stations.put("m3u" + stations.size(), new AudioItem(line, titled ? extinfTitle : title, description, type));
                // Cleared so an #EXTINF title applies only to the one address that follows it.
                extinfTitle = null;
            }
        }
        List<AudioItem> result = new ArrayList<>();
        // Filtering waits until every line is read, because a station's File line may come after
        // its Title line.
        for (AudioItem station : stations.values()) {
            if (station.isRemote()) {
                result.add(station);
            }
        }
        return result;
    }

    private static String readAll(InputStream in) {
        // The start-of-input delimiter makes the whole stream one token, and an empty stream gives
        // "". Closing the scanner also closes the stream.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            scanner.close();
        }
    }

    /** Builds a playlist from a screen's four arrays (track files, titles, descriptions, types). */
    public static class PlaylistBuilder {
        /** Asset folder of the playlist (Playlist.folder). */
        public String path;
        /** The screen's class name (Playlist.id). */
        public String ownerClassName;
        public String name;
        public String description;
        public String artwork;
        public String category;
        public String source;
        public String version;
        public String urlFormat;
        public String urlPrefix;
        public String urlSuffix;
        public String options;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a cancel() from another thread is seen by the add loop between entries.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            ownerClassName = id;
            this.name = name;
        }

        /** Adds the screen's tracks as they are written, without fetching anything. */
        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources res = context.getResources();
            add(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId), false);
            return this;
        }

        /** Adds the tracks, each .pls or .m3u entry fetched and replaced by its stations; an entry that can't be read is skipped. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // PENDING becomes RUNNING here, and RUNNING becomes DONE afterwards. A cancel in
            // between leaves CANCELLED, and a later call after DONE leaves DONE unchanged.
            if (state == PlaylistFile.FileState.PENDING) {
                state = PlaylistFile.FileState.RUNNING;
            }
            add(files, titles, descriptions, types, true);
            if (state == PlaylistFile.FileState.RUNNING) {
                state = PlaylistFile.FileState.DONE;
            }
            return this;
        }

        private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
            // files drives the loop, so titles, descriptions and types must be at least as long.
            // Cancel is checked before each entry, and entries already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                // Without expansion, or for an ordinary address, the entry is added exactly as
                // written.
                if (!expand || !PLAYLIST_ADDRESS.matcher(files[i]).matches()) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    continue;
                }
                try {
                    String text = fetch(files[i]);
                    // A cancel that comes during the download discards that entry's stations.
                    if (!isCancelled()) {
                        items.addAll(parseStations(text, titles[i], descriptions[i], type));
                    }
                } catch (IOException e) {
                    // A failed entry is only skipped: later entries are still read, and the state
                    // still ends as DONE.
                    e.printStackTrace();
                }
            }
        }

        private static String fetch(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting and each read give up after 10 s with a SocketTimeoutException, which add
            // treats as a failed entry.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so an error
                // page is not parsed as stations; readAll closes the stream.
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        public Playlist build() {
            // The id comes from ownerClassName, and the item list is copied so the builder can
            // keep adding without changing this playlist.
            Playlist playlist = new Playlist(ownerClassName, new ArrayList<>(items));
            playlist.folder = path;
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.source = source;
            playlist.version = version;
            playlist.urlFormat = urlFormat;
            playlist.urlPrefix = urlPrefix;
            playlist.urlSuffix = urlSuffix;
            playlist.options = options;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /** Stops an expansion after the entry it is reading. */
        public void cancel() {
            // Called before addTracks, it stops everything: the state is then not PENDING, and the
            // loop condition fails at once.
            state = PlaylistFile.FileState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }
    }

    /** A playlist saved as JSON in the app's files folder. */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile FileState state = FileState.PENDING;
        /** When the file was last written (ms since 1970), set by load. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the named file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // Refuses only a cancelled file; otherwise RUNNING is set even after an earlier DONE
            // or FAILED, so one object can be reused.
            if (!start()) {
                return;
            }
            try {
                File file = new File(context.getFilesDir(), filename);
                // lastModified gives 0 when the file is missing; it is read before opening, and
                // the open then throws FileNotFoundException.
                timestamp = file.lastModified();
                String text = readAll(new FileInputStream(file));
                // A cancel during the read keeps the previous playlist and ends without an
                // exception, leaving the state CANCELLED.
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(text));
                }
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type, and the state is FAILED
                // before anything is thrown.
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // Reached only on success, and it only turns RUNNING into DONE, so a cancel during the
            // work is not overwritten.
            finish();
        }

        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                // Truncates any existing file and writes UTF-8, which matches readAll.
                Writer out = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try {
                    // Needs a playlist, either from the one-argument constructor or from an
                    // earlier load, because toJson reads playlist.items.
                    out.write(toJson(playlist).toString());
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            finish();
        }

        /** The playlist last loaded (or given to save). */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private boolean start() {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = FileState.RUNNING;
            return true;
        }

        private void finish() {
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == FileState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // JSONObject.put with a null value adds no key, so null fields are simply absent
                // from the file.
                tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("genre", item.genre).put("type", item.type.name()));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("artwork", playlist.artwork)
                    .put("category", playlist.category).put("source", playlist.source)
                    .put("version", playlist.version).put("urlFormat", playlist.urlFormat)
                    .put("urlPrefix", playlist.urlPrefix).put("urlSuffix", playlist.urlSuffix)
                    .put("options", playlist.options).put("folder", playlist.folder)
                    .put("expandMode", playlist.expandMode.name()).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // optString with a null fallback turns an absent id or name back into null, matching
            // what toJson left out.
            PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("name", null));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // The tracks array, each track's type and expandMode are required, and getString
                // and getJSONArray throw JSONException when they are absent. valueOf throws
                // IllegalArgumentException for an unknown name, which load does not wrap.
                AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                // Without a fallback, optString returns an empty string, so a null artist, album,
                // year or genre comes back as "".
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                item.genre = track.optString("genre");
                // Added straight to the builder's list, which skips expansion and the builder's
                // state.
                builder.items.add(item);
            }
            builder.description = json.optString("description", null);
            builder.artwork = json.optString("artwork", null);
            builder.category = json.optString("category", null);
            builder.source = json.optString("source", null);
            builder.version = json.optString("version", null);
            builder.urlFormat = json.optString("urlFormat", null);
            builder.urlPrefix = json.optString("urlPrefix", null);
            builder.urlSuffix = json.optString("urlSuffix", null);
            builder.options = json.optString("options", null);
            builder.path = json.optString("folder", null);
            builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            // The builder's default modes apply, and build copies the track list.
            return builder.build();
        }
    }
}
