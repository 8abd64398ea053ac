package com.evretec.laser.sounds;

import android.content.Context;

// SKELETON (area B)
public interface ItemBindingProvider {
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
