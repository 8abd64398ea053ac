package com.evretec.laser.sounds;

import android.content.Context;

// SKELETON (area B)
public final class ActivityTitles {
    public static String getTitle(Context context, int index) {
        return "";
    }
}
