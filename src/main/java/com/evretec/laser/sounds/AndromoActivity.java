package com.evretec.laser.sounds;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

// SKELETON (area B): signatures only, to be completed.
public abstract class AndromoActivity extends AppCompatActivity {
    public static class FeatureChecker {
        public boolean isEnabled(Context context, String feature) {
            return false;
        }
    }

    public static class ThemeHelper {
        public boolean hasTheme(Context context, String theme) {
            return false;
        }
    }

    protected View toolbar;
    protected boolean sharedElementsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    protected void setToolbarTitle(int titleId) {
    }

    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
