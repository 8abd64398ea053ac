/*
 * Base activity for dashboard screens: onCreate gives the layout's recycler a grid whose span
 * count comes from getLayoutColumns() and attaches the adapter from createAdapter(). Subclasses
 * supply every setting through the abstract getters, but onCreate reads only those two.
 */
package com.evretec.laser.sounds;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * A grid of the adapter's items in the layout's recycler, getLayoutColumns() wide.
 */
public abstract class DashboardActivity extends AndromoActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RecyclerView recycler = findViewById(R.id.recycler);
        // The column count is fixed when the activity is created; GridLayoutManager throws
        // IllegalArgumentException for a value below 1.
        recycler.setLayoutManager(new GridLayoutManager(this, getLayoutColumns()));
        // createAdapter() is called once per onCreate, so each recreated activity gets a fresh
        // adapter.
        recycler.setAdapter(createAdapter());
    }

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    protected abstract float getDecorationSize();

    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();
}
