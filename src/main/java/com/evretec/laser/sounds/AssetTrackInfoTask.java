/*
 * Reads a sound's metadata from the asset descriptor passed to execute and hands the result to the
 * callback from onPostExecute. The retriever and the descriptor are released whether or not the
 * read succeeds.
 */
package com.evretec.laser.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the track info of a sound in the assets. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final Callback callback;

    public AssetTrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point at a slice of
            // a larger packed file rather than a whole file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            // A file the retriever cannot read has no info.
            return new TrackInfo();
        } finally {
            // An IOException from closing is swallowed here, so the TrackInfo already returned by
            // the try or catch block still reaches the caller.
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onCompleted(trackInfo);
    }
}
