package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (area E)
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
