package com.evretec.laser.sounds;

/**
 * Navigation the user made since the last launch from the root dashboard, which clears it.
 */
public final class NavigationState {
    public static boolean navigated;
    public static int navigationCount;

    private NavigationState() {
    }
}
