package com.mivorio.dev137436.app253562;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY downloaded to PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has in use, and answers SAVED with
 * the request's extras, or ERROR with KEY. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.KEY");
        Intent result = new Intent("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent.getExtras());
        try {
            // A map still registered for the file is the newest state of it.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev137436.app253562.extra.PATH"));
            map.setDownloaded(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.ERROR");
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.mivorio.dev137436.app253562.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
