package com.evretec.laser.sounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: each subclass names its layout in setContentView(); when
 * isToolbarEnabled(), the layout's toolbar becomes the action bar, showing Up where
 * isParentReachable(). Up returns to the root dashboard.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Same question as ThemeHelper.hasTheme. */
    public static class FeatureChecker {
        public boolean isEnabled(Context context, String feature) {
            return new ThemeHelper().hasTheme(context, feature);
        }
    }

    /**
     * The only theme asked about is "material": the context's theme is a Material one when it
     * defines the framework's colorPrimary (Theme.Material and the AppCompat themes built on it).
     */
    public static class ThemeHelper {
        public boolean hasTheme(Context context, String theme) {
            TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
            boolean material = a.hasValue(0);
            a.recycle();
            return material;
        }
    }

    protected View toolbar;
    protected boolean sharedElementsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar((Toolbar) toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSearch) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(Dashboard_000.createIntent(this));
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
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
