package com.evretec.laser.sounds;

import android.os.AsyncTask;

// SKELETON (area E)
public class FileDeleterTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean successful);
    }

    public FileDeleterTask(Callback callback) {
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
