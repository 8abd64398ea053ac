/*
 * Receives a tap on an item view along with that item's holder.
 */
package com.evretec.laser.sounds;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, BindingViewHolder holder);
}
