/*
 * Holds an ordered list of AudioItems, its modes and a current index, which next() and previous()
 * move. PlaylistExpander builds a playlist from parallel track arrays, and PlaylistFile saves a
 * playlist as one JSON object in the app's private files and reads it back. The
 * Playlist(PlaylistFile, Context) constructor then adopts what a read produced. Each helper keeps
 * a volatile state that another thread can set to cancelled, and the work checks it between steps.
 * A cancelled run does not replace the helper's playlist.
 */
package com.evretec.laser.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The soundboard's list of tracks with its modes and current index. Sounds ship at the root of the
 * assets, so assetFolder is "" (a non-empty folder would be prefixed to each asset uri).
 */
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
    public String assetFolder = "";
    public int version;
    /**
     * Play order is list order: next() and previous() step through indexes of this list.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public SortOrder sortOrder = SortOrder.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /**
     * Carried through save and load; next() and previous() consult neither this history nor
     * shuffleMode.
     */
    public ArrayList<Integer> shuffleHistory = new ArrayList<Integer>();

    /**
     * -1 means no track chosen; setCurrentIndex stores only valid indexes, but read() and the copy
     * constructor take the stored value as is.
     */
    private int currentIndex = -1;

    /**
     * Package-private: the file reader and the expander create instances this way and fill fields
     * directly.
     */
    Playlist() {
    }

    /** A playlist with the content of a file that has been read. */
    public Playlist(PlaylistFile file, Context context) {
        // Requires a PlaylistFile whose read() finished; otherwise file.playlist is null and this
        // line throws NullPointerException. Fields are shared, not copied, so items and
        // shuffleHistory are the same list objects as the file's playlist. The context is not
        // used.
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        title = p.title;
        description = p.description;
        category = p.category;
        assetFolder = p.assetFolder;
        version = p.version;
        items = p.items;
        sortOrder = p.sortOrder;
        shuffleMode = p.shuffleMode;
        advanceMode = p.advanceMode;
        repeatMode = p.repeatMode;
        ownerClassName = p.ownerClassName;
        shuffleHistory = p.shuffleHistory;
        currentIndex = p.currentIndex;
    }

    /** The same playlist: same id and same owner class. */
    public boolean matches(Playlist other) {
        // Only identity fields are compared, so playlists with different tracks or modes still
        // match when id and owner agree; two null ids count as equal.
        return other != null && ObjectUtils.areEqual(id, other.id)
                && ObjectUtils.areEqual(ownerClassName, other.ownerClassName);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null rather than throwing, so -1 from getCurrentIndex is
        // safe to pass.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for an item whose uri is null.
        return item != null ? item.uri : null;
    }

    /** -1 until a track has been chosen. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The validity check keeps -1 from ever counting as current, even though currentIndex
        // starts at -1.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track to play next; false when there is none. A completed track is repeated
     * with ONE_TRACK; at the end of the list ALL_TRACKS starts again at the first track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one applies only when a track ended by itself; a MANUAL skip still moves on. It
        // also needs a valid current index, so from -1 it falls through.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to 0, so the first next() starts the list. With 3 items, index 1
        // moves to 2; at 2 the index 3 is invalid and the wrap check decides.
        if (isValidIndex(currentIndex + 1)) {
            currentIndex++;
            return true;
        }
        // Wrapping applies to both reasons. Otherwise the method returns false and the index stays
        // on the last track, for example on a manual skip with ONE_TRACK.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the track before; from the first track ALL_TRACKS goes to the last one. */
    public boolean previous() {
        // The currentIndex > 0 test sends 0 and -1 to the wrap case; with 3 items and ALL_TRACKS,
        // previous() from either goes to 2.
        if (currentIndex > 0 && isValidIndex(currentIndex - 1)) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** Whether the playlist goes through Audio366366_PlaylistManager (load, else expand, save). */
    public static boolean isExpandable(Context context) {
        // Comes from the app's boolean resource playlist_is_expandable, not from any playlist
        // field.
        return context.getResources().getBoolean(R.bool.playlist_is_expandable);
    }

    /**
     * Called before playlists are compared. Playlist keeps no static state; its defaults are the
     * field initialisers, so there is nothing to set here.
     */
    public static void initDefaults() {
    }

    /** A playlist saved as JSON in the app's files. */
    public static class PlaylistFile {
        /**
         * A read or write moves STARTED, RUNNING, then FINISHED or FAILED; this class never sets
         * CANCELLED, so isCancelled() sees it only after something else assigns fileState.
         */
        public enum FileState { STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * volatile so a value written by another thread is seen by the read loop's cancel checks.
         */
        public volatile FileState fileState;
        /**
         * read() sets it from the file; write() sets it to the clock just before serialising.
         */
        public long savedTimeMillis;
        /**
         * Null until a read finishes unless given to the constructor; package-private so the
         * Playlist constructor can take it.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent; content that is not a playlist
         * leaves the state FAILED and throws IOException. A cancel stops the read, leaving no
         * playlist.
         */
        public void read(Context context, String fileName) throws IOException {
            fileState = FileState.STARTED;
            // Opened before the try, so a missing file throws FileNotFoundException with the state
            // left at STARTED, not FAILED.
            InputStream in = context.openFileInput(fileName);
            String text;
            try {
                fileState = FileState.RUNNING;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each chunk; returning keeps playlist unchanged and the state
                    // CANCELLED, and the finally block still closes the stream.
                    if (isCancelled()) {
                        return;
                    }
                    out.write(buffer, 0, n);
                }
                // Decoded only once all bytes are in, so a multi-byte UTF-8 character split across
                // two buffer reads still decodes correctly.
                text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                fileState = FileState.FAILED;
                throw e;
            } finally {
                in.close();
            }
            try {
                // Keys read through string() may be absent or null and give null. Missing or
                // mistyped version, items, shuffleHistory, currentIndex or savedTimeMillis throws
                // JSONException.
                JSONObject o = new JSONObject(text);
                Playlist p = new Playlist();
                p.id = string(o, "id");
                p.name = string(o, "name");
                p.title = string(o, "title");
                p.description = string(o, "description");
                p.category = string(o, "category");
                // An absent or null assetFolder becomes null here, not the field's default empty
                // string.
                p.assetFolder = string(o, "assetFolder");
                p.version = o.getInt("version");
                String s = string(o, "sortOrder");
                // A stored null leaves the mode null rather than the default; a name that matches
                // no constant exactly throws IllegalArgumentException.
                p.sortOrder = s == null ? null : SortOrder.valueOf(s);
                s = string(o, "shuffleMode");
                p.shuffleMode = s == null ? null : ShuffleMode.valueOf(s);
                s = string(o, "advanceMode");
                p.advanceMode = s == null ? null : AdvanceMode.valueOf(s);
                s = string(o, "repeatMode");
                p.repeatMode = s == null ? null : RepeatMode.valueOf(s);
                p.ownerClassName = string(o, "ownerClassName");
                JSONArray a = o.getJSONArray("items");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject jo = a.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = string(jo, "uri");
                    item.title = string(jo, "title");
                    item.description = string(jo, "description");
                    item.artist = string(jo, "artist");
                    item.album = string(jo, "album");
                    item.genre = string(jo, "genre");
                    s = string(jo, "type");
                    item.type = s == null ? null : AudioItem.Type.valueOf(s);
                    p.items.add(item);
                }
                a = o.getJSONArray("shuffleHistory");
                for (int i = 0; i < a.length(); i++) {
                    p.shuffleHistory.add(a.getInt(i));
                }
                // Taken as stored, without the range check that setCurrentIndex applies.
                p.currentIndex = o.getInt("currentIndex");
                savedTimeMillis = o.getLong("savedTimeMillis");
                // A cancel during parsing discards the parsed playlist, so playlist keeps its
                // earlier value.
                if (isCancelled()) {
                    return;
                }
                playlist = p;
                fileState = FileState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                fileState = FileState.FAILED;
                throw new IOException("not a playlist file: " + fileName, e);
            }
        }

        /** Writes the playlist; savedTimeMillis becomes the time of writing. */
        public void write(Context context, String fileName) throws IOException {
            fileState = FileState.STARTED;
            // Taken before serialising and written into the JSON, so the file and this object hold
            // the same timestamp.
            savedTimeMillis = System.currentTimeMillis();
            // Requires a playlist: after the no-arg constructor it is null, and the first field
            // access below throws NullPointerException.
            Playlist p = playlist;
            String text;
            try {
                JSONObject o = new JSONObject();
                o.put("savedTimeMillis", savedTimeMillis);
                // json() writes JSONObject.NULL for a null, so the key stays present and read()'s
                // string() turns it back into null.
                o.put("id", json(p.id));
                o.put("name", json(p.name));
                o.put("title", json(p.title));
                o.put("description", json(p.description));
                o.put("category", json(p.category));
                o.put("assetFolder", json(p.assetFolder));
                o.put("version", p.version);
                // Enums are stored by name(), the form valueOf() parses on read.
                o.put("sortOrder", json(p.sortOrder));
                o.put("shuffleMode", json(p.shuffleMode));
                o.put("advanceMode", json(p.advanceMode));
                o.put("repeatMode", json(p.repeatMode));
                o.put("ownerClassName", json(p.ownerClassName));
                // Stored as is, including -1 when no track was chosen.
                o.put("currentIndex", p.currentIndex);
                JSONArray a = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject jo = new JSONObject();
                    jo.put("uri", json(item.uri));
                    jo.put("title", json(item.title));
                    jo.put("description", json(item.description));
                    jo.put("artist", json(item.artist));
                    jo.put("album", json(item.album));
                    jo.put("genre", json(item.genre));
                    jo.put("type", json(item.type));
                    a.put(jo);
                }
                o.put("items", a);
                a = new JSONArray();
                for (Integer i : p.shuffleHistory) {
                    a.put(i);
                }
                o.put("shuffleHistory", a);
                // The whole text is built before the file is opened, so a JSON failure leaves any
                // existing file untouched.
                text = o.toString();
            } catch (JSONException e) {
                fileState = FileState.FAILED;
                throw new IOException(e);
            }
            fileState = FileState.RUNNING;
            // MODE_PRIVATE replaces the file's previous content. If opening throws, the state
            // stays RUNNING.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                fileState = FileState.FINISHED;
            } catch (IOException e) {
                fileState = FileState.FAILED;
                throw e;
            } finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return fileState == FileState.CANCELLED;
        }

        /**
         * Maps null to JSONObject.NULL and an enum to its name; other values pass through
         * unchanged.
         */
        private static Object json(Object value) {
            if (value == null) {
                return JSONObject.NULL;
            }
            return value instanceof Enum ? ((Enum<?>) value).name() : value;
        }

        /**
         * An absent key is treated like an explicit null, so files lacking a string field still
         * load.
         */
        private static String string(JSONObject o, String key) throws JSONException {
            return o.isNull(key) ? null : o.getString(key);
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types), read
     * index by index. The key becomes the playlist id.
     */
    public static class PlaylistExpander {
        /**
         * expand() moves the state from STARTED to RUNNING, then to FINISHED; cancel() sets
         * CANCELLED at any time.
         */
        public enum ExpanderState { STARTED, RUNNING, RESOURCES, FINISHED, CANCELLED }

        public String key;
        public volatile ExpanderState expanderState = ExpanderState.STARTED;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String category;
        private String title;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * A plain flag for build()'s loop, kept apart from expanderState; volatile so a cancel()
         * from another thread is seen.
         */
        private volatile boolean cancelled;
        private Playlist playlist;

        /**
         * Leaves key and title null; the context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.key = id;
            this.title = title;
        }

        /**
         * Index i of each array describes one track. titles, descriptions and types must be at
         * least as long as files, and no entry of types may be null, or build() throws.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /** The playlist of the tracks set so far (none: an empty playlist); null once cancelled. */
        public Playlist build() {
            // Each call builds a fresh Playlist, so repeated calls share no item lists.
            Playlist p = new Playlist();
            p.id = key;
            p.title = title;
            p.description = description;
            p.category = category;
            p.sortOrder = sortOrder;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            // Checked before each track, so a cancel mid-loop drops the partly built list and
            // returns null.
            for (int i = 0; i < files.length; i++) {
                if (cancelled) {
                    return null;
                }
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                // Upper-casing with Locale.ROOT lets lower-case names match the constants on any
                // device locale, where a Turkish locale would turn i into a dotted capital. A name
                // with no matching constant throws IllegalArgumentException.
                item.type = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT));
                p.items.add(item);
            }
            return p;
        }

        /** Builds the playlist on the calling (worker) thread; getPlaylist() then holds it. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            expanderState = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            Playlist p = build();
            // After a cancel, playlist stays unset and the state CANCELLED; the expander is
            // returned either way.
            if (!cancelled) {
                playlist = p;
                expanderState = ExpanderState.FINISHED;
            }
            return this;
        }

        public Playlist getPlaylist() {
            // Null until an expand() completes without a cancel.
            return playlist;
        }

        public void cancel() {
            // Setting the flag first lets build() stop at its next track check.
            cancelled = true;
            expanderState = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
