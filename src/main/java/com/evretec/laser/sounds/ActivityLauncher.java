package com.evretec.laser.sounds;

import android.app.Activity;
import android.content.Intent;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    /** Starts the app's activity className (a name in the app's package, as in activity_000_classes). */
    public static void start(Activity activity, String className) {
        activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + className));
    }
}
