/*
 * Drives Audio366366_PlaylistManager one intent at a time on the test thread and checks the
 * ordered trail each intent leaves: each persisted status change, tagged with the two busy
 * queries, followed by the broadcasts it sends. setUp points both recorders at the shared events
 * list. run clears that list, calls onHandleIntent directly, then idles the main looper so
 * broadcasts queued there arrive before the list is copied. The current playlist is static state,
 * so setUp clears it and each test sets it before saving or expanding. The tests cover save and
 * load round trips with each load outcome, expansion from resource arrays, and cancellation.
 */
package com.evretec.laser.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Audio366366_PlaylistManager's intents on their own: statuses, broadcasts and the JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action prefix; without its trailing dot it is also the name of the preferences file that
     * holds the status (see setUp).
     */
    private static final String P = "com.evretec.laser.sounds.Audio366366.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or writes, such as FILENAME and STATUS.
     */
    private static final String X = "com.evretec.laser.sounds.PlaylistManager.extra.";
    private static final String FILE = "Audio366366_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by both the broadcast listener and the preference listener, so one list shows how
     * status writes and broadcasts interleave.
     */
    private final List<String> events = new ArrayList<String>();
    /**
     * Kept in a field because SharedPreferences holds its change listeners only weakly, and an
     * unreferenced listener could be collected mid-test.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener statusListener;

    @Before
    public void setUp() {
        AppHost.reset();
        // Clears the static current playlist left by an earlier test, so SAVE and EXPAND start
        // with nothing to work on.
        Audio366366_PlaylistManager.setCurrentPlaylist(null);
        String b = P + "broadcast.";
        // Each broadcast becomes "suffix:status", with the status null when the extra is absent,
        // e.g. "PLAYLIST_NOT_LOADED:STALE" or "PLAYLIST_SAVED:null".
        AppHost.listen(i -> events.add(i.getAction().replace(b, "") + ":" + i.getStringExtra(X + "STATUS")),
                b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED",
                b + "ERROR");
        // Every persisted status, with what isLoadingOrExpanding (L) and isSavingOrExpanding (S) say.
        statusListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Example: status LOADING with isLoadingOrExpanding true and isSavingOrExpanding
                // false records "LOADINGL"; EXPANDING with both true records "EXPANDINGLS".
                events.add(Audio366366_PlaylistManager.readStatus(app)
                        + (Audio366366_PlaylistManager.isLoadingOrExpanding(app) ? "L" : "")
                        + (Audio366366_PlaylistManager.isSavingOrExpanding(app) ? "S" : ""));
            }
        };
        // Listening on the manager's own preferences file is what lets the test see statuses that
        // last only during one intent.
        app.getSharedPreferences(P.substring(0, P.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(statusListener);
    }

    private Audio366366_PlaylistManager manager() {
        // A fresh manager each call, so cancellation on one instance does not leak into other
        // runs.
        return Robolectric.buildService(Audio366366_PlaylistManager.class).create().get();
    }

    private List<String> run(Audio366366_PlaylistManager manager, Intent intent) {
        // Clearing first drops setUp noise and earlier runs, so each result holds only this
        // intent's trail.
        events.clear();
        // Called directly rather than through startService, so all work finishes on the test
        // thread before the looper is idled.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Copied so the returned list is unaffected by the next run's clear.
        return new ArrayList<String>(events);
    }

    private List<String> run(Intent intent) {
        return run(manager(), intent);
    }

    private static Intent intent(String action, String fileName) {
        Intent i = new Intent(P + "action." + action);
        // The FILENAME extra is left out for null, which is how the tests reach the no-file-name
        // save errors.
        if (fileName != null) {
            i.putExtra(X + "FILENAME", fileName);
        }
        return i;
    }

    private static Intent expand(String fileName) {
        // SAVE_AFTER_EXPANDING makes one EXPAND intent also write the file; the four array ids
        // name the resources the tracks are built from.
        return intent("EXPAND", fileName).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio366366_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio366366_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio366366_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio366366_track_types);
    }

    private static AudioItem item(String uri, AudioItem.Type type, String genre) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        // Title and description derive from the uri, so every item differs and the equality check
        // on items catches a swapped field.
        item.title = "t " + uri;
        item.description = "d " + uri;
        item.artist = "artist";
        item.album = "album";
        item.genre = genre;
        item.type = type;
        return item;
    }

    @Test
    public void saveThenLoadRoundTripsThePlaylistAndLoadReportsEachOutcome() throws Exception {
        Playlist p = new Playlist();
        p.id = "Audio366366/playlist_0";
        p.name = "n";
        p.title = "T";
        p.description = "D";
        p.category = "C";
        p.assetFolder = "sounds";
        p.version = 3;
        p.items.add(item("a.wav", AudioItem.Type.ASSET, null));
        // A live stream with a genre beside an asset without one, so both nullable and non-null
        // genres round-trip.
        p.items.add(item("http://127.0.0.1/s", AudioItem.Type.LIVE_STREAM, "g"));
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.ownerClassName = Audio366366.class.getName();
        p.shuffleHistory.addAll(Arrays.asList(1, 0));
        // Index 1 is expected back literally after loading, below.
        p.setCurrentIndex(1);
        Audio366366_PlaylistManager.setCurrentPlaylist(p);
        assertEquals(Arrays.asList("SAVINGS", "SAVED", "PLAYLIST_SAVED:null"), run(intent("SAVE", FILE)));

        Audio366366_PlaylistManager.setCurrentPlaylist(null);
        // createLoadIntent sets no maximum age, so the just-written file loads as FRESH and
        // becomes the current playlist.
        assertEquals(Arrays.asList("LOADINGL", "FRESH", "PLAYLIST_LOADED:null"),
                run(Audio366366_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist q = Audio366366_PlaylistManager.getCurrentPlaylist();
        assertTrue(q.matches(p));
        assertEquals(Arrays.asList(p.name, p.title, p.description, p.category, p.assetFolder, p.version,
                        p.items, p.sortOrder, p.shuffleMode, p.advanceMode, p.repeatMode, 1, p.shuffleHistory),
                Arrays.asList(q.name, q.title, q.description, q.category, q.assetFolder, q.version,
                        q.items, q.sortOrder, q.shuffleMode, q.advanceMode, q.repeatMode, q.getCurrentIndex(),
                        q.shuffleHistory));
        // The item travels in intents and saved state as a Parcelable.
        Parcel parcel = Parcel.obtain();
        // Writes and rereads the loaded live-stream item to check the Parcelable form keeps every
        // field equal.
        q.getItem(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(p.getItem(1), AudioItem.CREATOR.createFromParcel(parcel));

        // Sleeping 20 ms makes the file older than the 10 ms maximum age below, so that load
        // reports STALE and loads nothing.
        Thread.sleep(20);
        assertEquals(Arrays.asList("LOADINGL", "STALE", "PLAYLIST_NOT_LOADED:STALE"),
                run(intent("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        assertEquals(Arrays.asList("LOADINGL", "NOT_FOUND", "PLAYLIST_NOT_LOADED:NOT_FOUND"),
                run(intent("LOAD", "missing.json")));
        // An empty file name ends in the general ERROR broadcast, while the truncated JSON below
        // ends in PLAYLIST_NOT_LOADED, both with status ERROR_LOADING.
        assertEquals(Arrays.asList("LOADINGL", "ERROR_LOADING", "ERROR:ERROR_LOADING"), run(intent("LOAD", "")));
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{\"id\": [".getBytes());
        out.close();
        assertEquals(Arrays.asList("LOADINGL", "ERROR_LOADING", "PLAYLIST_NOT_LOADED:ERROR_LOADING"),
                run(intent("LOAD", FILE)));
        // Every failed load leaves the playlist from the good load in place.
        assertSame(q, Audio366366_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheTracksIntoTheCurrentPlaylistAndSavesIt() {
        // With no current playlist (cleared in setUp) both saving and expanding fail with an ERROR
        // broadcast.
        assertEquals(Arrays.asList("SAVINGS", "ERROR_SAVING", "ERROR:ERROR_SAVING"), run(intent("SAVE", FILE)));
        assertEquals(Arrays.asList("EXPANDINGLS", "ERROR_EXPANDING", "ERROR:ERROR_EXPANDING"), run(expand(FILE)));

        // A skeleton holding only a key and a repeat mode; expanding must keep both and fill the
        // tracks in.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.key = "Audio366366/playlist_0";
        skeleton.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Audio366366_PlaylistManager.setCurrentPlaylist(skeleton.build());
        // A running player on this playlist is handed the expanded one.
        ServiceController<SoundboardService> player = Robolectric.buildService(SoundboardService.class).create();
        // A separate object built from the same skeleton, so the assertSame below shows the player
        // was handed the expanded instance.
        player.get().setPlaylist(skeleton.build());
        // Statuses come in sequence (expand, then save) before either broadcast is delivered by
        // the looper idle.
        assertEquals(Arrays.asList("EXPANDINGLS", "EXPANDED", "SAVINGS", "SAVED", "PLAYLIST_EXPANDED:null",
                "PLAYLIST_SAVED:null"), run(expand(FILE)));
        Playlist p = Audio366366_PlaylistManager.getCurrentPlaylist();
        assertEquals("Audio366366/playlist_0", p.id);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        // Four tracks from the resource arrays; index 3 is the laser charge sound.
        assertEquals(4, p.size());
        assertEquals("Laser Charge", p.getItem(3).title);
        assertEquals("laser_charge.wav", p.getUri(3));
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertSame(p, player.get().getPlaylist());
        player.destroy();

        // Saving after expanding with no file name, and saving with no file name.
        assertEquals(Arrays.asList("EXPANDINGLS", "EXPANDED", "ERROR_SAVING", "PLAYLIST_EXPANDED:null",
                "ERROR:ERROR_SAVING"), run(expand(null)));
        // Both paths without a file name: expansion still succeeds, and only the save step reports
        // ERROR_SAVING.
        assertEquals(Arrays.asList("SAVINGS", "ERROR_SAVING", "ERROR:ERROR_SAVING"), run(intent("SAVE", null)));
    }

    @Test
    public void cancelStopsLoadAndExpandOfThatManager() {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.key = "Audio366366/playlist_0";
        Playlist current = skeleton.build();
        Audio366366_PlaylistManager.setCurrentPlaylist(current);
        // Writes the file so the cancelled load below still finds it and reaches FRESH before
        // cancelling.
        run(intent("SAVE", FILE));

        Audio366366_PlaylistManager manager = manager();
        // Cancelling through onStartCommand on the same instance; both following intents on this
        // manager are cancelled.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        // Loading gets as far as FRESH, whereas expanding stops before any EXPANDED status.
        assertEquals(Arrays.asList("LOADINGL", "FRESH", "CANCELLED_LOADING", "ERROR:CANCELLED_LOADING"),
                run(manager, Audio366366_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(Arrays.asList("EXPANDINGLS", "CANCELLED_EXPANDING", "ERROR:CANCELLED_EXPANDING"),
                run(manager, expand(FILE)));
        assertSame(current, Audio366366_PlaylistManager.getCurrentPlaylist());
        // The skeleton was built with no tracks, and size 0 shows the cancelled expand added none.
        assertEquals(0, current.size());
    }
}
