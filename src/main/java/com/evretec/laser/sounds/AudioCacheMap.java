package com.evretec.laser.sounds;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by their source URI, least recently used first. At most capacity items
 * are kept: adding one more drops the least recently used item, deletes its file and tells
 * deleteListener. Items hold only their file's name; the files live in the one cache directory
 * that AudioCacheService sets when it is created. The methods are synchronized because the
 * soundboard's CacheSyncTask updates the map from a background thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean successful);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Directory of the cached files; AudioCacheService.onCreate sets it. */
    static String directory = "";

    public DownloadTask.StatusListener statusListener;
    public DeleteListener deleteListener;

    private static final class Entry {
        final CacheItem item = new CacheItem();
        int index;
    }

    private final int capacity;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Returns the entry for key, adding it (and dropping the eldest over capacity) when absent. */
    private Entry entry(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            e = new Entry();
            entries.put(key, e);
            Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
            while (entries.size() > capacity && it.hasNext()) {
                Map.Entry<String, Entry> eldest = it.next();
                it.remove();
                String name = eldest.getValue().item.fileName;
                if (name.length() > 0) {
                    File f = new File(directory, name);
                    boolean ok = !f.exists() || f.delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(eldest.getKey(), f.getPath(), ok);
                    }
                }
            }
        }
        return e;
    }

    /** Copies every item of other into this map; other's items replace items under the same key. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, Entry> o : other.entries.entrySet()) {
                Entry e = entry(o.getKey());
                e.index = o.getValue().index;
                e.item.cached = o.getValue().item.cached;
                e.item.fileName = o.getValue().item.fileName;
                e.item.status = o.getValue().item.status;
            }
        }
    }

    public synchronized void setIndex(String key, int index) {
        entry(key).index = index;
    }

    public synchronized void setStatus(String key, int index, CacheItem.Status status) {
        entry(key).index = index;
        setStatus(key, status);
    }

    /** A status that differs from the item's current one is passed on to statusListener. */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key).item;
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized CacheItem.Status getStatus(String key) {
        Entry e = entries.get(key);
        return e != null ? e.item.status : CacheItem.Status.NONE;
    }

    public synchronized void setFlag(String key, boolean cached) {
        entry(key).item.cached = cached;
    }

    public synchronized boolean hasItem(String key) {
        return entries.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        Entry e = entries.get(key);
        return e != null && e.item.cached;
    }

    /** The full path of the item's file, or "" when the item has none. */
    public synchronized String getPath(String key) {
        Entry e = entries.get(key);
        return e != null && e.item.fileName.length() > 0 ? new File(directory, e.item.fileName).getPath() : "";
    }

    /** Only the file's name is kept; the file belongs in the cache directory. */
    public synchronized void setPath(String key, String path) {
        entry(key).item.fileName = new File(path).getName();
    }

    /** A path in the cache directory for key's file, told apart from same-named files by key's hash. */
    public String makePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(directory, name).getPath();
    }

    /** The key of the item stored under key or whose file has that name, or "" when there is none. */
    public synchronized String getItemKey(String key) {
        if (entries.containsKey(key)) {
            return key;
        }
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().item.fileName.equals(key)) {
                return e.getKey();
            }
        }
        return "";
    }

    /** A copy of the item, so a caller keeps the state it read; an empty item when absent. */
    public synchronized CacheItem getItem(String key) {
        CacheItem copy = CacheItem.empty();
        Entry e = entries.get(key);
        if (e != null) {
            copy.cached = e.item.cached;
            copy.fileName = e.item.fileName;
            copy.status = e.item.status;
        }
        return copy;
    }

    public String getDirectory() {
        return directory;
    }

    /** Writes the items as JSON, least recently used first. */
    public synchronized void save(File file) throws IOException {
        try {
            JSONArray items = new JSONArray();
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                CacheItem item = e.getValue().item;
                items.put(new JSONObject().put("key", e.getKey()).put("index", e.getValue().index)
                        .put("cached", item.cached).put("fileName", item.fileName).put("status", item.status.name()));
            }
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(items.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads a map written by save. */
    public static AudioCacheMap load(File file, int capacity) throws IOException {
        byte[] data = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray items = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                Entry e = map.entry(o.getString("key"));
                e.index = o.getInt("index");
                e.item.cached = o.getBoolean("cached");
                e.item.fileName = o.getString("fileName");
                e.item.status = CacheItem.Status.valueOf(o.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
