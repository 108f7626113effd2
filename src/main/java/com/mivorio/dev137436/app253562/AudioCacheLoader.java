/*
 * Loads a saved audio cache on a worker thread for each request. It reads the file named by the
 * FILENAME extra, registers the resulting map with AudioCacheService under that same name, and
 * reports the outcome as a local broadcast. IntentService queues the requests and handles them one
 * at a time, so two loads in this service never overlap.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into an AudioCacheMap, registers it with
 * AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back to the receiver, false when absent. This service
        // does not act on it.
        result.putExtra("com.mivorio.dev137436.app253562.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.MERGE_AND_DELETE", false));
        try {
            // The map is registered only after the whole file has been read and parsed, so a
            // missing or broken file leaves any earlier registration in place.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            result.setAction("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first. That is
            // what lets a missing file be reported apart from other read or parse failures.
            result.setAction("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            e.printStackTrace();
            result.setAction("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
