package com.evretec.laser.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's connectivity state. Its callers pass no Context, so AudioCacheService,
 * the class that asks first, hands over the application context when it is created; until then
 * no network is assumed.
 */
public final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    public static boolean isNetworkAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** There is no download preference, so downloads are allowed whenever a network is up. */
    public static boolean isDownloadAllowed() {
        return isNetworkAvailable();
    }
}
