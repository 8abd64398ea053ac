package com.evretec.laser.sounds;

// SKELETON (area F)
public class TrackInfo {
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
}
