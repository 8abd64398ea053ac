/*
 * Runs on the IntentService worker thread, one start intent at a time. onHandleIntent reads the
 * item, asset folder and ringtone type extras. It copies the asset through copy into the public
 * directory for that type, inserts a media store row flagged for that type and makes that row the
 * default. The reply action starts as ERROR and becomes RINGTONE_SET only after the default is
 * set, so a missing item or URI, an IOException or a null insert result all answer ERROR.
 */
package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a sound out of the assets to shared storage, adds it to the media store and makes it
 * the default ringtone, notification or alarm sound. Answers with the local broadcast
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.evretec.laser.sounds.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.evretec.laser.sounds.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.evretec.laser.sounds.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.evretec.laser.sounds.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.evretec.laser.sounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the type extra the type is TYPE_RINGTONE; any value other than notification or
        // alarm also takes the ringtone branch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action = BROADCAST_ERROR;
        if (item != null && item.uri != null) {
            // A non-empty asset folder is prefixed to the URI, as the activity does for track info.
            String assetPath = item.uri;
            // Example: folder "sounds" and URI "laser.mp3" open the asset "sounds/laser.mp3",
            // while a null or empty folder opens "laser.mp3" as is.
            if (folder != null && folder.length() > 0)
                assetPath = folder + "/" + assetPath;
            try {
                String directory;
                String flag;
                if (type == RingtoneManager.TYPE_NOTIFICATION) {
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                } else if (type == RingtoneManager.TYPE_ALARM) {
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.AudioColumns.IS_ALARM;
                } else {
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                }
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is not checked; if the directory is still missing, the
                // FileOutputStream in copy throws IOException and the reply is ERROR.
                dir.mkdirs();
                // Only the last path segment names the copy, so "sounds/laser.mp3" is written as
                // laser.mp3 and overwrites any earlier file of that name there.
                File file = new File(dir, new File(assetPath).getName());
                copy(getAssets().open(assetPath), file);

                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // The MIME type is guessed from the file extension and can be null when the
                // extension is unknown.
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
                values.put(flag, true);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    action = BROADCAST_RINGTONE_SET;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The DEFAULT category is added so that receivers whose filter lists it, as
        // AppHost.listen's filter does, match the reply.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Try-with-resources closes both the asset stream and the output file, even when a read or
        // write throws.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0)
                out.write(buffer, 0, n);
        }
    }
}
