package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (area E)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
