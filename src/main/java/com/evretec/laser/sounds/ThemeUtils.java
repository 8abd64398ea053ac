package com.evretec.laser.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads another activity's theme without starting it.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The theme of the app's activity className (its own, else the application's).
     */
    public static Resources.Theme getTheme(Context context, String className) {
        int themeId;
        try {
            themeId = context.getPackageManager().getActivityInfo(
                new ComponentName(context.getPackageName(), context.getPackageName() + "." + className), 0)
                .getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            themeId = context.getApplicationInfo().theme;
        }

        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The resource that attr names in theme, 0 when it names none.
     */
    public static int getResourceId(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }
}
