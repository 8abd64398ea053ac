/*
 * Carries one playlist track between components as a Parcelable and classifies how the player
 * should treat it. isAsset, isWebLink and isDownloadable decide where its sound comes from.
 * isSameTrack recognises a track by its normalised uri even when its texts differ, while equals
 * requires every field to match.
 */
package com.evretec.laser.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset file name or a web address, with its texts. */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The single instance returned by empty() to every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    /**
     * New items default to ASSET; an item read from a parcel can end up with a null type.
     */
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing the order on one
     * side alone scrambles every field after it.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        genre = in.readString();
        // A null name stays null; a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        String typeName = in.readString();
        type = typeName == null ? null : Type.valueOf(typeName);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** A web link that is not a live stream can be downloaded to the cache. */
    public boolean isDownloadable() {
        return isWebLink() && (type == null || !type.isLiveStream());
    }

    public boolean isWebLink() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The one shared item standing for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri trimmed, without a trailing slash. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** Two items with the same normalised uri, ignoring case; a null item matches only null. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        String ua = normalizeUri(a.uri);
        String ub = normalizeUri(b.uri);
        return ua == null ? ub == null : ua.equalsIgnoreCase(ub);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(genre, other.genre)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(uri, title, description, artist, album, genre, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
        // The constant's name is written so the parcel constructor can restore it with valueOf.
        dest.writeString(type == null ? null : type.name());
    }
}
