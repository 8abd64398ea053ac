package com.evretec.laser.sounds;

// SKELETON (area B)
public final class NavigationState {
    public static boolean navigated;
    public static int navigationCount;
}
