package com.evretec.laser.sounds;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

// SKELETON (area B)
public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
