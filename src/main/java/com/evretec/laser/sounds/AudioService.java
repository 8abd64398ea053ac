/*
 * Plays playlist tracks through one MediaPlayer that is rebuilt for each new track, and reports
 * state changes, track changes, seeks and errors by local broadcast. play, skip, rewind and
 * playUrl all funnel into playItem, which chooses the data source and prepares the player
 * asynchronously. playbackState is the single record of where playback stands: setPlaybackState
 * drives the player from it, playerControls gate seeking on it, and the focus listener pauses and
 * resumes through it. A static reference to the running service lets the playlist manager swap in
 * a reloaded playlist on the main thread.
 */
package com.evretec.laser.sounds;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * A bound and started service playing a playlist's tracks through one MediaPlayer: from the
 * assets, from a file in the download cache, or from a URL. Subclasses name the intent actions
 * and handle focus; this class sends the broadcasts the player screen listens for.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    enum FocusState { NO_FOCUS, HAS_FOCUS }

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String BROADCAST = "com.evretec.laser.sounds.broadcast.";
    private static final String EXTRA = "com.evretec.laser.sounds.extra.";
    private static final String CHANNEL_ID = "audio_player";
    // The shared cache file the soundboard selects in AudioCacheService.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, which playlists loaded or expanded by the manager are handed to. */
    private static AudioService instance;

    class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Set only when a transient loss paused playing audio, so a later gain resumes that pause
         * but never one the user made.
         */
        private boolean pausedForTransientLoss;

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Trace: while playing, LOSS_TRANSIENT pauses and sets the flag, then GAIN resumes and
            // clears it. A permanent LOSS pauses without setting the flag, so a following GAIN
            // leaves playback paused. A duckable loss also pauses rather than lowering the volume.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    focusState = FocusState.NO_FOCUS;
                    pause(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (isPlaying()) {
                        pausedForTransientLoss = true;
                        pause(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (pausedForTransientLoss && isPaused()) {
                        setPlaybackState(PlaybackState.Playing);
                    }
                    pausedForTransientLoss = false;
                    break;
                default:
                    break;
            }
        }

        /**
         * The AudioFocusRequest pair is the API level 26 form; the stream pair below registers
         * this listener directly. Each returns true only when the request is granted.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestStreamFocus(int durationHint) {
            return audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonStreamFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }
    }

    FocusState focusState = FocusState.NO_FOCUS;
    FocusChangeListener focusChangeListener;
    PlaybackState playbackState = PlaybackState.Stopped;
    public int updateMode;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only when the player was given the item's uri directly rather than an asset or a cached
     * file.
     */
    private boolean streaming;
    /**
     * Taken from the last play intent that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private NotificationCompat.Builder notificationBuilder;

    /** The player wrapper: seeking needs a prepared player. */
    PlayerControls playerControls = new PlayerControls() {
        @Override
        public boolean supports(PlayerActions action) {
            return mediaPlayer != null
                    && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
        }

        @Override
        public void seekTo(int positionMs) {
            // No check is made here; callers go through supports first, as seekTo below does.
            mediaPlayer.seekTo(positionMs);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", positionMs));
        }
    };

    abstract int getStreamType();

    abstract int getSourceType();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract AudioFocusRequest getFocusRequest();

    abstract void releaseFocus();

    abstract void requestFocus();

    protected abstract void onPlayStarted();

    protected abstract void onPlayPaused();

    protected abstract void onPlayStopped();

    protected abstract void onPlayCompleted();

    protected abstract void onTrackProgress(String source, long percent);

    protected abstract void onSourceChanged(String source);

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded so replacePlaylist can reach the running service; onDestroy clears it only if
        // no newer instance has replaced it.
        instance = this;
        focusChangeListener = new FocusChangeListener();
        // Android O and later require a channel before a notification can be posted; low
        // importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** Usage and content type come from getStreamType and getSourceType. */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(getStreamType())
                .setContentType(getSourceType())
                .build();
    }

    /** Playing starts the prepared player (after asking for focus) and Paused pauses it. */
    void setPlaybackState(PlaybackState state) {
        // A player that is already playing is not restarted; focus is requested before starting.
        if (state == PlaybackState.Playing && mediaPlayer != null && !mediaPlayer.isPlaying()) {
            requestFocus();
            mediaPlayer.start();
            onPlayStarted();
        } else if (state == PlaybackState.Paused && mediaPlayer != null) {
            mediaPlayer.pause();
            onPlayPaused();
        } else if (state == PlaybackState.Stopped) {
            // Stopped leaves the player alone; stopPlayback releases it before getting here.
            onPlayStopped();
        }
        // The state is recorded and broadcast in every case, including when no branch above
        // touched the player.
        playbackState = state;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED")
                .putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    void showNotification(String text) {
        // The builder is kept so updateNotification can repost it; startForeground keeps the
        // service running while playing.
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(true)
                .setShowWhen(false);
        startForeground(R.id.audio_player_notification, notificationBuilder.build());
    }

    void updateNotification() {
        // Does nothing until showNotification has run.
        if (notificationBuilder != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(R.id.audio_player_notification, notificationBuilder.build());
        }
    }

    String getTitle() {
        if (currentItem == null) {
            return "";
        }
        // Falls back to the uri when the item has no title.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    /**
     * TRACK_INDEX selects the playlist's track; without one the current track plays, or the first
     * when none has been chosen yet.
     */
    void play(Intent intent) {
        // Play commands are ignored until a playlist has been set.
        if (playlist == null) {
            return;
        }
        // Without PLAYER_TYPE the previous value is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // An absent TRACK_INDEX passes -1; if the playlist's index is still -1 afterwards,
        // playback starts at the first track.
        playlist.setCurrentIndex(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        playItem(playlist.getCurrentItem());
    }

    void pause(boolean fromUser) {
        // fromUser is not read. Only Playing moves to Paused, so a pause while Preparing or
        // Stopped has no effect.
        if (playbackState == PlaybackState.Playing) {
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void skip() {
        // playItem runs only when the playlist reports that it moved.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    void stop() {
        stopPlayback();
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /** Plays the intent's data URL, titled by its TITLE extra, outside the playlist. */
    void playUrl(Intent intent) {
        // Without a data URL the command is ignored.
        if (intent.getDataString() == null) {
            return;
        }
        // The item is not added to the playlist, so when it ends onCompletion finds it is not the
        // playlist's current track and stops.
        AudioItem item = new AudioItem();
        item.uri = intent.getDataString();
        item.title = intent.getStringExtra(EXTRA + "TITLE");
        item.type = AudioItem.Type.URL;
        playItem(item);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            setPlaybackState(PlaybackState.Playing);
        }
    }

    /**
     * The track already in the player carries on (resuming when paused); another track is loaded
     * and prepared, and onPrepared starts it.
     */
    private void playItem(AudioItem item) {
        if (item == null) {
            return;
        }
        // Tapping the track that is already loaded resumes it instead of reloading it. While it is
        // Preparing nothing is done, since starting an unprepared player would fail. A Stopped
        // service always rebuilds the player.
        if (mediaPlayer != null && playbackState != PlaybackState.Stopped
                && AudioItem.isSameTrack(item, currentItem)) {
            if (playbackState != PlaybackState.Preparing) {
                setPlaybackState(PlaybackState.Playing);
            }
            return;
        }
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Reads currentItem when the callback fires, so progress is reported against
                // whichever track is loaded at that moment.
                onTrackProgress(currentItem.uri, percent);
            }
        });
        // AudioAttributes exist from Lollipop on; older systems only accept a stream type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Sent before the source is set, so listeners learn of the new track even if loading it
        // fails.
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        try {
            // May be null when the shared cache map has not been registered yet; items then stream
            // from their uri.
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.assetFolder : null;
                // For example, folder "sounds" and uri "laser.mp3" open "sounds/laser.mp3"; with
                // no folder the uri is the asset path.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // The offset and length select the sound's slice of the asset file; the descriptor
                // is closed once the player has been given it.
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && cache.isCached(item.uri)) {
                mediaPlayer.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            // Preparing is recorded before prepareAsync, so a repeated play of the same track
            // meanwhile is ignored by the check above.
            setPlaybackState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any failure, such as a missing asset or a malformed uri, goes through onError, which
            // stops playback and broadcasts ERROR.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** At the end of a track the playlist's repeat mode picks the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlayCompleted();
        // The playlist advances only if the finished track is still its current one; a track
        // started by playUrl therefore ends playback.
        if (playlist != null && AudioItem.isSameTrack(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message names the track through getTitle, which falls back to the uri.
        String title = getTitle();
        stopPlayback();
        broadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the DEFAULT category, as the cache services' replies do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Tracks start only through play commands, which is what false asks for; no caller passes true. */
    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** -1 while no track is loaded. */
    public int getCurrentPosition() {
        // With no usable player the position is -1 while the duration is 0.
        return playerControls.supports(PlayerControls.PlayerActions.SEEK_TO) ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return playerControls.supports(PlayerControls.PlayerActions.SEEK_TO) ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int positionMs) {
        if (playerControls.supports(PlayerControls.PlayerActions.SEEK_TO)) {
            playerControls.seekTo(positionMs);
        }
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // Reflects the source chosen by the last playItem call.
        return streaming && currentItem != null;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        return currentItem != null ? getTitle() : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public ArrayList<Integer> getShuffleHistory() {
        return playlist != null ? playlist.shuffleHistory : null;
    }

    /** Releases the player and its focus and removes the notification. */
    public void stopPlayback() {
        // The player and focus are released and the notification removed before Stopped is
        // broadcast, so listeners see the final state last.
        releasePlayer();
        releaseFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    public String getNextAction() {
        return getSkipAction();
    }

    static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /**
     * Called from the playlist manager's worker thread: on the main thread, a playlist matching
     * the running service's one replaces it, on the track the service has loaded.
     */
    private static void replacePlaylist(final Playlist playlist) {
        // Posting to the main looper applies the swap on the thread that handles playback
        // commands; instance is read when the runnable runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || playlist == null || !playlist.matches(service.playlist)) {
                    return;
                }
                // The loop does not stop at a match, so if the loaded track appears at indexes 2
                // and 5 the new playlist ends on 5.
                for (int i = 0; i < playlist.size(); i++) {
                    if (AudioItem.isSameTrack(playlist.getItem(i), service.currentItem)) {
                        playlist.setCurrentIndex(i);
                    }
                }
                // The old playlist's repeat mode carries over, so a reload keeps the user's
                // choice; its shuffle mode is not copied.
                playlist.repeatMode = service.playlist.repeatMode;
                service.playlist = playlist;
            }
        });
    }
}
