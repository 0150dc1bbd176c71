/*
 * Describes one playable track with its address and tags, and sorts the address into kinds. An
 * address with a scheme is remote, a bare path is an asset, and only an http or https file track
 * can be downloaded. The item crosses components as a Parcelable that writes every field as one
 * string array, and the Creator must read that array in the same order.
 */
package com.syratec;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a station's stream, a file's address or an asset in the playlist's folder. */
public class AudioItem implements Parcelable {
    /** How a track is played, as named in a screen's track types array. */
    public enum TrackType {
        STREAM, FILE;

        public boolean isStream() {
            return this == STREAM;
        }

        /** "stream" (any case) is a stream; anything else a file. */
        public static TrackType parse(String name) {
            // A null name also gives FILE.
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    /**
     * This instance is shared and its fields are public, so it must be treated as read-only.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String url;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    public TrackType type;

    public AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True for an address with a scheme, such as http: or file:. */
    public boolean isRemote() {
        return url != null && url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*");
    }

    /** An asset is a bare path, looked up in the playlist's folder of the app's assets. */
    public boolean isAsset() {
        // A null or empty url is neither remote nor an asset.
        return !TextUtils.isEmpty(url) && !isRemote();
    }

    /** A file on the web can be saved to the cache; a stream never ends, so it can't. */
    public boolean isDownloadable() {
        return hasShareableUrl() && !type.isStream();
    }

    private boolean hasShareableUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // Only url and title are compared, and TextUtils.equals counts two nulls as equal.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same item; a null and a non-null item do not.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here fixes the indexes the Creator reads, and type is written by name, so type
        // must not be null.
        out.writeStringArray(new String[] { url, title, description, artist, album, year, genre, type.name() });
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // Indexes 0–2 and 7 go to the constructor and 3–6 are the tags; valueOf turns the type
            // name back into the enum.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[7]));
            item.artist = fields[3];
            item.album = fields[4];
            item.year = fields[5];
            item.genre = fields[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
