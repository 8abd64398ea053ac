package com.evretec.laser.sounds;

/** The status of a SHOUTcast stream server, read from its 7.html page. */
public class ShoutcastMetadata {
    // Callers compare with this shared instance by reference to mean "no metadata".
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    public ShoutcastMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }
}
