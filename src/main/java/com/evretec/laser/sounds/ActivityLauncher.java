package com.evretec.laser.sounds;

import android.app.Activity;

// SKELETON (area B)
public final class ActivityLauncher {
    public static void start(Activity activity, String className) {
    }
}
