package com.evretec.laser.sounds;

/**
 * Styleable attribute arrays of the app's custom views.
 */
final class ViewAttributes {
    private ViewAttributes() {
    }

    static final class SlidingPanelStyleable {
        /** Index 0 is the slide duration attribute. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
