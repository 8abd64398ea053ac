/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Every request records a PlaylistStatus
 * through setStatus, which keeps it in a field and also commits it to shared preferences, so the
 * static isExpanding-style checks can read it from any context without a service instance. Loading
 * reads a PlaylistFile and accepts it only if it is fresh enough; expanding builds a new Playlist
 * from the static current playlist plus four string-array resources; saving writes the current or
 * just-expanded playlist to a named file. Successful loads and expansions replace the static
 * current playlist and notify AudioService. A cancel request is acted on in onStartCommand on the
 * main thread, setting flags that the worker checks between steps.
 */
package com.evretec.laser.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio366366_PlaylistManager extends IntentService {

    // -------------------------------------------------------------------
    // Intent API for IntentService.
    // -------------------------------------------------------------------

    // intent actions
    private static final String ACTION_LOAD =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.action.EXPAND";
    /**
     * The cancel action is handled as soon as it arrives in onStartCommand, not when the worker
     * thread reaches it, so it can interrupt a load or expansion already running.
     */
    private static final String ACTION_CANCEL =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.action.CANCEL";

    /**
     * Used both as a request extra and on outgoing broadcasts to name the file involved.
     */
    private static final String EXTRA_FILENAME =
            "com.evretec.laser.sounds.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.evretec.laser.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.evretec.laser.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Each of the four resource ids must name a string array; the arrays go to the expander in the
     * order files, titles, descriptions, track types.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.evretec.laser.sounds.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.evretec.laser.sounds.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.evretec.laser.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.evretec.laser.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * 24 * 60 * 60000 = 86,400,000 milliseconds.
     */
    protected static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60000; // 24 hours

    // broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS so receivers can tell a missing file (NOT_FOUND), an old file (STALE)
     * and a read error (ERROR_LOADING) apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for bad input, cancellation and failed expanding or saving; EXTRA_STATUS tells which,
     * and the file name and playlist id extras appear only when known.
     */
    private static final String BROADCAST_ERROR =
            "com.evretec.laser.sounds.Audio366366.PlaylistManager.broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name(), so a receiver can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.evretec.laser.sounds.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.evretec.laser.sounds.PlaylistManager.extra.PLAYLIST_ID";

    // -------------------------------------------------------------------
    // Constructors, static intent builders
    // -------------------------------------------------------------------

    public Audio366366_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio366366_PlaylistManager");
    }

    /**
     * Passes 0L as the maximum age, so the freshness check is skipped and any completely read file
     * is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio366366_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // -------------------------------------------------------------------
    // Instance and static variables
    // -------------------------------------------------------------------

    /** the playlist file used to read or write playlist data */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set for each expand request and kept afterwards, so onDestroy and onStartCommand, which run
     * on the main thread, can cancel it; volatile so the worker's write is seen there.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by onStartCommand on the main thread and read by the worker. Once set it stays set
     * for the life of this service instance, so later load and expand requests handled by it end
     * as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so they work only after onCreate
     * has run.
     */
    private LocalBroadcastManager broadcastManager;

    /** the current playlist state */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * the current playlist
     *
     * this value is updated when the playlist is successfully loaded
     * or expanded
     */
    private static Playlist currentPlaylist;


    /**
     * Returns null for a missing, unreadable, incomplete or stale file, setting the matching
     * status, and returns a Playlist only for a fresh one, which is also handed to AudioService.
     * Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms before the read
     * started, the age exceeds the limit, so the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // initialize
        Playlist playlist = null;

        // create a new playlist file
        playlistFile = new Playlist.PlaylistFile();

        try {
            // The time is taken before the read, so the time spent reading does not count towards
            // the playlist's age.
            long loadTimeIncludingSecs = System.currentTimeMillis();
            playlistFile.read(this, fileName);

            // only a completely read playlist file is used
            if (!playlistFile.isCancelled()
                    && playlistFile.fileState != Playlist.PlaylistFile.FileState.FAILED) {
                // check if the playlist file is fresh or stale
                long playlistAgeMillis = loadTimeIncludingSecs
                        - playlistFile.savedTimeMillis;
                // A negative age, meaning a saved time later than the current clock, is treated as
                // stale unless the check is turned off by a maximum age of zero or less.
                if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0
                            && playlistAgeMillis <= maxAgeMillis)) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);

                    // save the new playlist in the audio service instance
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch(FileNotFoundException e) {
            // A missing file gets its own status, so receivers can tell it from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Null is also returned when the read was cancelled; the caller then checks the cancel
        // flags to choose between the not-loaded broadcast and a cancellation error.
        return playlist;
    }

    /**
     * Reads the same preferences file and "STATUS" key that saveStatus writes, and returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // shared preferences holding the status
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "com.evretec.laser.sounds.Audio366366.PlaylistManager",
                        Context.MODE_PRIVATE);

        // read the status
        if ((sharedPreferences != null)
                && sharedPreferences.contains("STATUS")) {
            String playlistStatusName = sharedPreferences
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not an enum constant; the
            // stored value is always written from status.name() in saveStatus.
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }

        return playlistStatus;
    }

    /**
     * Returns the preferences file name used by readStatus and saveStatus, followed by a dot.
     */
    public static String getKeyPrefix() {
        return "com.evretec.laser.sounds.Audio366366.PlaylistManager.";
    }

    /**
     * The current playlist is static, so it is shared by every instance of this service and
     * outlives any one of them; expand and save requests both read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name counts as an error and no file is written. On
     * success the status becomes SAVED and the file name is broadcast; any IOException or bad
     * input leads to ERROR_SAVING and an error broadcast that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // save the playlist to file,
        // initialize
        boolean errorSaving = false;

        if ((playlist == null)
                || (fileName == null) || ("".equals(fileName))) {
            errorSaving = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // create a playlist file from the playlist
            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                playlistFile.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            }
            catch (IOException e) {
                e.printStackTrace();
                errorSaving = true;
            }
        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * The status is kept in memory for broadcastError's EXTRA_STATUS and also persisted, so the
     * static isExpanding, isLoadingOrExpanding and isSavingOrExpanding checks can read it without
     * a service instance. Call this before broadcastError, or the broadcast carries the previous
     * status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;


        // saveStatus uses commit, which writes synchronously, so the new value is readable through
        // readStatus by the time setStatus returns.
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the "STATUS" key is ever passed, matching what readStatus looks up.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // shared preferences holding the status
        SharedPreferences sharedPreferences = getSharedPreferences(
                        "com.evretec.laser.sounds.Audio366366.PlaylistManager",
                        Context.MODE_PRIVATE);

        // update the status
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString((key),
                        status.name());
                // commit blocks the worker thread until the preferences are written.
                editor.commit();
            }
        }
    }

    /**
     * Only non-null arguments become extras, so a receiver sees an absent extra rather than a null
     * one; expansion errors, for example, pass no file name.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks reflect the last status written to preferences, not whether a service instance
     * is currently running.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);

        return (playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    // -------------------------------------------------------------------
    // Service lifecycle methods
    // -------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers broadcasts only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished read as cancelled when the service is destroyed, except while
        // saving, and cancels an expander that is still started or running.
        if ((status != PlaylistStatus.SAVING)
                && (playlistFile != null)
            && ((playlistFile.fileState
                            == Playlist.PlaylistFile.FileState.STARTED)
                || (playlistFile.fileState
                            == Playlist.PlaylistFile.FileState.RUNNING))) {
            playlistFile.fileState
                    = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if ((playlistExpander != null) &&
                ((playlistExpander.expanderState
                        == Playlist.PlaylistExpander.ExpanderState.STARTED)
                        || (playlistExpander.expanderState
                        == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, and dispatches on the
     * intent action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // handle intents
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // initialize
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets this extra to 0, so the default applies only to
                // load intents built some other way.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        Audio366366_PlaylistManager
                                .DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty file name ends the request with ERROR_LOADING; with a null
                // name the error broadcast carries no file name extra.
                if ((fileName == null)
                        || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // load the playlist from file
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked after the load. The expander check also covers an
                // expander left over from an earlier expand request in this instance, so if that
                // one was cancelled this load is reported as cancelled too.
                if (!cancelled
                        && ((playlistFile == null)
                            || !playlistFile.isCancelled())
                        && ((playlistExpander == null)
                            || !playlistExpander.isCancelled())) {
                    // The not-loaded broadcast carries whatever status loadPlaylist set, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    if (playlist == null) {

                        // broadcast that the playlist was not loaded
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent
                                .putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent
                                .putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager
                                .sendBroadcast(playlistNotLoadedIntent);
                    }
                    // if the playlist was loaded
                    else {
                        // broadcast the playlist
                        if (playlist != null) {
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getCurrentPlaylist gets the new playlist.
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // save the loaded playlist as the current playlist
                            currentPlaylist = playlist;

                            playlistLoadedIntent
                                    .putExtra(EXTRA_FILENAME, fileName);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager
                                    .sendBroadcast(playlistLoadedIntent);
                        }
                    }
                } else {
                    // By now loadPlaylist may already have set FRESH and handed a playlist to
                    // AudioService; only the currentPlaylist update and the loaded broadcast are
                    // skipped.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // get the current playlist
                Playlist sourcePlaylist = currentPlaylist;

                // Expansion needs a playlist already loaded or set; without one the error
                // broadcast has neither file name nor playlist id.
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The source id is kept so that cancellation and error broadcasts name the
                // playlist that was being expanded.
                String playlistId = sourcePlaylist.id;

                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off whatever the extra says; a null name passes
                // this test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(fileName)
                                && intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                // initialize
                Playlist expandedPlaylist = null;

                // A cancel that arrived before this point stops the request before any resources
                // are read.
                if (cancelled) {
                    // cancel the expanding process
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // broadcast an error
                    broadcastError(null, sourcePlaylist.id);

                    return;
                }
                else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // create a (temporary) playlist expander
                        playlistExpander = new Playlist.PlaylistExpander
                             (sourcePlaylist.id, sourcePlaylist.title);

                        if (playlistExpander != null) {
                            // expand the current playlist using the resources
                            String[] fileNames =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(
                                            trackTypesResId);

                            // pass expanding arguments to playlist expander
                            playlistExpander.description = sourcePlaylist.description;
                            // The expanded playlist takes its description and playback modes from
                            // the source playlist.
                            playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
                            playlistExpander.repeatMode =
                                    sourcePlaylist.repeatMode;
                            playlistExpander.category = sourcePlaylist.category;


                            expandedPlaylist = playlistExpander.expand(fileNames, titles,
                                    descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // Cancellation wins over a result, so a cancelled expansion never replaces
                // currentPlaylist even if expand returned a playlist.
                if ((playlistExpander != null)
                        && playlistExpander.isCancelled()) {
                    // cancel the expanding process
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // broadcast an error
                    broadcastError(null, playlistId);

                    return;
                }
                else if (expandedPlaylist != null) {
                    // Order of steps: EXPANDED status, AudioService, currentPlaylist, broadcast,
                    // then the optional save, which moves the status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast the playlist
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent
                                .setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);

                        // save the expanded playlist as the current playlist
                        currentPlaylist = expandedPlaylist;

                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                        broadcastManager
                                .sendBroadcast(playlistExpandedIntent);
                    }

                    // save the new playlist if appropriate
                    if (saveAfterExpanding) {
                        // Saves the expanded playlist, which at this point is also
                        // currentPlaylist.
                        savePlaylist(expandedPlaylist,
                                fileName);
                    }
                }
                else {

                    // report the expanding error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // broadcast an error
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the arguments are checked; savePlaylist then sets SAVING
                // again or switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // save the current playlist in the specified file
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for every start request, so a cancel takes effect at once instead of
     * waiting behind the request the worker is handling. Unlike onDestroy, it marks the file
     * cancelled even during a save. stopSelf then leads to onDestroy, which cancels anything still
     * running.
     */
    @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if ((intent != null)
                    && ACTION_CANCEL
                    .equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.fileState
                            = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if ((playlistExpander != null)) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }

            // The superclass queues every intent for onHandleIntent, including the cancel intent,
            // which reaches the empty cancel branch there.
            return super.onStartCommand(intent, flags, startId);
        }
}
