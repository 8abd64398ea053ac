package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (area E)
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
