package com.evretec.laser.sounds;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

// SKELETON (area B)
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    public DashboardAdapter(ItemBindingProvider provider, ItemClickListener listener, String aspectRatio) {
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
