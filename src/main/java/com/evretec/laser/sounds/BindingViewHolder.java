package com.evretec.laser.sounds;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * A view holder for a bound item layout: its root is the item view.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
