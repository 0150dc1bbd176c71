/*
 * Base of the background track lookups. Subclasses implement doInBackground and return a
 * TrackResult, the empty marker, or null for a failure. Tags a file lookup finds are stored in a
 * field on the background thread and read in onPostExecute, which AsyncTask runs on the UI thread
 * afterwards. Given Callbacks, the task passes every result to them; otherwise the result selects
 * one of three handlers.
 */
package com.syratec;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup, kept by a screen in a field so it can be cancelled. Its result comes on the
 * UI thread, to the Callbacks it was built with or, for a file lookup built with a screen's helper
 * classes, to those: the file's tags, no tags, or a file that can't be read.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Integer, TrackResult> {

    /** What a screen is told of the lookup. No lookup reports progress. */
    interface Callbacks {
        void onProgressUpdate(int percent);

        void onCancelled();

        void onPostExecute(TrackResult result);
    }

    private final Callbacks callbacks;
    private TrackInfoCallback detailsCallback;
    private Runnable noDetails;
    private Runnable failed;
    /**
     * Set only by readTags, and stays null when all three tags are empty.
     */
    private TrackDetails details;

    TrackInfoTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * All three handlers must be given, since onPostExecute may call any one of them.
     */
    TrackInfoTask(TrackInfoCallback detailsCallback, Runnable noDetails, Runnable failed) {
        this(null);
        this.detailsCallback = detailsCallback;
        this.noDetails = noDetails;
        this.failed = failed;
    }

    /** Reads the tags of the file the retriever is set to. A file has no stream figures: TrackResult.empty(). */
    TrackResult readTags(MediaMetadataRetriever retriever) {
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // For example, artist "", album "" and year "1999" sum to 4, so the details are kept.
        if (artist.length() + album.length() + year.length() > 0) {
            details = new TrackDetails(artist, album, year);
        }
        // Returning the marker rather than null tells onPostExecute that the file was read.
        return TrackResult.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        // The IOException is swallowed, so a release in a finally block cannot replace the
        // lookup's own result.
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onCancelled() {
        if (callbacks != null) callbacks.onCancelled();
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (callbacks != null) {
            callbacks.onPostExecute(result);
        } else if (result == null) {
            failed.run();
        } else if (details == null) {
            noDetails.run();
        } else {
            detailsCallback.onTrackInfo(details);
        }
    }
}
