/*
 * Opens the URL given to execute with MediaMetadataRetriever on the background thread and turns
 * its tags into a TrackInfo with the shared read helper. The result goes to the callback on the
 * main thread.
 */
package com.evretec.laser.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the track info of a sound at a URL. */
public class TrackInfoLoader extends TrackInfoTask<String, TrackInfo> {
    private final Callback callback;

    public TrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This is the overload that takes request headers, which is the one that reads remote
            // URLs; no headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable URL has no info.
            return new TrackInfo();
        } finally {
            try {
                // The retriever is released on success and on failure alike.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onCompleted(trackInfo);
    }
}
