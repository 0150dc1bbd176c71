/*
 * Points a MediaMetadataRetriever at the address with no extra request headers and reads its tags
 * through readTags. Any RuntimeException from the retriever becomes a null result, which the
 * parent reports as a failure.
 */
package com.syratec;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a file at an address: execute(url). */
class UrlInfoTask extends TrackInfoTask<String> {

    UrlInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    UrlInfoTask(TrackInfoCallback detailsCallback, Runnable noDetails, Runnable failed) {
        super(detailsCallback, noDetails, failed);
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path, including the null return.
            release(retriever);
        }
    }
}
