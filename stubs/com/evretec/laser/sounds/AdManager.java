/*
 * Stand-in for the ad network, which is not rebuilt here. It loads no ad and leaves the ad
 * container empty.
 */
package com.evretec.laser.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }
}
