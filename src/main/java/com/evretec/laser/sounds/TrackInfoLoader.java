package com.evretec.laser.sounds;

// SKELETON (area F)
public class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    public TrackInfoLoader(Callback callback) {
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return null;
    }
}
