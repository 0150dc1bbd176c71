package com.syratec;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of one of the app's assets: execute(assetFileDescriptor). */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callbacks callbacks) {
        super(callbacks);
    }

    AssetInfoTask(TrackInfoCallback detailsCallback, Runnable noDetails, Runnable failed) {
        super(detailsCallback, noDetails, failed);
    }

    @Override
    protected TrackResult doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. Its offset and length place the asset inside the
            // packaged file. A RuntimeException from an unreadable source yields null, and finally
            // releases the retriever in every case.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
