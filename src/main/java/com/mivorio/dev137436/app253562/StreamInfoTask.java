/*
 * doInBackground looks up the tags of the first URL passed to the task, and onPostExecute hands
 * the result to the callback. A RuntimeException from the retriever becomes a null result, which
 * is passed on unchanged.
 */
package com.mivorio.dev137436.app253562;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) audio file by its URL.
 */
public class StreamInfoTask extends MetadataTask<String> {

    private final DialogCallback callback;

    public StreamInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path; an IOException from release is ignored so the result above
                // still returns.
                retriever.release();
            } catch (IOException e) {
                // released already
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfoLoaded((TrackInfo) result);
    }
}
