package com.evretec.laser.sounds;

import android.os.AsyncTask;

// SKELETON (area F)
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    public interface Callback {
        void onCompleted(TrackInfo trackInfo);
    }
}
