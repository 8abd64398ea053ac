package com.evretec.laser.sounds;

/** The info shown in the track info dialog. */
public class TrackInfo {
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
}
