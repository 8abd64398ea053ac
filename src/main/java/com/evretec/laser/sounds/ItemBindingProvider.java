/*
 * Supplies an adapter's items as class names and the utility that fills each item's views.
 */
package com.evretec.laser.sounds;

import android.content.Context;

public interface ItemBindingProvider {
    String[] getClassNamesArray(Context context);

    ItemBindingUtils getItemBindingUtils();
}
