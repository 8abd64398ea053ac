package com.evretec.laser.sounds;

// SKELETON (area D)
public class BlinkHelper {
    public BlinkHelper(Runnable blink) {
    }
}
