package com.evretec.laser.sounds;

import android.content.Context;

// SKELETON (area B)
public final class ThemeUtils {
    public static int getTheme(Context context, String className) {
        return 0;
    }

    public static int getResourceId(int theme, int attr) {
        return 0;
    }
}
