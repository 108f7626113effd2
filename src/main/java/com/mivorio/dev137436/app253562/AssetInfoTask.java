/*
 * Reads the tags of an asset file off the main thread. doInBackground points a
 * MediaMetadataRetriever at the asset's slice of its file and builds a TrackInfo from it, and
 * onPostExecute passes that TrackInfo, or null on failure, to the callback.
 */
package com.mivorio.dev137436.app253562;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    private final DialogCallback callback;

    public AssetInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit the read to this asset, which can lie inside a
            // larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreadable source gives null, so the callback receives a null TrackInfo.
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfoLoaded((TrackInfo) result);
    }
}
