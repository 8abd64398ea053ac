package com.evretec.laser.sounds;

/**
 * One entry of an AudioCacheMap: whether its file is on disk, the file's name inside the cache
 * directory, and the item's download or playback status.
 */
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
