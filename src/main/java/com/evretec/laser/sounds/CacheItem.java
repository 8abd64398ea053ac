package com.evretec.laser.sounds;

// SKELETON (area E)
public class CacheItem {
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public boolean cached;
    public String fileName;
    public Status status = Status.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
