/*
 * Stand-in for the Android data-binding runtime's base class, which no reachable registry serves.
 * It holds only what this app calls: the root view of a bound layout.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
