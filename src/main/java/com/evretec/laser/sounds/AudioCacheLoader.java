/*
 * Loads a saved audio cache map from the app's private files and reports the outcome by local
 * broadcast. A missing file answers FILE_NOT_FOUND and leaves the registry untouched. A file that
 * cannot be read or parsed answers ERROR. Otherwise the map is registered before the reply is
 * sent, so a receiver of LOADED can fetch it by name at once.
 */
package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file named by the FILENAME extra, registers the map under that name and
 * answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
        String result = "FILE_NOT_FOUND";
        // getFileStreamPath resolves the name inside the app's own files directory.
        File file = getFileStreamPath(filename);
        if (file.exists()) {
            try {
                // load also turns malformed JSON into an IOException, so a corrupt file ends as
                // ERROR rather than crashing the service.
                AudioCacheService.registerMap(filename, AudioCacheMap.load(file, AudioCacheService.defaultCapacity()));
                result = "LOADED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.evretec.laser.sounds.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.evretec.laser.sounds.extra.FILENAME", filename);
        // MERGE_AND_DELETE is not used here; it is only passed back, defaulting to false, for the
        // receiver to act on.
        reply.putExtra("com.evretec.laser.sounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evretec.laser.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
