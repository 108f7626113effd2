/*
 * Deletes the file at the first path given to execute() on a background thread. File.delete's
 * result is then handed to the callback on the main thread.
 */
package com.mivorio.dev137436.app253562;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result there.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is read. A missing file or one that cannot be removed yields false rather
        // than an exception.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
