package com.evretec.laser.sounds;

// SKELETON (area E)
public interface DownloadTask {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
