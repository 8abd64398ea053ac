package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Intent;

// SKELETON (area F)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
