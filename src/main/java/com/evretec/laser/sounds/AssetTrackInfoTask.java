package com.evretec.laser.sounds;

import android.content.res.AssetFileDescriptor;

// SKELETON (area F)
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    public AssetTrackInfoTask(Callback callback) {
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        return null;
    }
}
