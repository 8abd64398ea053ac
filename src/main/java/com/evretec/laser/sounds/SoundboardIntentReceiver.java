/*
 * Receives broadcasts but does nothing in onReceive, so every intent delivered to it is ignored.
 */
package com.evretec.laser.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
