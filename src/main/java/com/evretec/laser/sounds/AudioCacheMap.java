package com.evretec.laser.sounds;

// SKELETON (area E): signatures only, to be completed.
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean successful);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DownloadTask.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void merge(AudioCacheMap other) {
    }

    public void setIndex(String key, int index) {
    }

    public void setStatus(String key, int index, CacheItem.Status status) {
    }

    public void setStatus(String key, CacheItem.Status status) {
    }

    public CacheItem.Status getStatus(String key) {
        return CacheItem.Status.NONE;
    }

    public void setFlag(String key, boolean cached) {
    }

    public boolean hasItem(String key) {
        return false;
    }

    public boolean isCached(String key) {
        return false;
    }

    public String getPath(String key) {
        return "";
    }

    public void setPath(String key, String path) {
    }

    public String makePath(String key) {
        return "";
    }

    public String getItemKey(String key) {
        return "";
    }

    public CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    public String getDirectory() {
        return "";
    }
}
