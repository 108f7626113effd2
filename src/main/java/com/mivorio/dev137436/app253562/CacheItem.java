package com.mivorio.dev137436.app253562;

/**
 * One entry of an AudioCacheMap: the state of a track's URI in the cache and its downloaded file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** True while the file at fileName holds the whole download. */
    public boolean downloaded;
    /** Path of the file the URI is downloaded to, under the map's directory; "" if none. */
    public String fileName = "";
    /** Last progress reported for a running download. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
