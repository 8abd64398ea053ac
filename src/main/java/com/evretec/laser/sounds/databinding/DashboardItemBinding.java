/*
 * Inflates dashboard_item and looks up its image and title views once, keeping them in public
 * fields for callers to fill.
 */
package com.evretec.laser.sounds.databinding;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evretec.laser.sounds.R;

/**
 * Binding of layout/dashboard_item, written by hand since no binding compiler runs here.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final View itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(View root) {
        super(root);
        // With attachToParent true, inflate returns the parent, so the parent becomes the root
        // that is searched for the views.
        itemRoot = root;
        itemImage = root.findViewById(R.id.item_image);
        itemTitle = root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }
}
