package com.evretec.laser.sounds;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON (area C): signatures only, to be completed.
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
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

    public boolean isDownloadable() {
        return false;
    }

    public boolean isWebLink() {
        return false;
    }

    public boolean isAsset() {
        return false;
    }

    public static AudioItem empty() {
        return null;
    }

    public static String normalizeUri(String uri) {
        return uri;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
