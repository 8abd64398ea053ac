/*
 * Binds a dashboard item by writing the title into its itemTitle view; the cast means only
 * bindings inflated from the dashboard item layout work here.
 */
package com.evretec.laser.sounds;

import android.databinding.ViewDataBinding;

import com.evretec.laser.sounds.databinding.DashboardItemBinding;

/**
 * Shows the title in a dashboard item.
 */
public class DashboardItemBindingUtils extends ItemBindingUtils {
    @Override
    public void bind(ViewDataBinding binding, String title) {
        ((DashboardItemBinding) binding).itemTitle.setText(title);
    }
}
