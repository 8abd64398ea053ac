package com.evretec.laser.sounds;

// SKELETON (area F)
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    public String getSongTitle() {
        return "";
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
