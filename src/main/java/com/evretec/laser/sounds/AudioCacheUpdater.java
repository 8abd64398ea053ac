package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file named by AUDIO_CACHE_FILENAME: the
 * map registered under that name, else the file's contents, else a new map gets the item as
 * cached and DOWNLOADED, and is written back. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheService.startAsForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.evretec.laser.sounds.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.load(file, AudioCacheService.defaultCapacity())
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            map.setPath(key, intent.getStringExtra("com.evretec.laser.sounds.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.evretec.laser.sounds.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
