package com.evretec.laser.sounds;

import android.content.Context;

// SKELETON (area D)
public final class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
