/*
 * Keeps an in-memory map of audio items keyed by source URI and drives separate downloader,
 * loader, saver and updater services through intents. Their results come back as local broadcasts,
 * which the inner receivers use to update item state and re-announce as this service's own
 * broadcasts. The field cache holds the map for currentFile, and a static registry lets maps be
 * found by cache file name. The saverFileName and loaderFileName fields keep at most one save and
 * one load per file in flight, and dirty tracking decides whether to save. The pendingDownloads
 * set and activeCount keep the service in the foreground until every started download has ended.
 */
package com.mivorio.dev137436.app253562;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheEntry {
    /**
     * Created and registered with the local broadcast manager in onCreate, then unregistered and
     * set to null in onDestroy; the null checks there keep each receiver registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static, so registered maps outlive this service instance. It is created lazily by
     * registerCache, and a null value means nothing has been registered yet.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose map is currently in cache; it is empty until the first
     * selectFile. Download intents are tagged with it so the receivers can tell whether a result
     * belongs to the map in use.
     */
    private String currentFile = "";
    /**
     * When non-empty, the saver receiver starts a load of this file once the current save ends,
     * and startLoader clears it when that file starts loading.
     */
    private String pendingFile = "";
    /**
     * File the saver is currently writing; an empty value means no save is in flight. It blocks a
     * second save of the same file and filters saver broadcasts, and it is reset to empty on
     * SAVED, CANCELLED or ERROR.
     */
    private String saverFileName;
    /**
     * File the loader is currently reading for a normal load, with the same guard and filter role
     * as saverFileName. Merge loads started by requestLoad never set it.
     */
    private String loaderFileName;
    /**
     * Stamped on every status change and after each merge. hasChanged compares it with
     * lastSavedTime: a change at 1500 after a save at 1200 means the map is dirty.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    private AudioCacheEntry.CacheStatusListener listener;
    /**
     * URIs handed to the downloader whose outcome has not been seen yet. It is created lazily and
     * set back to null whenever it empties, so a null value means none are pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of started downloads still counted toward the foreground notification. Each
     * DOWNLOADED, CANCELLED or ERROR outcome that decrements it clamps it at zero, and reaching
     * zero saves a dirty map and leaves the foreground.
     */
    private int activeCount;
    /**
     * Built once and reused, so the start notification and the later progress updates all change
     * the same notification under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Null-safe membership test. It returns false when either the set or the URI is null.
     */
    final boolean isPending(String fromUri)
    {
        if ((pendingDownloads != null) && (fromUri != null))
        {
            return pendingDownloads.contains(fromUri);
        }
        return false;
    }

    /**
     * Handed to every map this service creates or adopts. It turns the map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast carrying the formatted failure text.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String path, String error, boolean deleted) {
            if (deleted)
                broadcastDeleted(path, error);
            else
                broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, error));
        }
    };
    /**
     * The field initializer gives the service a map before onCreate runs. onCreate replaces it
     * only when it is null or the EMPTY sentinel, and switchCache replaces it when the selected
     * file changes.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    LocalBroadcastManager localBroadcastManager;

    /**
     * Attached to each map the service adopts. Every status change stamps lastChangedTime, so the
     * next save sees the map as dirty, then sends STATUS_CHANGE with the state's enum name and the
     * key, and finally forwards the change to listener if one is set.
     */
    private AudioCacheEntry.CacheStatusListener statusListener = new AudioCacheEntry.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app253562.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app253562.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Entry point of the AudioCacheEntry interface. It downloads without overwrite or autoplay and
     * returns download's result.
     */
    @Override
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    /**
     * Keys that are null or empty are ignored. A null map removes the entry for that key, and any
     * other map replaces the one already stored.
     */
    public static void registerCache(String key, AudioCacheMap map)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(key, map);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty or null key, before anything has been registered, or when no map
     * is stored under the key.
     */
    public static AudioCacheMap getCache(String key)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * Saves only when a change is newer than the last confirmed save, and always under
     * currentFile.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            saveFile(currentFile);
        }
    }

    /**
     * Records in the private preferences file that this cache file should not be loaded again;
     * requestLoad reads the same flag. apply writes it to disk in the background.
     */
    private static void markNotFound(Context context, String key)
    {
        if ((key != null) && (key.length() > 0))
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor spEditor = sp.edit();
                if (spEditor != null)
                {
                    spEditor.putBoolean("notfound_"+key, true);
                    spEditor.apply();
                }
            }
        }
    }

    /**
     * Null or empty names and a null map do nothing, and so does a save of the same file while
     * that file is already being saved. The map is registered under the file name, and
     * saverFileName is set before the saver starts, so the SAVED broadcast matches it.
     */
    private void startSaver(String file, AudioCacheMap cache)
    {
        if ((file != null) && (file.length() > 0) && (cache != null))
        {
            if (!file.equals(saverFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(file, cache);
                intent.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", file);
                saverFileName = file;
                // On newer platform versions ContextCompat starts it as a foreground service, and
                // on older ones as a plain started service.
                ContextCompat.startForegroundService(AudioCacheService.this, intent);
            }
        }
    }

    /**
     * If no cache is registered for the file, a fresh map replaces the current one and is filled
     * by the loader. The old map is merged into it only when asked.
     */
    private void switchCache(String file, boolean delete)
    {
        // Returns the map registered under this file name, if any. Example: the first
        // selectFile("a") finds nothing, so it registers a new map and starts the loader. The
        // later LOADED broadcast for "a" comes back here, finds that same map and adopts it
        // without merging, because it is already cache.
        AudioCacheMap c = getCache(file);
        if (c == null)
        {
            // No cache registered for this file yet: create one and load it.
            AudioCacheMap old = cache;
            // The new map receives deleteListener through its constructor, and the status listener
            // is set on the next line.
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            if ((delete) && (old != null))
                cache.mergeFrom(old);
            // The map is registered before the loader starts, so the LOADED handler can find it
            // again through getCache.
            registerCache(file, cache);
            startLoader(file);
        }
        else
        {
            // A cache is already registered for this file: merge the old one into it if asked,
            // then use it.
            c.deleteListener = deleteListener;
            c.statusListener = statusListener;
            if ((delete) && (cache != null) && (c != cache))
                c.mergeFrom(cache);
            // An adopted map keeps its registry entry, and the map it replaces is not removed from
            // the registry.
            cache = c;
        }
        // Updated last, so download tags and later LOADED checks use the new name.
        currentFile = file;
    }

    /**
     * Strictly newer; a change stamped in the same millisecond as a save counts as saved.
     */
    private boolean hasChanged()
    {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on newer platform versions. Each call
     * site sets its own content text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the map currently in cache, under whatever name is passed.
     */
    private void saveFile(String cacheFile)
    {
        startSaver(cacheFile, cache);
    }

    /**
     * ArraySet ignores duplicates, so a URI added again when DOWNLOADING arrives is still held
     * only once.
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Generic error with an empty FILE extra and no message text.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null or empty names do nothing, and so does a load of the same file while that file is
     * already loading. The loader is started as a plain service, and a matching pendingFile is
     * cleared because its load is now under way.
     */
    final void startLoader(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (!filename.equals(loaderFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", filename);
                loaderFileName = filename;
                startService(intent);
                if (filename.equals(pendingFile))
                    pendingFile = "";
            }
        }
    }

    /**
     * The delegates below forward to the current map. When cache is null, which happens after
     * onDestroy, they return a neutral value: nothing, false, an empty item or an empty path.
     */
    @Override
    public final void setDownloadProgress(String fromUri, int progress) {
        if (cache != null)
            cache.setDownloadProgress(fromUri, progress);
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setItemStatus(fromUri, status);
    }

    @Override
    public final CacheItem getItem(String fromUri)
    {
        if (cache != null)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final boolean isPresent(String key)
    {
        if (cache != null)
            return cache.isPresent(key);
        return false;
    }

    @Override
    public final boolean isInCache(String key) {
        if (cache != null)
            return cache.isInCache(key);
        return false;
    }

    @Override
    public final String getFilePath(String key)
    {
        if (cache != null)
            return cache.getFilePath(key);
        return "";
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, downloaded);
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false for a null or empty URI, a missing map, or no
     * network. The pending check comes first so a repeated request does not count twice in
     * activeCount.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cache != null)
        {
            if ((fromUri != null) && (fromUri.length() > 0))
            {
                // Skipped when overwrite is requested. A cached entry whose file has gone missing
                // also falls through and is downloaded again.
                if (!overwrite && cache.isInCache(fromUri))
                {
                    String filepath = cache.getFilePath(fromUri);
                    File f = new File(filepath);
                    if (f.exists()) {
                        // Resets the item to NONE and reports the existing path instead of
                        // downloading.
                        cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
                        intent.putExtra("com.mivorio.dev137436.app253562.extra.TO_PATH", filepath);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }
                if (NetworkUtils.isAvailable())
                {
                    // The count goes up before the service enters the foreground. Each started
                    // download must later produce one decrement from a DOWNLOADED, CANCELLED or
                    // ERROR outcome for the service to leave the foreground.
                    activeCount++;
                    startForeground(R.id.audio_download_notification, notification);
                    cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
                    File f = new File(cache.getDirectory());
                    f.mkdirs();
                    // The target path is generated and stored in the map first, so the TO_PATH
                    // read back on the next lines is the stored one.
                    String saveFile = cache.generateFilePath(fromUri);
                    cache.setFilePath(fromUri, saveFile);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.TO_PATH", cache.getFilePath(fromUri));
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", autoplay);
                    // Tags the job with the current cache file. If the user switches files before
                    // it finishes, the receivers treat the result as belonging to another cache.
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                    {
                        intent.putExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite; the overwrite parameter only
                    // bypasses the in-cache shortcut above.
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.OVERWRITE", false);
                    ArrayList<String> invalidTypes = new ArrayList<>();
                    invalidTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev137436.app253562.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
                    startService(intent);
                    // Marked pending after the start intent is sent. A later call for the same URI
                    // then returns early through isPending.
                    addPendingDownload(fromUri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Announces a finished download with its source URI and stored file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same payload as the downloaded broadcast, under the DELETED action.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING produce a cancel request to the downloader. Their
     * status changes when the downloader's CANCELLED broadcast comes back, not here.
     */
    @Override
    public final void cancelDownload(String url)
    {
        if (cache != null)
        {
            if ((url != null) && (url.length() > 0))
            {
                CacheItem.CacheState s = cache.getStatus(url);
                if ((s == CacheItem.CacheState.QUEUED) || (s == CacheItem.CacheState.DOWNLOADING))
                {
                    Intent intent = new Intent("com.mivorio.dev137436.app253562.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", url);
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Works only with network available and an entry in the map. It returns true once such an
     * entry exists, even when the path is empty or deletion is still under way. Success or failure
     * of a real deletion is reported later through the callback as DELETED or ERROR.
     */
    @Override
    public final boolean deleteCachedFile(final String key) {
        if (cache != null)
        {
            if ((key != null) && (key.length() > 0))
            {
                if (NetworkUtils.isAvailable())
                {
                    if (cache.isInCache(key))
                    {
                        String filepath = cache.getFilePath(key);
                        if ((filepath != null) && (filepath.length() > 0))
                        {
                            File f = new File(filepath);
                            if (f.exists())
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        if (success)
                                        {
                                            cache.setDownloaded(key, false);
                                            cache.setItemStatus(key, CacheItem.CacheState.NONE);
                                            broadcastDeleted(key, filepath);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                                        }
                                    }
                                }).execute(filepath);
                            else
                            {
                                // The file is already gone, so the entry is reset directly and no
                                // broadcast is sent.
                                cache.setDownloaded(key, false);
                                cache.setItemStatus(key, CacheItem.CacheState.NONE);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Error broadcast that carries both the affected key and a readable message.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file's contents are now in the map in use.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the cancelled key under the FILENAME extra, both for saves and for loads.
     */
    final void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the loader's results. MERGE_AND_DELETE separates merge requests from requestLoad,
     * which fold another cache file into the current one, from normal loads of currentFile started
     * by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    // Merge request. Example: currentFile is "main" and requestLoad("old") was
                    // called. The map loaded for "old" absorbs the map in use, becomes cache, and
                    // is registered under "main". The file "old" is then deleted, flagged as not
                    // found, and removed from the registry. lastChangedTime is stamped so the next
                    // save writes the combined map to "main".
                    boolean delete = intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.MERGE_AND_DELETE", false);
                    if (delete)
                    {
                        // We need to merge this one with the existing cache.
                        if ((filename != null) && (filename.length() > 0))
                        {
                            // A merge for the file already in use would merge a map with itself,
                            // so it is skipped.
                            if (!filename.equals(currentFile))
                            {
                                AudioCacheMap c = getCache(filename);
                                // Nothing happens unless the loader has registered a map under
                                // that file name.
                                if (c != null)
                                {
                                    c.deleteListener = deleteListener;
                                    c.statusListener = statusListener;
                                    if ((c != cache) && (cache != null))
                                        c.mergeFrom(cache);
                                    cache = c;
                                    registerCache(currentFile, cache);
                                    // Resolves the name inside the app's private files directory.
                                    File fileToDelete = getFileStreamPath(filename);
                                    String path = fileToDelete.getAbsolutePath();
                                    if (fileToDelete.exists()) {
                                        // The outcome of this deletion is not reported anywhere.
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // Flagged so that requestLoad never asks for this file again,
                                    // even if the deletion failed.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null)
                                        cacheMaps.remove(filename);
                                    lastChangedTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    }
                    else
                    {
                        // The cache has been loaded. This cache is now our main cache.
                        if ((filename != null) && (filename.equals(currentFile)))
                        {
                            // Adopts the map registered under this name, merging the previously
                            // used map into it if it is a different object.
                            switchCache(filename, true);
                            if (filename.equals(pendingFile))
                                pendingFile = "";
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after switchCache. While switchCache runs the guard
                            // still equals this name, so any startLoader call it makes for the
                            // same file is skipped.
                            loaderFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
                if ((filename != null) && (filename.equals(loaderFileName)))
                {
                    broadcastCancelled(filename);
                    loaderFileName = "";
                }
            } else if ("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // File not found.
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
                // For merge requests, a missing file is flagged so that requestLoad stops asking
                // for it. For normal loads, an error is reported only when the tracked load
                // failed.
                boolean doNotSave = intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.MERGE_AND_DELETE", false);
                if (doNotSave)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if ((filename != null) && (filename.equals(loaderFileName))) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
                // Failures of merge requests are dropped without any broadcast.
                boolean doNotSave = intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.MERGE_AND_DELETE", false);
                if (!doNotSave) {
                    if ((filename != null) && (filename.equals(loaderFileName))) {
                        broadcastError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string. START and SET_ITEM do nothing beyond keeping the service
     * started. For SAVE_CACHE and LOAD_CACHE a missing file name falls back to currentFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app253562.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.mivorio.dev137436.app253562.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a map with no change since the last confirmed save is not
            // written.
            if ((!onlyIfChanged) || (hasChanged()))
                saveFile(filename);
        }
        else if (action.equals("com.mivorio.dev137436.app253562.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
                if ((currentFile != null) && (currentFile.length() > 0))
                    filename = currentFile;
            startLoader(filename);
        }
        else if (action.equals("com.mivorio.dev137436.app253562.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.mivorio.dev137436.app253562.AudioCache.action.DOWNLOAD"))
        {
            // Forwards the intent extras to download; its return value is not reported back.
            download(intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.mivorio.dev137436.app253562.AudioCache.action.DELETE"))
        {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI"));
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it unless start
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Handles the saver's results. It acts only on the save recorded in saverFileName, clears that
     * name on every outcome, and then starts any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFileName))) {
                    // Confirms the save, so hasChanged is false until the next status change.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadIntent = new Intent();
                    broadIntent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.SAVED");
                    broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadIntent.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadIntent);
                    saverFileName = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0))
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFileName))) {
                    broadcastCancelled(filename);
                    saverFileName = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0))
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFileName))) {
                    broadcastError();
                    saverFileName = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0))
                    {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles the downloader's results. currentFileDownload is true when the job was tagged with
     * the file currently in use. Results for other files still update the current map when their
     * key is present in it. The receivers are unregistered in onDestroy before cache is set to
     * null.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFile = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.AUDIO_CACHE_FILENAME");
            boolean currentFileDownload = false;
            if ((cacheFile != null) && (cacheFile.equals(currentFile)))
                currentFileDownload = true;
            // Only one action can match, so this separate if and the else-if chain below it never
            // both run.
            if ("com.mivorio.dev137436.app253562.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (currentFileDownload || cache.isPresent(fromUri))
                    {
                        String path = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.TO_PATH");
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding again is harmless: the set ignores duplicates, and this restores
                        // the entry if it was lost.
                        addPendingDownload(fromUri);
                        Intent broadIntent = new Intent();
                        broadIntent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.DOWNLOADING");
                        broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadIntent.putExtra("com.mivorio.dev137436.app253562.extra.FROM_URI", fromUri);
                        broadIntent.putExtra("com.mivorio.dev137436.app253562.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadIntent);
                    }
                }
            }

            if ("com.mivorio.dev137436.app253562.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Example: a download started while file "a" was current finishes after the
                    // user switched to "b", and the key is also in b's map. currentFileDownload is
                    // false, but isPending is still true, so the count is decremented. Without a
                    // pending entry, nothing is decremented.
                    boolean decrement = false;
                    if (currentFileDownload || cache.isPresent(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        decrement = true;
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Must be checked before the URI is removed from the pending set below, or
                        // isPending would always be false here.
                        if ((!currentFileDownload) && (!isPending(fromUri)))
                            decrement = false;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        // The last active download to end saves a dirty map and removes the
                        // foreground notification.
                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file. All of its extras, plus the
                    // cache name, key and path, go to the updater so that file's map can record
                    // it. The updater's SAVED broadcast then completes the bookkeeping.
                    if (!currentFileDownload) {
                        String path = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.TO_PATH");
                        if ((cacheFile != null) && (!cacheFile.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (path != null) && (!path.isEmpty())) {
                            // The download belongs to another cache; let the updater service record it.
                            Intent updateIntent = new Intent("com.mivorio.dev137436.app253562.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.dev137436.app253562.extra.AUDIO_CACHE_FILENAME", cacheFile);
                            updateIntent.putExtra("com.mivorio.dev137436.app253562.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev137436.app253562.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (currentFileDownload || cache.isPresent(fromUri)) {
                        long progress = intent.getLongExtra("com.mivorio.dev137436.app253562.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev137436.app253562.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.TO_PATH");
                        // Keeps the text after the last '/' or, failing that, the last '\\'. For
                        // example "/x/y/song.mp3" gives "song.mp3" and "a\\b.mp3" gives "b.mp3". A
                        // path with neither separator is shown whole.
                        String shortFile = "";
                        if (filePath != null) {
                            shortFile = filePath;
                            int pos = shortFile.lastIndexOf('/');
                            if (pos < 0)
                                pos = shortFile.lastIndexOf('\\');
                            if (pos >= 0) {
                                pos++;
                                shortFile = shortFile.substring(pos);
                            }
                        }

                        // Reuses the same builder and notification id as startForeground, so the
                        // foreground notification itself is updated.
                        Notification n = getNotificationBuilder()
                                .setContentText(shortFile)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (currentFileDownload || cache.isPresent(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean decrement = false;
                        if ((currentFileDownload) || (isPending(fromUri)))
                            decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (currentFileDownload || cache.isPresent(fromUri)) {
                        cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
                        String restricted = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE");
                        if ((restricted != null) && (restricted.length() > 0)) {
                            Intent broadIntent = new Intent();
                            broadIntent.setAction("com.mivorio.dev137436.app253562.AudioCache.broadcast.ERROR");
                            broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadIntent.putExtra("com.mivorio.dev137436.app253562.extra.ERROR_MESSAGE", restricted);
                            broadIntent.putExtra("com.mivorio.dev137436.app253562.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadIntent);
                        } else {
                            broadcastError();
                        }
                        boolean decrement = false;
                        if ((currentFileDownload) || (isPending(fromUri)))
                            decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads forwarded to other cache files. Only URIs still
     * pending here are removed and decremented. SAVED always re-announces the download and honours
     * autoplay.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app253562.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The pending intent was cancelled; nothing to do.
                            }
                        }
                    }

                    boolean decrement = false;
                    if (isPending(fromUri)) {
                        decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    if (decrement) {
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        boolean decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app253562.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPending(fromUri)) {
                        boolean decrement = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (decrement) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Bound clients get this service through its AudioCacheEntry interface and call its methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheEntry>(this);
    }

    /**
     * Sets up the notification channel, prepares the map and registers all four receivers with the
     * local broadcast manager. It must run before any method that broadcasts, because
     * localBroadcastManager is assigned here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Register a notification channel for Android O.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; before that, builders ignore the
        // channel id. This channel is low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map only if it is missing or the shared EMPTY sentinel, then attaches the
        // status listener in both cases.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253562.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, so the first startSaver call is not blocked.
                saverFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, so the first startLoader call is not blocked.
                loaderFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app253562.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast can reach cache after it is set to null. A
     * dirty map is handed to the saver before that happens. The listeners are detached because the
     * map may remain in the static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * sub must not be null. Selecting the current file does nothing. On the first selection the
     * existing map is merged into the new file's map, so nothing is lost. Otherwise the current
     * map is registered and saved under its old name, and the new file's map is adopted or loaded
     * without a merge.
     */
    public final void selectFile(String sub)
    {
        if (sub.length() > 0)
        {
            if (cache != null)
            {
                if (sub.equals(currentFile))
                    return;
                if ((currentFile == null) || (currentFile.length() <= 0))
                {
                    switchCache(sub, true);
                    return;
                }
                registerCache(currentFile, cache);
                // Saves even if nothing changed, unlike saveIfChanged.
                saveFile(currentFile);
            }
            // Reached when switching from a named file, or when cache is null, in which case
            // nothing is saved first.
            switchCache(sub, false);
        }
    }

    /**
     * filename must not be null. Files flagged by markNotFound and the current file are skipped.
     * The loader starts with MERGE_AND_DELETE and without touching loaderFileName, so merge loads
     * are not limited to one at a time.
     */
    public final void requestLoad(String filename)
    {
        if (filename.length() > 0)
        {
            boolean ignore = false;
            if (filename.length() > 0)
            {
                SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sp != null)
                {
                    ignore = sp.getBoolean("notfound_"+filename, false);
                }
            }
            if (!ignore)
            {
                if (!filename.equals(currentFile))
                {
                    // Load this cache and merge it into the one in memory; the file is deleted afterwards.
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev137436.app253562.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
}
