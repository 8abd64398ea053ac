/*
 * Downloads files on an IntentService worker thread, one request at a time, and reports each stage
 * as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED) that carries the
 * request's extras plus the source URL. onHandleIntent reads the request extras and passes them to
 * download(), which resolves the target file, holds a Wi-Fi lock and streams through
 * HttpDownloader with a ProgressListener. Cancel intents are handled in onStartCommand on the main
 * thread, which sets the volatile cancelled flag and the current listener's flag. onCreate sets
 * the broadcast manager that every broadcast uses.
 */
package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * download() makes a new one for each request and stores it in progressListener, so
     * onStartCommand and onDestroy can flag the running download as cancelled.
     */
    final class ProgressListener implements HttpDownloader.DownloadListener {
        /**
         * Set by onStartCommand or onDestroy on the main thread and read in onProgress on the
         * worker thread.
         */
        boolean cancelled;
        
        private String url;
        private long totalBytes;
        private Intent intent;
        
        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }
        
        @Override
        public final int getBufferSize() {
            // Uses 5% of the total, never less than 2097152: a total of 100000000 gives 5000000,
            // while a total of 10000000 gives 500000 and so falls back to 2097152, as does a total
            // that was never set.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the flag is returned to
            // the caller.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                
                broadcastIntent.setAction("com.evretec.laser.sounds.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                
                if (intent != null) {
                    // Request extras go in first, so the FROM_URI, PROGRESS_BYTES and TOTAL_BYTES
                    // written after them replace any keys with the same names.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                
                broadcastIntent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.evretec.laser.sounds.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.evretec.laser.sounds.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * The main thread (onStartCommand, onDestroy) and the worker thread (onHandleIntent) both use
     * these; volatile makes each write visible to the other thread.
     */
    private volatile boolean cancelled;
    /**
     * The running request's timestamp, or 0 when the request carried none, which makes any cancel
     * timestamp pass the check.
     */
    private volatile long timestamp;
    private volatile String url;

    LocalBroadcastManager broadcastManager;
    ProgressListener progressListener;
    
    public FileDownloader() {
        // The name given here is used for the IntentService worker thread.
        super("FileDownloader");
    }
    
    /**
     * Returns the downloaded file, or the existing file untouched when overwrite is off and it
     * already exists. Returns null when url or filePath is null, or after an IOException, which
     * first goes out as an ERROR broadcast.
     */
    private File download(String url, String filePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteFile, Intent intent) {
        if (url != null && filePath != null) {
            File targetFile = new File(filePath);

            // If target file is actually a directory, try to guess the proper filename
            if (targetFile.isDirectory()) {
                // With null content disposition and MIME type, the name comes from the URL alone.
                String newFileName = URLUtil.guessFileName(url, null, null);

                if (newFileName == null) {
                    throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
                } else {
                    targetFile = new File(targetFile, newFileName);
                }
            }

            // If target file exists and overwrite is disabled
            if (!overwriteFile && targetFile.exists()) {
                return targetFile;
            }

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
                createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                // Try to acquire a wifi lock, just to be safe
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many acquires ran.
                    wifiLock.setReferenceCounted(false);

                    try {
                        // Caution: This is not always successful
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException uoe) {
                        // A failed acquire is only logged, and the download goes ahead without the
                        // lock.
                        uoe.printStackTrace();
                    }
                }

                String filename = targetFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.evretec.laser.sounds.FileDownloader.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    // Extras first again, so FROM_URI and TO_PATH win over any same-named request
                    // extras.
                    broadcastIntent.putExtras(intent.getExtras());
                }

                broadcastIntent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.evretec.laser.sounds.extra.TO_PATH", filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Replaces the previous listener before streaming starts, so cancel flags always
                // reach the current download; the listener gets its own copy of the request
                // intent.
                progressListener = new ProgressListener(url, new Intent(intent));

                HttpDownloader.download(url, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return targetFile;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                broadcastError(url, ioe.getMessage(), intent);
            } finally {
                // Released only if held, because acquire may have failed above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        
        return null;
    }

    private void broadcastCancelled(String url, Intent requestIntent) {
        Intent intent = new Intent();
        
        intent.setAction("com.evretec.laser.sounds.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        // Unlike the other broadcasts, this skips copying when the request has no extras.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        
        intent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", url);

        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String url, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        
        intent.setAction("com.evretec.laser.sounds.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        
        intent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", url);
        intent.putExtra("com.evretec.laser.sounds.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Every broadcast helper sends through this manager, so none of them can run before
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Always ensure the download gets cancelled ASAP
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has already acted on a cancel request; queued here it is no download.
        if ("com.evretec.laser.sounds.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in the volatile fields so onStartCommand can match later cancel requests against
        // this download.
        url = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.evretec.laser.sounds.extra.TIMESTAMP", 0L);
        
        String filePath = intent.getStringExtra("com.evretec.laser.sounds.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.evretec.laser.sounds.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.evretec.laser.sounds.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is missing.
        boolean overwrite = intent.getBooleanExtra("com.evretec.laser.sounds.extra.OVERWRITE", true);

        // A missing URL or path ends the request with an ERROR broadcast before any file or lock
        // is touched.
        if (url == null || filePath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        
        final File file = download(url, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        
        // Cancellation takes precedence: a cancelled run sends no DOWNLOADED even if a file was
        // returned; onStartCommand has already broadcast its CANCELLED.
        if (!cancelled && file != null) {
            String toPath = file.getAbsolutePath();
            
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.evretec.laser.sounds.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            
            broadcastIntent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", url);
            broadcastIntent.putExtra("com.evretec.laser.sounds.extra.TO_PATH", toPath);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (action != null && action.equals("com.evretec.laser.sounds.FileDownloader.action.CANCEL")) {
                final String fromUrl = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.evretec.laser.sounds.extra.TIMESTAMP", 0L);

                // A missing timestamp on either side passes; otherwise the cancel must not be
                // older than the download, so with a running timestamp of 200 a cancel with 150 is
                // ignored and one with 250 passes.
                boolean normalTimestamps = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A cancel with no FROM_URI stops whatever is running; a cancel with a URL must
                // equal the current url and pass the timestamp check, and an empty URL cancels
                // nothing.
                if (fromUrl == null || (fromUrl.length() > 0 && fromUrl.equals(url) && normalTimestamps)) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // The broadcast names the running download's URL; stopSelf then ends the
                    // service, and onDestroy sets the same flags again.
                    broadcastCancelled(url, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
