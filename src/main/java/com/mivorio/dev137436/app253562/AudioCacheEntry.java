package com.mivorio.dev137436.app253562;

/**
 * What a bound client can ask of the audio cache (AudioCacheService implements it). Keys are the
 * tracks' URIs.
 */
public interface AudioCacheEntry {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    boolean downloadFile(String url);

    void setDownloadProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.CacheState status);

    CacheItem getItem(String fromUri);

    boolean isPresent(String key);

    boolean isInCache(String key);

    String getFilePath(String key);

    void setDownloaded(String fromUri, boolean downloaded);

    void cancelDownload(String url);

    boolean deleteCachedFile(String key);
}
