package com.evretec.laser.sounds;

// SKELETON (area E)
public final class NetworkUtils {
    public static boolean isNetworkAvailable() {
        return false;
    }

    public static boolean isDownloadAllowed() {
        return false;
    }
}
