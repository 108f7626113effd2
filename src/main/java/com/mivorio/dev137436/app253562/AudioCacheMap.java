package com.mivorio.dev137436.app253562;

import android.app.ActivityThread;
import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: track URI to CacheItem, with the downloaded files under getDirectory(). Saved
 * to and read from an app-private file as a JSON array. Its methods may be called from the cache
 * services' worker threads.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheEntry.CacheStatusListener statusListener;
    DeleteCallback deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes over the other map's entries. Where both hold a key, the other's entry wins unless only
     * this one is downloaded; a downloaded file that the winner does not use is deleted.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        List<String[]> orphans = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem item = e.getValue();
                CacheItem old = items.get(e.getKey());
                if ((old != null) && old.downloaded && !item.downloaded)
                    continue;
                items.put(e.getKey(), item);
                if ((old != null) && old.downloaded && !old.fileName.equals(item.fileName))
                    orphans.add(new String[] {e.getKey(), old.fileName});
            }
        }
        for (String[] orphan : orphans) {
            File f = new File(orphan[1]);
            if (f.exists() && (deleteListener != null))
                deleteListener.onDelete(orphan[0], orphan[1], f.delete());
        }
    }

    synchronized void setDownloadProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null)
            item.progress = progress;
    }

    void setItemStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.state == status)
                return;
            item.state = status;
        }
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean isPresent(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isInCache(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.downloaded;
    }

    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    synchronized void setFilePath(String key, String path) {
        obtain(key).fileName = path;
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** The audio folder in the application's cache directory. */
    String getDirectory() {
        return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getPath();
    }

    /** A file under getDirectory() named after the URI's file name, made unique by the URI's hash. */
    String generateFilePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** Reads the map saved in the app-private file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = map.obtain(o.getString("key"));
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                item.fileName = o.getString("fileName");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Saves the map to the app-private file. Holding the lock until the file is written keeps a
     * concurrent writer of the same map from putting an older state over a newer one.
     */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject()
                        .put("key", e.getKey())
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.fileName));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
