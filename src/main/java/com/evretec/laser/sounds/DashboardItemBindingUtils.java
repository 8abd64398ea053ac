package com.evretec.laser.sounds;

// SKELETON (area B)
public class DashboardItemBindingUtils extends ItemBindingUtils {
}
