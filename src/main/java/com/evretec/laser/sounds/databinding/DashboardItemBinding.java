package com.evretec.laser.sounds.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

// SKELETON (area B)
public class DashboardItemBinding extends ViewDataBinding {
    public final View itemRoot;
    public final View itemImage;
    public final View itemTitle;

    public DashboardItemBinding(View root) {
        super(root);
        itemRoot = root;
        itemImage = null;
        itemTitle = null;
    }
}
