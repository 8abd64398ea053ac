package com.evretec.laser.sounds;

// SKELETON (area B)
public abstract class ItemBindingUtils {
}
