/*
 * Keeps the item map of one current audio cache file and coordinates the services that download
 * files into it and that save, load and merge cache files, talking to all of them through local
 * broadcasts. Requests arrive as bound method calls or start-command actions; work is handed to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by intent, and four
 * inner receivers turn their result broadcasts into map updates and this service's own AudioCache
 * broadcasts. Saves and loads are serialized through savingFilename, loadingFilename and a
 * one-slot queued load. activeDownloads and pendingDownloads decide when the foreground download
 * notice is dropped and a save of a changed map is started. onCreate must run first, since it sets
 * the broadcast manager, channel, cache directory and receivers the rest relies on.
 */
package com.evretec.laser.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used both as a bound service, through LocalBinder for direct in-process calls, and as a started
 * service driven by action intents in onStartCommand; both paths act on the same cacheMap and
 * status fields.
 */
public class AudioCacheService extends Service implements DownloadTask {

    // File save and load statuses
    private String savingFilename;
    /**
     * Name of the cache file a load is in flight for, or empty when none; loadCache sets it before
     * starting the loader, and the loader receiver clears it when a matching LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR broadcast arrives.
     */
    private String loadingFilename;
    /**
     * Wall-clock millis of the last confirmed save; only a SAVED broadcast for the file named in
     * savingFilename updates it, so a cancelled or failed save leaves the map counted as changed.
     */
    private long lastSaveTime;
    /**
     * Wall-clock millis of the last change to the current map, bumped by every item status change
     * and by each completed load or merge; isDirty compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * One-slot queue for a load requested while a save runs: a later request overwrites an earlier
     * one, so loadCache("a") then loadCache("b") during one save starts only the load of "b" once
     * the save ends.
     */
    private String queuedLoadFilename = "";

    // File receivers
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * A non-null receiver field means that receiver is registered; onCreate registers each one
     * only while its field is null, and onDestroy unregisters it and nulls the field, so neither
     * step runs twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Use local broadcasting for everything
    LocalBroadcastManager localBroadcastManager;

    // Use notifications for foreground service messages
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate; used to create the channel on Android O and later and to update the
     * progress notice in place under the download notification id.
     */
    private NotificationManager notificationManager;

    // Track active downloads
    private int activeDownloads;

    // Track pending download tasks
    private Set<String> pendingDownloads;

    // Filename for the current cache.
    String currentFilename = "";

    /**
     * When set, it receives each item status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private DownloadTask.StatusListener statusListener;
    /**
     * Static registry of maps by cache filename, created on the first registerMap call; being
     * static it outlives any one service instance, and the saver is started with only a filename
     * because the map is already registered here under that name.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Capacity handed to every AudioCacheMap this service creates: 1024.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * The saver and the updater are started with startForegroundService, which needs each of them
     * to call startForeground soon; they show a plain notice on this service's channel.
     */
    static void startAsForeground(Service service) {
        // The notice takes its id from IdGenerator rather than the download notification id, so it
        // is kept apart from the notice that showForegroundNotification and the progress updates
        // replace.
        service.startForeground(IdGenerator.next(), new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    /**
     * Each call counts one more active download before promoting the service; repeated calls reuse
     * the same id, so the notice is replaced rather than stacked, and the receivers decrement the
     * count and call stopForeground once it drops to zero.
     */
    private void showForegroundNotification(Notification n) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Null or empty keys are ignored; a null map removes the key's entry instead of storing it,
     * because ConcurrentHashMap rejects null values. The registry is created lazily on the first
     * call with a usable key.
     */
    public static void registerMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Reads the boolean stored under "notfound_" plus the filename in the private
     * "AudioCacheService" preferences; an empty name or an unset key gives false. Example: after
     * markNotFound(context, "x") this returns true for "x".
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. The map is
     * registered under the filename before the saver starts, since the intent carries only the
     * name, and savingFilename is set first so that loadCache queues any load requested until the
     * saver reports back.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFilename)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.registerMap(filename, map);
                    intent.putExtra("com.evretec.laser.sounds.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Given to every map this service creates or adopts, so deletions the map performs itself come
     * back as a DELETED broadcast, or as an ERROR broadcast carrying the unable-to-delete message
     * with the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String path, boolean bSuccessful) {
            if (bSuccessful) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current cache file, which all item accessors go through. Field initializers run
     * in textual order, so deleteCallback above is already set here, while cacheStatusCallback,
     * declared further down, is still null; onCreate attaches it. The field is null after
     * onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * Writes the flag that isMarkedNotFound reads, under the same "notfound_" prefix; apply stores
     * it asynchronously, so the call returns before the preferences file is written.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles the saver's end broadcasts only for the file named in savingFilename; SAVED,
     * CANCELLED and ERROR each clear savingFilename and then start any queued load, so a load
     * requested during a save runs once the save ends in any way.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.laser.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a completed save stamps lastSaveTime; the CANCELLED and ERROR branches
                    // leave it, so isDirty stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // Must be cleared before loadCache is called, since loadCache queues the load
                    // again while savingFilename is non-empty.
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        // loadCache starts nothing when that name is already loading and then
                        // leaves the queue as it was, so it is cleared here explicitly.
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.evretec.laser.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.evretec.laser.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
                        loadCache(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only while it has unsaved changes; with an empty
     * currentFilename startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Example: a change at 1000 ms after a save at 900 ms makes this true; a SAVED broadcast
     * handled at 1200 ms makes it false again until the next change.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles loader broadcasts in two modes, chosen by the MERGE_AND_DELETE extra: a plain load
     * adopts the loaded map for the current file, while a merge folds another file's map into the
     * current one, deletes that file and marks its name not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.laser.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if(intent.getBooleanExtra("com.evretec.laser.sounds.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file
                        boolean wasDeleted = false;
                        // A file equal to currentFilename is never merged and deleted here, so the
                        // current cache file is kept on disk; a merge with no registered map for
                        // the name also does nothing and sends no LOADED.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
                            if (newMap != null) {
                                newMap.statusListener = cacheStatusCallback;
                                newMap.deleteListener = deleteCallback;
                                // Merges the current entries into the loaded map, which then
                                // becomes the current map; when both are the same object the merge
                                // is skipped.
                                if (newMap != cacheMap) {
                                    if (cacheMap != null) {
                                        newMap.merge(cacheMap);
                                    }
                                }
                                cacheMap = newMap;
                                // The merged map is registered under the current file's name so
                                // getCacheMap and the next save see it; the loaded file's own
                                // registry entry is removed further down.
                                AudioCacheService.registerMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where cache files are looked up by name.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The file is deleted on a FileDeleterTask and its result is
                                    // ignored; the merged entries already live in the current map.
                                    FileDeleterTask fileDeleterTask = new FileDeleterTask(
                                            new FileDeleterTask.Callback() {
                                                @Override
                                                public void onComplete(boolean bSuccessful) {}
                                            }
                                    );
                                    fileDeleterTask.execute(path);
                                }
                                // Marks the merged name so isMarkedNotFound reports it from now
                                // on.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                                wasDeleted = true;
                            }
                        }
                        // The merged map has not been saved under the current name yet, so bumping
                        // lastChangeTime makes isDirty true and the next saveIfChanged writes it.
                        if (wasDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still the current one; a
                        // broadcast for any other name is ignored here.
                        if (filename.equals(currentFilename)) {
                            // With autoload true: if a map is registered under this name,
                            // selectCacheFile adopts it and merges the previous current map into
                            // it; if none is registered, it installs a fresh empty map and starts
                            // another load.
                            selectCacheFile(filename, true);
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }
                            // Marks the freshly loaded state as changed so a later saveIfChanged
                            // writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.evretec.laser.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
                // Only a cancellation of the load in flight is reported; others are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.evretec.laser.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
                // In merge mode a missing file is only recorded through markNotFound, with no
                // error broadcast and no change to loadingFilename; in a plain load it ends the
                // load with a generic error.
                if (intent.getBooleanExtra("com.evretec.laser.sounds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.evretec.laser.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
                // Merge-mode errors are dropped silently; only a plain load of the file in flight
                // reports an error and clears loadingFilename.
                if (!intent.getBooleanExtra("com.evretec.laser.sounds.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Makes filename the current cache file. With no registered map, a fresh empty map is
     * registered under the name and a load is started; with one, that map gets this service's
     * listeners and, if autoload is set, the previous current entries merged in. With autoload
     * false the previous map is replaced without merging. currentFilename is set last in both
     * branches.
     */
    final void selectCacheFile(final String filename, boolean autoload) {
        AudioCacheMap lastMap = getCacheMap(filename);
        if (lastMap == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusListener = cacheStatusCallback;
            AudioCacheService.registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            lastMap.deleteListener = deleteCallback;
            lastMap.statusListener = cacheStatusCallback;
            if (autoload) {
                if (cacheMap != null && lastMap != cacheMap) {
                    lastMap.merge(cacheMap);
                }
            }
            cacheMap = lastMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename;
     * startSaver registers the map under that name too.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Null or empty names do nothing, and so does a name that is already loading. While a save is
     * in flight the load is queued; the saver receiver starts it when the save ends. Starting a
     * load also clears a matching queued load.
     */
    final void loadCache(String filename) {
        if (filename != null) {
            if (filename.length() > 0) {
                if (savingFilename != null && savingFilename.length() > 0) {
                    queuedLoadFilename = filename;
                } else if (!filename.equals(loadingFilename)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.evretec.laser.sounds.extra.FILENAME", filename);
                    // Set before the loader starts, so a second call for the same name does
                    // nothing and the loader's broadcasts can be matched against it.
                    loadingFilename = filename;
                    this.startService(intent);
                    if(filename.equals(queuedLoadFilename)) {
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. SAVED fires any autoplay PendingIntent, ignoring CanceledException, and
     * broadcasts DOWNLOADED; all three actions release the key and one active download only when
     * the key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evretec.laser.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.laser.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evretec.laser.sounds.extra.PATH");
                    if (intent.getBooleanExtra("com.evretec.laser.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.evretec.laser.sounds.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending key is dropped from the set and counts one download as finished;
                    // at zero the changed map is saved and stopForeground(true) removes the
                    // download notice. A key that is not pending is only reported as downloaded.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The set is nulled once empty; isDownloadPending treats null as
                                // empty and trackDownload recreates it on demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // A count below zero is clamped back to 0, so surplus end broadcasts never
                        // leave it negative and a later download still starts counting from 1.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evretec.laser.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evretec.laser.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancellations for keys that are not pending are ignored entirely, with no
                    // broadcast.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evretec.laser.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evretec.laser.sounds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Errors follow the cancellation path: a pending key releases one active
                    // download, with no error broadcast from this receiver.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * These item setters act on the current map and do nothing once onDestroy has set cacheMap to
     * null.
     */
    public final void setItemIndex(String key, int index) {
        if (cacheMap != null) {
            cacheMap.setIndex(key, index);
        }
    }

    public final void setItemStatus(String key, int index, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, index, status);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Makes the item look never downloaded: its cached flag is dropped, its status at index set to
     * NONE and its file deleted, since FileDownloader would take a file still on disk as the next
     * download's result.
     */
    public final void resetItem(String key, int index) {
        // The path is read before the flag and status are reset; an empty path or a file that is
        // not on disk skips the deletion, which runs on a FileDeleterTask whose result is ignored.
        if (cacheMap != null) {
            String path = cacheMap.getPath(key);
            cacheMap.setFlag(key, false);
            cacheMap.setStatus(key, index, CacheItem.Status.NONE);
            if (path.length() > 0 && new File(path).exists()) {
                new FileDeleterTask(new FileDeleterTask.Callback() {
                    @Override
                    public void onComplete(boolean bSuccessful) {}
                }).execute(path);
            }
        }
    }

    /**
     * The read accessors below fall back to false or the empty string when there is no current
     * map, such as after onDestroy.
     */
    public final boolean hasItem(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }
        return result;
    }

    public final boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    public final String getCachePath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    public final String getItemKey(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getItemKey(key);
        }
        return result;
    }

    /**
     * Built once and reused for the foreground notice and every progress update; download clears
     * the content text before building, and PROGRESS broadcasts set the text and progress on this
     * same builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a repeated add, so tracking the same key twice keeps a single entry.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Same as download(from, false, false, null): a cached file on disk is reused, and nothing is
     * auto-played.
     */
    public final boolean download(String from) {
        return download(from, false, false, null);
    }

    /**
     * False for a null key or when no download is tracked.
     */
    final boolean isDownloadPending(String key) {
        if (pendingDownloads != null) {
            if (key != null) {
                if (pendingDownloads.contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or a
     * download was started; false when there is no current map, the key is null or empty, or no
     * network is reported. Example: with network down and the item not cached, it returns false
     * and changes nothing.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent pi) {
        if (isDownloadPending(from)) {
            return true;
        }
        if (cacheMap != null) {
            if (from != null && from.length() > 0) {

                // Without overwrite, a cached item whose file still exists is set READY and
                // reported through ALREADY_IN_CACHE instead of downloading; a cached flag whose
                // file is gone falls through to a new download.
                if(!overwrite) {
                    if (cacheMap.isCached(from)) {
                        String toPath = cacheMap.getPath(from);
                        if (new File(toPath).exists()) {
                            cacheMap.setStatus(from, CacheItem.Status.READY);
                            broadcastAlreadyInCache(from, toPath);
                            return true;
                        }
                    }
                }

                // Order matters: the item is set QUEUED, the cache directory is created, and the
                // destination path is made and stored in the map before the intent reads it back,
                // so the item already carries its path when the downloader starts.
                if (NetworkUtils.isNetworkAvailable()) {
                    cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();
                    String toPath = cacheMap.makePath(from);
                    cacheMap.setPath(from, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", from);
                    intent.putExtra("com.evretec.laser.sounds.extra.TO_PATH", cacheMap.getPath(from));
                    intent.putExtra("com.evretec.laser.sounds.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.evretec.laser.sounds.extra.AUTOPLAY", autoplay);
                    // Records which cache file started the download, so the receiver can tell a
                    // result for the current file from one for a file that is no longer current.
                    intent.putExtra("com.evretec.laser.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.evretec.laser.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pi != null) {
                        intent.putExtra("com.evretec.laser.sounds.extra.AUTOPLAY_INTENT", pi);
                    }
                    intent.putExtra("com.evretec.laser.sounds.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.evretec.laser.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                    Notification n =
                            getNotificationBuilder()
                                    .setContentText("")
                                    .build();
                    // Counts this download and enters the foreground before FileDownloader starts;
                    // each started download must be matched by one decrement in a receiver, or the
                    // notice stays up.
                    showForegroundNotification(n);
                    this.startService(intent);
                    trackDownload(from);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true whenever the item is cached with a usable key, even though the deletion
     * finishes later and may fail. A file found on disk has its flag cleared and status set READY
     * only after a successful delete, with a DELETED broadcast; a flagged file that is already
     * gone is cleared at once with no broadcast.
     */
    public final boolean deleteCachedFile(final String from) {
        boolean result = false;
        if (cacheMap != null) {
            if (from != null) {
                if (from.length() > 0) {
                    if (cacheMap.isCached(from)) {
                        result = true;
                        final String path = cacheMap.getPath(from);
                        if (path != null && path.length() > 0) {
                            if (new File(path).exists()) {
                                FileDeleterTask fileDeleterTask = new FileDeleterTask(
                                        new FileDeleterTask.Callback() {
                                            @Override
                                            public void onComplete(boolean bSuccessful) {
                                                if(bSuccessful) {
                                                    cacheMap.setFlag(from, false);
                                                    cacheMap.setStatus(from, CacheItem.Status.READY);
                                                    broadcastDeleted(from, path);
                                                } else {
                                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                                }
                                            }
                                        }
                                );
                                fileDeleterTask.execute(path);
                            } else {
                                cacheMap.setFlag(from, false);
                                cacheMap.setStatus(from, CacheItem.Status.READY);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no current map.
     */
    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /**
     * Empty string when there is no current map; otherwise the map's directory, which onCreate set
     * under the cache directory.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * A downloader broadcast is applied to the current map when it was started for the current
     * cache file or the current map already holds its key; bCurrentFile is computed once from the
     * AUDIO_CACHE_FILENAME extra and used by every branch.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String downloadCacheFilename = intent.getStringExtra("com.evretec.laser.sounds.extra.AUDIO_CACHE_FILENAME");
            boolean bCurrentFile = (downloadCacheFilename != null && downloadCacheFilename.equals(currentFilename));
            if ("com.evretec.laser.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (bCurrentFile || cacheMap.hasItem(from)) {
                        String toPath = intent.getStringExtra("com.evretec.laser.sounds.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                        // Tracking here too makes a download that did not start through download()
                        // count as pending, so its end still releases the foreground notice.
                        trackDownload(from);
                        broadcastDownloading(from, toPath);
                    }
                }
            }
            if ("com.evretec.laser.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (bCurrentFile || cacheMap.hasItem(from)) {
                        String toPath = intent.getStringExtra("com.evretec.laser.sounds.extra.TO_PATH");
                        // The cached flag is set before the DOWNLOADED status, so isCached is
                        // already true for listeners reacting to that status change.
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evretec.laser.sounds.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.evretec.laser.sounds.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Pending state is read before the key is removed; a download for the
                        // current file or a pending key decrements the count, so a key started
                        // here and finished after a switch to another cache file is still counted.
                        boolean bPending = isDownloadPending(from);
                        boolean bDecrement = bCurrentFile || bPending;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, toPath);
                        if (bDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is also forwarded to
                    // AudioCacheUpdater with all original extras plus the file, key and path, so
                    // that file records it; the updater is started in the foreground, matching
                    // startAsForeground.
                    if (!bCurrentFile) {
                        // Record the download in the cache file it was started for
                        String toPath = intent.getStringExtra("com.evretec.laser.sounds.extra.TO_PATH");
                        if (downloadCacheFilename != null && downloadCacheFilename.length() > 0) {
                            if (from != null && from.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent i = new Intent("com.evretec.laser.sounds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        i.putExtras(intent.getExtras());
                                    }
                                    i.putExtra("com.evretec.laser.sounds.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
                                    i.putExtra("com.evretec.laser.sounds.extra.KEY", from);
                                    i.putExtra("com.evretec.laser.sounds.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, i);
                                }
                            }
                        }
                    }
                }
            } else if ("com.evretec.laser.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (bCurrentFile || cacheMap.hasItem(from)) {
                        long progress = intent.getLongExtra("com.evretec.laser.sounds.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.evretec.laser.sounds.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.evretec.laser.sounds.extra.TO_PATH");

                        // Takes the part after the last slash, or after the last backslash when
                        // there is no slash. Example: "/data/audio/x.mp3" gives "x.mp3",
                        // "C:\\a\\y.ogg" gives "y.ogg", a bare "z.wav" stays as it is, and a null
                        // path gives "".
                        String filename = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = toPath.substring(pos + 1);
                            } else {
                                filename = toPath;
                            }
                        }

                        Notification n =
                                getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int) total, (int) progress, false)
                                        .build();
                        // Posting under the same id used by startForeground updates the foreground
                        // notice in place instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.evretec.laser.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (bCurrentFile || cacheMap.hasItem(from)) {
                        // Unlike DOWNLOADED, the key leaves the pending set only when the
                        // cancellation counts against an active download.
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
                        boolean bPending = isDownloadPending(from);
                        boolean bDecrement = bCurrentFile || bPending;
                        if (bDecrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.evretec.laser.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (bCurrentFile || cacheMap.hasItem(from)) {
                        // A downloader message is forwarded in the FILE extra of the AudioCache
                        // ERROR broadcast; without one a generic error goes out instead. The count
                        // is then released as in the cancellation branch.
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.evretec.laser.sounds.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evretec.laser.sounds.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean bPending = isDownloadPending(from);
                        boolean bDecrement = bCurrentFile || bPending;
                        if (bDecrement) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service makes current; each item status change marks the cache as
     * changed, goes out as a STATUS_CHANGE broadcast, and then reaches statusListener.
     */
    private DownloadTask.StatusListener cacheStatusCallback = new DownloadTask.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * All broadcasts below go through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process whose filters include that category get them;
     * localBroadcastManager is set in onCreate.
     */
    private void broadcastAlreadyInCache(final String src, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", src);
        intent.putExtra("com.evretec.laser.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(final String src, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", src);
        intent.putExtra("com.evretec.laser.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String src, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", src);
        intent.putExtra("com.evretec.laser.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String src, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FROM_URI", src);
        intent.putExtra("com.evretec.laser.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name string, such as READY, in the STATUS extra, with the key
     * in FILE.
     */
    void broadcastStatus(final String key, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.STATUS", status.name());
        intent.putExtra("com.evretec.laser.sounds.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR action with no message and an empty FILE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the message in ERROR_MESSAGE and the key in FILE, whereas the downloader-error branch
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(final String src, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.evretec.laser.sounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evretec.laser.sounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evretec.laser.sounds.extra.FILE", src);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this instance, so in-process clients call the
        // service's methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a channel must exist before startForeground; this one is low importance,
        // hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel =
                    new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map and NetworkUtils have no Context of their own: they get the cache directory and
        // the application context from here.
        File dir = getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is used instead.
        AudioCacheMap.directory = new File(dir != null ? dir : getCacheDir(), "audio").getAbsolutePath();
        NetworkUtils.context = getApplicationContext();

        // The field initializer normally leaves a map here; the EMPTY check replaces the shared
        // placeholder so items are never written into it.
        if (cacheMap == null || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        // cacheStatusCallback is declared after cacheMap and was still null when the field
        // initializer built the map, so the listener is attached here.
        cacheMap.statusListener = cacheStatusCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.laser.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evretec.laser.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evretec.laser.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evretec.laser.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evretec.laser.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.laser.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evretec.laser.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evretec.laser.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // loadCache and the saver receiver treat null and empty alike, but the empty string
            // keeps equals comparisons against broadcast names simple.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.laser.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evretec.laser.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evretec.laser.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evretec.laser.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evretec.laser.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evretec.laser.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evretec.laser.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only makes sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to
        // currentFilename when no name is given, and an empty result is ignored further down;
        // DOWNLOAD and DELETE forward their extras to download and deleteCachedFile.
        final String action = intent.getAction();
        if (action.equals("com.evretec.laser.sounds.AudioCache.action.START")) {
        } else if (action.equals("com.evretec.laser.sounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }
            // With ONLY_IF_CHANGED a save starts only while isDirty is true; otherwise the map is
            // saved even when unchanged.
            if (intent.getBooleanExtra("com.evretec.laser.sounds.extra.ONLY_IF_CHANGED", false)) {
                if (isDirty()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.evretec.laser.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evretec.laser.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null) {
                    if (currentFilename.length() > 0) {
                        filename = currentFilename;
                    }
                }
            }
            loadCache(filename);
        } else if (action.equals("com.evretec.laser.sounds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.evretec.laser.sounds.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evretec.laser.sounds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evretec.laser.sounds.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evretec.laser.sounds.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.evretec.laser.sounds.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.evretec.laser.sounds.extra.FROM_URI");
            deleteCachedFile(from);
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no result broadcast reaches this instance while it
        // is torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfChanged lets the final save start even if an
            // earlier save had not reported back.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save must run before cacheMap is nulled, since startSaver needs the map; the
        // map stays in the static registry for the saver to use.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops the map from calling back into this destroyed
            // instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Keeps the default behavior: removing the task does not cancel downloads, saves or loads
        // in flight here.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        // Keeps the default behavior; the current map and registry are not trimmed on low memory.
        super.onLowMemory();
    }
}
