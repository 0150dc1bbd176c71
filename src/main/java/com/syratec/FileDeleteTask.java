/*
 * Runs File.delete on the first path passed to execute on a background thread and hands the result
 * to the callback on the main thread; any further paths are ignored, and false covers both a
 * missing file and a failed delete.
 */
package com.syratec;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells its callback on the main thread whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
