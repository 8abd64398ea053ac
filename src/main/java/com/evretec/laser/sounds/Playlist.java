package com.evretec.laser.sounds;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON (area C): signatures only, to be completed.
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    /** Why the playlist moves on: a user's skip, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public enum AdvanceMode { AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String description;
    public String category;
    public String assetFolder;
    public int version;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public SortOrder sortOrder = SortOrder.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();

    Playlist() {
    }

    public Playlist(PlaylistFile file, Context context) {
    }

    public boolean matches(Playlist other) {
        return false;
    }

    public int size() {
        return 0;
    }

    public AudioItem getItem(int index) {
        return null;
    }

    public String getUri(int index) {
        return null;
    }

    public int getCurrentIndex() {
        return -1;
    }

    public void setCurrentIndex(int index) {
    }

    public boolean isValidIndex(int index) {
        return false;
    }

    public boolean isCurrentIndex(int index) {
        return false;
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    /** Moves to the track to play next; false when there is none. */
    public boolean next(AdvanceReason reason) {
        return false;
    }

    public boolean previous() {
        return false;
    }

    public static boolean isExpandable(Context context) {
        return false;
    }

    public static void initDefaults() {
    }

    public static class PlaylistFile {
        public enum FileState { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile FileState fileState;
        public long savedTimeMillis;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
        }

        public void read(Context context, String fileName) throws IOException {
        }

        public void write(Context context, String fileName) throws IOException {
        }

        public boolean isCancelled() {
            return fileState == FileState.CANCELLED;
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { STARTED, RUNNING, RESOURCES, FINISHED, CANCELLED }

        public String key;
        public volatile ExpanderState expanderState;
        public SortOrder sortOrder;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String category;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        }

        public Playlist build() {
            return null;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        public Playlist getPlaylist() {
            return null;
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return expanderState == ExpanderState.CANCELLED;
        }
    }
}
