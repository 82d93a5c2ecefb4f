/*
 * Keeps per-uri cache records (path, cached flag, state, progress) in an access-ordered map, so
 * the least recently used record is evicted first once maxEntries is passed. Setters create a
 * record on demand, which can evict another record, and eviction deletes a file only for records
 * flagged as cached. Map access happens under the instance lock, while file deletion and listener
 * calls happen outside it. readFrom and writeTo persist the records as JSON, least recent first,
 * so a round trip keeps the eviction order.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries, keyed by uri, least recently used first. When there are more than
 * maxEntries, the oldest entry is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface OnDeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheInfo.OnStatusChangedListener statusListener;
    /**
     * Told after eviction deletes, or fails to delete, a cached record's file.
     */
    OnDeleteListener deleteListener;
    private final int maxEntries;
    /**
     * The third argument, true, makes iteration follow access order: get and put move a key to the
     * newest end, and containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> entries = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxEntries, OnDeleteListener deleteListener) {
        this.maxEntries = maxEntries;
        this.deleteListener = deleteListener;
    }

    /** The folder of the cached files: audio_cache in the app's external files, else its files. */
    public String getCacheDir() {
        Context context = NetworkState.getContext();
        if (context == null) {
            return "";
        }
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        // This get counts as use and moves the key to the newest end. A missing key yields
        // CacheItem.empty() rather than null.
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey leaves recency unchanged, so checking for a key never protects it from
        // eviction.
        return key != null && entries.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null && item.flagged;
    }

    /** The path of a key's file; an absolute path is given back as it is; "" otherwise. */
    public synchronized String getFilePath(String keyOrPath) {
        // A stored path wins. Otherwise a key that already is an absolute path, such as
        // "/sdcard/a.mp3", comes back as it is, and a remote uri gives "".
        CacheItem item = keyOrPath != null ? entries.get(keyOrPath) : null;
        if (item != null && item.fileName != null) {
            return item.fileName;
        }
        return keyOrPath != null && keyOrPath.startsWith("/") ? keyOrPath : "";
    }

    public String getPartialPath(String key) {
        // The partial download sits beside the final file with ".part" appended, for example
        // song.mp3.part.
        return getFilePath(key) + ".part";
    }

    public synchronized int getProgress(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        // Each call takes the lock separately, and only the status change reaches the listener.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Sets the state, making the entry if there is none, and tells the status listener. */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        // The listener is read once into a local and called after the lock is released, so it
        // never runs while holding the map's lock.
        CacheInfo.OnStatusChangedListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).flagged = cached;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    /** A new file in the cache folder, named after the last segment of the uri. */
    public String generatePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "audio";
        }
        File dir = new File(getCacheDir());
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // A number goes before the extension until the name is free both on disk and among the
        // recorded paths: Song_1-1.mp3, then Song_1-2.mp3, and so on.
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++) {
            file = new File(dir, stem + "-" + i + ext);
        }
        return file.getAbsolutePath();
    }

    private synchronized boolean isPathUsed(String path) {
        for (CacheItem item : entries.values()) {
            if (path.equals(item.fileName)) {
                return true;
            }
        }
        return false;
    }

    /** Adds the entries of the other map whose keys this one lacks. */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its lock and added under this one, so the two
        // locks are never held together.
        List<Map.Entry<String, CacheItem>> copy;
        synchronized (other) {
            copy = new ArrayList<>(other.entries.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy) {
                if (!entries.containsKey(e.getKey())) {
                    // The same CacheItem objects are put, not copies, so a later change through
                    // either map shows in both. Keys already present keep their own record.
                    entries.put(e.getKey(), e.getValue());
                }
            }
        }
        trim();
    }

    /**
     * Called with the lock held. A new record goes in as the most recent and may push out the
     * eldest at once.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
            trim();
        }
        return item;
    }

    /** Drops the least recently used entries past maxEntries, deleting their files. */
    private void trim() {
        // Each pass removes one entry under the lock and does the file deletion and listener call
        // outside it, until the size fits; a maxEntries of 0 or less means no limit.
        while (true) {
            String key;
            CacheItem item;
            synchronized (this) {
                if (maxEntries <= 0 || entries.size() <= maxEntries) {
                    return;
                }
                Map.Entry<String, CacheItem> eldest = entries.entrySet().iterator().next();
                key = eldest.getKey();
                item = eldest.getValue();
                entries.remove(key);
            }
            // Records that are unflagged or have no path are dropped with no delete attempted and
            // no listener call.
            if (item.flagged && item.fileName != null) {
                boolean deleted = new File(item.fileName).delete();
                OnDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(key, item.fileName, deleted);
                }
            }
        }
    }

    /** Reads entries written by writeTo into this map. */
    void readFrom(File file) throws IOException {
        String text;
        try (FileInputStream in = new FileInputStream(file)) {
            text = Playlist.readText(in);
        }
        try {
            // A missing key field, bad JSON or an unknown status name all become an IOException
            // that names the file.
            JSONArray array = new JSONObject(text).getJSONArray("entries");
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Records go through entry, so an existing key is overwritten in place. Read
                    // in file order, records past maxEntries push out earlier ones, and flagged
                    // files are deleted along with them.
                    CacheItem item = entry(o.getString("key"));
                    item.fileName = o.optString("path", null);
                    item.flagged = o.optBoolean("cached", false);
                    item.state = CacheItem.CacheState.valueOf(o.optString("status", CacheItem.CacheState.NONE.name()));
                    item.progress = o.optInt("progress", -1);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("bad cache file " + file, e);
        }
    }

    /** Writes the entries as {"entries":[{"key","path","cached","status","progress"}]}. */
    synchronized void writeTo(File file) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // Iterating entrySet leaves access order unchanged, so records are written least
            // recent first and readFrom restores the same order.
            for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject().put("key", e.getKey()).put("path", item.fileName)
                        .put("cached", item.flagged).put("status", item.state.name()).put("progress", item.progress));
            }
            try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                out.write(new JSONObject().put("entries", array).toString());
            }
        } catch (JSONException e) {
            throw new IOException("cannot write " + file, e);
        }
    }
}
