/*
 * Saves a registered audio cache to its app-private file on a worker thread. It looks up the map
 * that AudioCacheService holds for the FILENAME extra, writes it, and broadcasts the result
 * locally. onCreate puts the service in the foreground with a notification on the audio_cache
 * channel. Requests are handled one at a time, so two writes from this service never run at once.
 */
package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that app-private file and
 * answers SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground needs a non-zero id; a resource id serves as one.
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
        // The result starts as ERROR and becomes SAVED only after the write succeeds, so a map
        // that is not registered and a failed write both report ERROR.
        Intent result = new Intent("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map != null) {
            try {
                map.write(this, filename);
                result.setAction("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
