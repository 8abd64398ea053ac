package com.evretec.laser.sounds;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title at index of activity_000_titles; the app's name for an index outside it (-1 is
     * an activity not listed there).
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
