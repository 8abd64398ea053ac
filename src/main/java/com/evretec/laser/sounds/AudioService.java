package com.evretec.laser.sounds;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;

// SKELETON (area D): signatures only, to be completed.
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    enum FocusState { NO_FOCUS, HAS_FOCUS }

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }

        boolean requestFocus(AudioFocusRequest request) {
            return false;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return false;
        }

        boolean requestStreamFocus(int durationHint) {
            return false;
        }

        boolean abandonStreamFocus() {
            return false;
        }
    }

    FocusState focusState = FocusState.NO_FOCUS;
    FocusChangeListener focusChangeListener;
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControls playerControls;
    public int updateMode;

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

    AudioAttributes getAudioAttributes() {
        return null;
    }

    void setPlaybackState(PlaybackState state) {
    }

    void showNotification(String text) {
    }

    void updateNotification() {
    }

    String getTitle() {
        return "";
    }

    void play(Intent intent) {
    }

    void pause(boolean fromUser) {
    }

    void skip() {
    }

    void stop() {
    }

    void rewind() {
    }

    void playUrl(Intent intent) {
    }

    void pauseIfPlaying() {
    }

    void playIfPaused(Intent intent) {
    }

    public Playlist getPlaylist() {
        return null;
    }

    public void setPlaylist(Playlist playlist) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public int getCurrentPosition() {
        return -1;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasCurrentTrack() {
        return false;
    }

    public String getNowPlayingText() {
        return "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public ArrayList<Integer> getShuffleHistory() {
        return null;
    }

    public void stopPlayback() {
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    public String getNextAction() {
        return getSkipAction();
    }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
