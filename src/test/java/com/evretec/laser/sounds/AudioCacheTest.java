/*
 * Robolectric tests of the download cache, driven through AppHost. setUp resets the static hosts
 * and map registrations and starts a local HTTP server whose responses are 3000 bytes, sent as
 * 1000 then 2000. setUp then creates the service and records every cache and downloader broadcast.
 * Tests call service methods or onStartCommand, and AppHost.run delivers the intents the service
 * started, such as the downloader, saver and loader. They then check cache items, files on disk,
 * saved cache files and broadcast order. Paths starting with /slow hold back the last 2000 bytes
 * until gate opens, which keeps a download running.
 */
package com.evretec.laser.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download cache: AudioCacheService with its downloader, saver, loader and updater. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Recorded actions have this prefix stripped, so the action P +
     * "AudioCache.broadcast.DOWNLOADED" is stored as "AudioCache.broadcast.DOWNLOADED".
     */
    static final String P = "com.evretec.laser.sounds.";
    static final String FROM = P + "extra.FROM_URI";

    Application app;
    HttpServer server;
    String base;
    /**
     * Opened by cancelStopsRunningDownload or by tearDown; until then a /slow response stays at
     * 1000 bytes.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Actions are kept in order of arrival, which lets saveAndLoadCacheFiles compare the positions
     * of SAVED and LOADED.
     */
    final List<String> actions = new ArrayList<>();
    final List<String> progress = new ArrayList<>();
    AudioCacheService s;

    /**
     * Runs on the main thread as a local broadcast receiver, so actions and progress are only
     * touched there.
     */
    void record(Intent intent) {
        actions.add(intent.getAction().substring(P.length()));
        if (intent.getAction().endsWith("PROGRESS")) {
            // Runs after the service's receiver, which updated the notification.
            Notification n = downloadNotice();
            // Stored as "progress/max", for example "3000/3000" once the whole body has arrived.
            progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    }

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        app = RuntimeEnvironment.getApplication();
        // The map registrations are static and outlive the previous test's application, so each
        // file name these tests use is registered with null first.
        for (String f : new String[] {"audio_cache.dat", "a.dat", "b.dat", "c.dat", "old.dat"}) {
            AudioCacheService.registerMap(f, null);
        }
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The /page request gets text/html, and the first test expects that download to end in
            // ERROR with no file left.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The length is declared as 3000 but the body is written in two parts, so the
            // downloader reports progress between the parts.
            ex.sendResponseHeaders(200, 3000);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            try {
                if (path.startsWith("/slow")) {
                    // The wait is bounded at 10 seconds, so a handler thread is not held forever
                    // if the gate is never opened.
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[2000]);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Bind actions count only when a service is first created, so bindables must run before
        // service() returns the same AudioCacheService instance below.
        AppHost.bindables();
        s = AppHost.service(AudioCacheService.class);
        String c = P + "AudioCache.broadcast.", d = P + "FileDownloader.broadcast.";
        AppHost.listen(this::record, c + "ALREADY_IN_CACHE", c + "DOWNLOADING", c + "DOWNLOADED", c + "DELETED",
                c + "CANCELLED", c + "SAVED", c + "LOADED", c + "STATUS_CHANGE", c + "ERROR",
                d + "PROGRESS", d + "CANCELLED");
    }

    @After
    public void tearDown() {
        // Opens the gate first so a handler blocked on a /slow request can finish before the
        // server stops.
        gate.countDown();
        server.stop(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * round so broadcasts posted from worker threads are delivered. The final assert fails if the
     * condition still does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadCachesFileAndSavesCache() throws Exception {
        // The selection starts a loader, which run delivers before the download begins.
        s.selectCacheFile("audio_cache.dat", false);
        AppHost.run();
        String url = base + "/a.mp3";
        // The DOWNLOAD intent has no component and goes straight to the service; run then delivers
        // the downloader intent it queues.
        s.onStartCommand(download(url), 0, 1);
        AppHost.run();

        assertEquals("3000/3000", progress.get(progress.size() - 1));
        CacheItem item = s.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(3000, new File(s.getCachePath(url)).length());
        assertTrue(actions.contains("AudioCache.broadcast.DOWNLOADED"));
        // No download is left, so the cache file was saved.
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"), 9).isCached(url));

        actions.clear();
        // A cached URL returns true, broadcasts ALREADY_IN_CACHE and starts no service.
        assertTrue(s.download(url));
        idle();
        assertTrue(actions.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        // A forced download replaces the file on disk.
        new FileOutputStream(s.getCachePath(url)).close();
        s.download(url, true, false, null);
        AppHost.run();
        assertEquals(3000, new File(s.getCachePath(url)).length());

        String page = base + "/page";
        s.download(page);
        AppHost.run();
        assertEquals(CacheItem.Status.ERROR, s.getCacheItem(page).status);
        assertFalse(new File(s.getCachePath(page)).exists());
        assertTrue(actions.contains("AudioCache.broadcast.ERROR"));
    }

    static Intent download(String url) {
        return new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(FROM, url);
    }

    Notification downloadNotice() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    /**
     * A download of an already cached URL and one with an empty URL start no download and leave no
     * notification. A later real download is then cached, written to the cache file and leaves no
     * notification.
     */
    @Test
    public void downloadThatStartsNothingLeavesNoNoticeAndLaterDownloadSaves() throws Exception {
        s.selectCacheFile("audio_cache.dat", false);
        AppHost.run();
        String cached = base + "/c.mp3";
        // Fakes a cached entry: a path in the map, an empty file at that path and the cached flag.
        s.cacheMap.setPath(cached, s.cacheMap.makePath(cached));
        new File(s.getCacheDirectory()).mkdirs();
        assertTrue(new File(s.getCachePath(cached)).createNewFile());
        s.setItemFlag(cached, true);
        s.onStartCommand(download(cached), 0, 1);
        s.onStartCommand(download(""), 0, 2);
        AppHost.run();
        assertTrue(actions.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertNull(downloadNotice());

        String url = base + "/a.mp3";
        s.onStartCommand(download(url), 0, 3);
        AppHost.run();
        assertTrue(s.isCached(url));
        assertTrue(AudioCacheMap.load(app.getFileStreamPath("audio_cache.dat"), 9).isCached(url));
        assertNull(downloadNotice());
    }

    /**
     * Expects the activity's context menu action on playlist entry 2 to download a URL item into
     * the cache and then play the cached file.
     */
    @Test
    public void downloadAndPlayEntryPlaysTheCachedFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio366366 activity = Robolectric.buildActivity(Audio366366.class).setup().get();
        AppHost.run();
        String url = base + "/a.mp3";
        AudioItem item = Audio366366_PlaylistManager.getCurrentPlaylist().getItem(2);
        item.uri = url;
        // Entry 2 is pointed at the local server so the download can succeed.
        item.type = AudioItem.Type.URL;
        // Only the cached file has media: streaming the URL would fail.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(s.getCachePath(url)))
                ? new ShadowMediaPlayer.MediaInfo(2000, 0) : null);
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(11, 2, 0, ""));
        AppHost.run();
        assertEquals(3000, new File(s.getCachePath(url)).length());
        SoundboardService player = AppHost.service(SoundboardService.class);
        // isPlaying together with !isStreaming shows the player opened the cached file, the only
        // data source the media info provider accepts.
        assertTrue(player.isPlaying() && !player.isStreaming());
        assertEquals(url, player.getCurrentItem().uri);
    }

    static Intent cancel(String url, long timestamp) {
        return new Intent(P + "FileDownloader.action.CANCEL").putExtra(FROM, url).putExtra(P + "extra.TIMESTAMP", timestamp);
    }

    /**
     * The /slow download is handed to FileDownloader directly, not through AppHost.run, so its
     * worker thread stays blocked at 1000 bytes while the test sends cancel requests.
     */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        s.download(url);
        Intent dl = shadowOf(app).getNextStartedService();
        FileDownloader fd = AppHost.service(FileDownloader.class);
        fd.onStartCommand(dl, 0, 1);
        // The first progress broadcast means the worker is inside the download.
        await(() -> !progress.isEmpty());
        // Cancel requests are matched against this timestamp from the download intent.
        long ts = dl.getLongExtra(P + "extra.TIMESTAMP", 0);
        // Another URL, an older request and an empty URL leave the download running.
        fd.onStartCommand(cancel(base + "/a.mp3", ts), 0, 2);
        fd.onStartCommand(cancel(url, ts - 1), 0, 3);
        fd.onStartCommand(cancel("", 0), 0, 4);
        idle();
        assertEquals(CacheItem.Status.DOWNLOADING, s.getCacheItem(url).status);

        fd.onStartCommand(cancel(url, ts), 0, 5);
        // Releases the rest of the body so the worker's read returns and it can see the cancel.
        gate.countDown();
        // Waits until the worker has finished the download and the queued cancel requests.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(fd)).idle();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, s.getCacheItem(url).status);
        // Four cancel intents were sent, but only the matching one produces a CANCELLED broadcast.
        assertEquals(1, actions.stream().filter(a -> a.equals("FileDownloader.broadcast.CANCELLED")).count());
        assertFalse(new File(s.getCachePath(url)).exists());
        // A cancel with no extras cancels whatever runs, without a crash.
        fd.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 6);
    }

    /**
     * A delete of a file works offline and broadcasts DELETED. A delete that cannot remove its
     * path broadcasts ERROR and leaves the item cached. Filling the map past its capacity evicts
     * an earlier item together with its file.
     */
    @Test
    public void deleteRemovesCachedFiles() throws Exception {
        String ok = base + "/x.mp3";
        String bad = base + "/y.mp3";
        for (String k : new String[] {ok, bad}) {
            s.cacheMap.setPath(k, s.cacheMap.makePath(k));
            s.setItemFlag(k, true);
        }
        new File(s.getCacheDirectory()).mkdirs();
        assertTrue(new File(s.getCachePath(ok)).createNewFile());
        // Offline: deleting a local file needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A directory that is not empty cannot be deleted.
        assertTrue(new File(s.getCachePath(bad), "child").mkdirs());

        // Handled off the main thread, so await polls for the broadcast.
        s.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM, ok), 0, 1);
        await(() -> actions.contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(s.getCachePath(ok)).exists());
        assertFalse(s.isCached(ok));

        s.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(FROM, bad), 0, 2);
        await(() -> actions.contains("AudioCache.broadcast.ERROR"));
        assertTrue(s.isCached(bad));

        // Past the capacity the least recently used item goes, with its file.
        String old = base + "/z.mp3";
        s.cacheMap.setPath(old, s.cacheMap.makePath(old));
        File oldFile = new File(s.getCachePath(old));
        assertTrue(oldFile.createNewFile());
        // After old was added, defaultCapacity new keys leave no room for it, whichever earlier
        // entries go first.
        for (int i = 0; i < AudioCacheService.defaultCapacity(); i++) {
            s.setItemStatus(base + "/n" + i, CacheItem.Status.QUEUED);
        }
        assertFalse(s.hasItem(old));
        assertFalse(oldFile.exists());
    }

    static Intent save(boolean onlyIfChanged) {
        return new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", onlyIfChanged);
    }

    /**
     * An unchanged cache is not saved. A load requested while a save is pending waits and follows
     * it. A MERGE_AND_DELETE load adds another file's items to the current map, deletes that file
     * and retires its name.
     */
    @Test
    public void saveAndLoadCacheFiles() throws Exception {
        s.selectCacheFile("c.dat", false);
        AppHost.run();
        s.onStartCommand(save(true), 0, 1);
        assertNull("an unchanged cache is not saved", shadowOf(app).getNextStartedService());

        String k1 = base + "/1.mp3";
        s.setItemStatus(k1, CacheItem.Status.QUEUED);
        // The QUEUED status marks the cache as changed, so this save(true) does start the saver.
        s.onStartCommand(save(true), 0, 2);
        s.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 3);
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        // Only the saver is queued; the loader starts after the save finishes, which puts LOADED
        // after SAVED in actions.
        assertNull("the load waits for the save", shadowOf(app).getNextStartedService());
        AppHost.deliver(saver);
        AppHost.run();
        assertTrue(actions.indexOf("AudioCache.broadcast.SAVED") >= 0);
        assertTrue(actions.indexOf("AudioCache.broadcast.LOADED") > actions.indexOf("AudioCache.broadcast.SAVED"));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(app.getFileStreamPath("c.dat"), 9).getStatus(k1));
        assertEquals(CacheItem.Status.QUEUED, s.getCacheItem(k1).status);

        // Another cache file is merged into the current map, deleted and marked not found.
        AudioCacheMap other = new AudioCacheMap(9, null);
        String k2 = base + "/2.mp3";
        other.setFlag(k2, true);
        other.save(app.getFileStreamPath("old.dat"));
        // The loader is started by class, so AppHost.run delivers it as an ordinary started
        // service.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        AppHost.run();
        await(() -> !app.getFileStreamPath("old.dat").exists());
        assertTrue(s.isCached(k2));
        // k1 is still present, so the merge added to the current map rather than replacing it.
        assertTrue(s.hasItem(k1));
        assertTrue(AudioCacheService.isMarkedNotFound(s, "old.dat"));
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        assertSame(s.cacheMap, AudioCacheService.getCacheMap("c.dat"));
    }

    /**
     * Expects a download requested while a.dat is current to be recorded in a.dat, even after
     * b.dat became current before the downloader ran.
     */
    @Test
    public void downloadForEarlierCacheFileIsRecordedThere() throws Exception {
        s.selectCacheFile("a.dat", false);
        AppHost.run();
        String url = base + "/a.mp3";
        s.download(url);
        // The downloader intent is captured here and delivered only after the switch to b.dat.
        Intent dl = shadowOf(app).getNextStartedService();
        // The soundboard switches cache files as cacheServiceConnection does.
        AudioCacheService.registerMap(s.currentFilename, s.cacheMap);
        s.saveCache(s.currentFilename);
        s.selectCacheFile("b.dat", false);
        AppHost.run();
        AppHost.deliver(dl);
        AppHost.run();

        // Read back from disk, so this shows the downloader's result was written to the earlier
        // file.
        AudioCacheMap a = AudioCacheMap.load(app.getFileStreamPath("a.dat"), 9);
        assertTrue(a.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(url));
        assertTrue(new File(a.getPath(url)).exists());
        // The item is not in the b.dat map now in use.
        assertFalse(s.hasItem(url));
        assertTrue(actions.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    /**
     * Expects the activity to bind the cache service, switch it to the shared cache file and
     * retire its own file. Status changes should then be reconciled with the files on disk and
     * refresh the list, and stopping the activity should unbind.
     */
    @Test
    public void soundboardBindsCacheServiceAndSyncsItems() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio366366> c = Robolectric.buildActivity(Audio366366.class).setup();
        AppHost.run();
        // Bound: the connection made the shared file current and retired the soundboard's own one.
        assertEquals("audio_cache.dat", s.currentFilename);
        assertTrue(AudioCacheService.isMarkedNotFound(s, "Audio366366_cache.dat"));

        // Counts onChanged calls, that is full refreshes of the playlist adapter.
        RecyclerView.Adapter<?> adapter = ((RecyclerView) c.get().findViewById(R.id.recycler)).getAdapter();
        final int[] refreshes = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        Playlist p = Audio366366_PlaylistManager.getCurrentPlaylist();
        String gone = p.getUri(0), kept = p.getUri(1), lost = p.getUri(2), played = p.getUri(3);
        new File(s.getCacheDirectory()).mkdirs();
        // Both gone and kept get map paths, but only kept gets a file, at 981.
        for (String k : new String[] {gone, kept}) {
            s.cacheMap.setPath(k, s.cacheMap.makePath(k));
        }
        assertTrue(new File(s.getCachePath(kept)).createNewFile());
        // Each status change is broadcast, and the soundboard's receiver starts a CacheSyncTask.
        s.setItemFlag(gone, true);
        s.setItemStatus(gone, CacheItem.Status.READY);
        s.setItemStatus(kept, CacheItem.Status.DOWNLOADED);
        s.setItemStatus(lost, CacheItem.Status.DOWNLOADED);
        s.setItemStatus(played, CacheItem.Status.PLAYING);
        // The expected outcomes are these: gone is flagged cached without a file and ends
        // uncached, and kept, which has its file, stays cached. lost is DOWNLOADED with no path
        // and drops to NONE, played goes from PLAYING to STOPPED, and the list has been refreshed
        // at least once.
        await(() -> !s.isCached(gone) && s.isCached(kept) && s.getCacheItem(lost).status == CacheItem.Status.NONE
                && s.getCacheItem(played).status == CacheItem.Status.STOPPED && refreshes[0] > 0);
        // Pausing and stopping the activity must release every bound service connection.
        c.pause().stop();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
