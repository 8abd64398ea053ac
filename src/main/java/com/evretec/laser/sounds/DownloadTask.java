package com.evretec.laser.sounds;

/**
 * Something that downloads cache items and reports their status changes.
 */
public interface DownloadTask {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
