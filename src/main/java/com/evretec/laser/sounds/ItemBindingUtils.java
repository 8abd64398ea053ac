package com.evretec.laser.sounds;

import android.databinding.ViewDataBinding;

/**
 * Fills an item's bound views.
 */
public abstract class ItemBindingUtils {
    public abstract void bind(ViewDataBinding binding, String title);
}
