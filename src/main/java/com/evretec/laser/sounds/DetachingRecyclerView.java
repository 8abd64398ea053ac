/*
 * A RecyclerView that swaps its adapter for null once removed from its window, so the adapter is
 * dropped and the existing item views are removed and recycled.
 */
package com.evretec.laser.sounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the base detach so RecyclerView finishes its own teardown first.
        swapAdapter(null, true);
    }
}
