/*
 * Soundboard media playback built on AudioService. onStartCommand routes intents carrying the
 * soundboard action strings to play, pause, skip, stop, rewind, URL playback and the conditional
 * pause and play calls. Audio focus is transient with ducking: on API 26+ it uses one lazily built
 * AudioFocusRequest, and on earlier versions it uses stream focus. focusState is shared by
 * requestFocus and releaseFocus, so each acts only on a change of state. A receiver registered in
 * onCreate and unregistered in onDestroy turns becoming-noisy broadcasts, such as headphones being
 * unplugged, into a pause.
 */
package com.evretec.laser.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once by getFocusRequest and reused, so abandoning focus passes the same object that
     * was used to request it.
     */
    protected AudioFocusRequest focusRequest = null;

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // The pause is dispatched by calling onStartCommand on this instance directly,
                // with flags and startId of zero, rather than by sending the intent through
                // startService.
                Intent noisy = new Intent("com.evretec.laser.sounds.soundboard.action.PAUSE", null, context, AudioService.class);
                noisy.putExtra("com.evretec.laser.sounds.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(noisy, 0, 0);
            }
        }
    };

    @Override
    final int getStreamType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    @Override
    final int getSourceType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    @Override
    public final String getPlayAction() {
        return "com.evretec.laser.sounds.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.evretec.laser.sounds.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.evretec.laser.sounds.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.evretec.laser.sounds.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.evretec.laser.sounds.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Transient may-duck focus lets other apps keep playing quietly. Because of
            // setWillPauseWhenDucked, focusChangeListener is notified instead of the system
            // ducking automatically, and delayed gain lets the request be granted later through
            // that listener.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusChangeListener).build();
        }
        return focusRequest;
    }

    @Override
    final void releaseFocus() {
        // focusState becomes NO_FOCUS only when the abandon call reports success, so a failed
        // release leaves HAS_FOCUS in place and a later call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(focusState == FocusState.HAS_FOCUS && focusChangeListener != null) {
                if (focusChangeListener.abandonFocus(getFocusRequest())) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        } else {
            if(focusState == FocusState.HAS_FOCUS && focusChangeListener != null) {
                if (focusChangeListener.abandonStreamFocus()) {
                    focusState = FocusState.NO_FOCUS;
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service, which clients in the same
        // process use to call it directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // register the BroadcastReceiver
        try{
            Context context = getApplicationContext();
            context.registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception err) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when registration in onCreate failed, and the catch absorbs it.
        try {
            Context context = getApplicationContext();
            context.unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state is set to Playing before the notification is shown, so the notification text
        // (title followed by the playing label in parentheses) matches the state.
        setPlaybackState(PlaybackState.Playing);
        showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // A null intent or an action matching none of the branches is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.evretec.laser.sounds.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if("com.evretec.laser.sounds.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.evretec.laser.sounds.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.evretec.laser.sounds.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.evretec.laser.sounds.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.evretec.laser.sounds.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.evretec.laser.sounds.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.evretec.laser.sounds.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    final void play(Intent intent) {
        // Replaying while a sound is already playing first seeks to 0, when the controls support
        // seeking, so super.play starts from the beginning.
        if (playbackState==PlaybackState.Playing) {
            if (playerControls != null && playerControls.supports(PlayerControls.PlayerActions.SEEK_TO)) {
                playerControls.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    final void requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when it is not already held. A refused or delayed grant
            // leaves focusState unchanged, so a later call retries.
            if (focusState != FocusState.HAS_FOCUS && focusChangeListener != null) {
                if (focusChangeListener.requestFocus(getFocusRequest())) {
                    focusState = FocusState.HAS_FOCUS;
                }
            }
        } else {
            if (focusState != FocusState.HAS_FOCUS && focusChangeListener != null) {
                if (focusChangeListener.requestStreamFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                    focusState = FocusState.HAS_FOCUS;
                }
            }
        }
    }

    /**
     * These playback hooks do nothing here and are final, so subclasses cannot add behaviour to
     * them.
     */
    @Override
    protected final void onPlayStarted() {

    }

    @Override
    protected final void onPlayPaused() {

    }

    @Override
    protected final void onPlayStopped() {

    }

    @Override
    protected final void onPlayCompleted() {

    }

    @Override
    protected final void onTrackProgress(String source, long percent) {

    }

    @Override
    protected final void onSourceChanged(String source) {
    }
}
