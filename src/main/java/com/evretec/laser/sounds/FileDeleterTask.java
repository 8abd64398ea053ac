package com.evretec.laser.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and tells the callback on the main thread
 * whether every one of them was deleted.
 */
public class FileDeleterTask extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onComplete(boolean successful);
    }

    private final Callback callback;

    public FileDeleterTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            result &= new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onComplete(result);
    }
}
