/*
 * Tests SoundboardService as Audio366366 drives it. setUp resets AppHost, makes every media source
 * last 2000 ms except MISSING, and records each STATE_CHANGED broadcast as "action state" in
 * broadcasts. open() binds the services, builds the soundboard, and keeps svc and activity for the
 * helpers. The helpers tap rows, click controls, send service intents straight to onStartCommand,
 * and move the main looper clock. Track time therefore passes only through advance(), and the
 * expected titles follow the four-sound playlist order.
 */
package com.evretec.laser.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The media info provider returns null for this source, so preparing it fails.
     */
    private static final String MISSING = "http://localhost/missing.mp3";
    /**
     * command() appends an action name such as "SKIP" to this prefix.
     */
    private static final String SOUNDBOARD = "com.evretec.laser.sounds.soundboard.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so this list starts empty every time.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private SoundboardService svc;
    private ActivityController<Audio366366> controller;
    private Audio366366 activity;

    @Before
    public void setUp() {
        AppHost.reset();
        // Every sound lasts 2 s and prepares at once; the unknown URL has no media.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(MISSING))
                ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The prefix is stripped so entries read like "STATE_CHANGED Playing".
        AppHost.listen(i -> broadcasts.add(i.getAction().replace("com.evretec.laser.sounds.broadcast.", "")
                + " " + i.getStringExtra("com.evretec.laser.sounds.extra.STATE")),
                "com.evretec.laser.sounds.broadcast.STATE_CHANGED");
    }

    /** Opens the soundboard with its playlist and a bound SoundboardService. */
    private void open() {
        // The services must be bound before service() fetches SoundboardService and before the
        // activity binds to it.
        AppHost.bindables();
        svc = AppHost.service(SoundboardService.class);
        controller = Robolectric.buildActivity(Audio366366.class).setup();
        activity = controller.get();
        AppHost.run();
    }

    private void idle() {
        // idle() runs tasks already due without moving the clock, while advance() moves the clock
        // and runs what falls due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tapRow(int index) {
        RecyclerView rv = activity.findViewById(R.id.recycler);
        // Measuring and laying out at 1000x2000 makes the rows exist as children, so
        // getChildAt(index) finds them.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(index).performClick();
        AppHost.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.run();
    }

    private void command(String action) {
        // onStartCommand is called directly with flags and startId 0, skipping service start-up.
        svc.onStartCommand(new Intent(SOUNDBOARD + action), 0, 0);
        idle();
    }

    private String title() {
        return svc.getCurrentItem().title;
    }

    @Test
    public void tappingARowPlaysItsSoundAndTappingAgainRestartsIt() {
        open();
        tapRow(1);
        assertTrue(svc.isPlaying() && !svc.isStreaming());
        assertEquals("laser_beam.wav", svc.getCurrentItem().uri);
        assertEquals("Laser Beam (playing)", NotificationCompat.getContentTitle(
                shadowOf(svc).getLastForegroundNotification()));
        assertTrue(broadcasts.contains("STATE_CHANGED Playing"));

        // After 1200 ms the position is at least 1000; tapping the same row again restarts it, so
        // the position falls below 500.
        advance(1200);
        assertTrue(svc.getCurrentPosition() >= 1000);
        tapRow(1);
        assertTrue(svc.isPlaying());
        assertTrue(svc.getCurrentPosition() < 500);
    }

    @Test
    public void controlsAndServiceActions() {
        open();
        click(R.id.play);
        assertTrue(svc.isPlaying());
        // Play with nothing chosen starts the first sound.
        assertEquals("Laser Blast", title());
        advance(800);
        click(R.id.pause);
        assertTrue(svc.isPaused());
        click(R.id.play);
        // Resuming keeps the 800 ms already played instead of starting over.
        assertTrue("resumes where it paused", svc.isPlaying() && svc.getCurrentPosition() >= 800);
        click(R.id.next);
        assertEquals("Laser Beam", title());
        assertTrue(svc.isPlaying());
        click(R.id.prev);
        assertEquals("Laser Blast", title());
        click(R.id.prev);
        assertEquals("no track before the first with repeat off", "Laser Blast", title());
        click(R.id.stop);
        assertTrue(svc.isStopped());
        assertTrue(shadowOf(svc).isForegroundStopped());

        // The service commands also work after stop: SKIP and REWIND move between the first two
        // sounds.
        command("SKIP");
        assertEquals("Laser Beam", title());
        command("REWIND");
        assertEquals("Laser Blast", title());
        command("PAUSE_IF_PLAYING");
        assertTrue(svc.isPaused());
        // A second PAUSE_IF_PLAYING does nothing because playback is already paused.
        command("PAUSE_IF_PLAYING");
        command("PLAY_IF_PAUSED");
        assertTrue(svc.isPlaying());
        command("STOP");
        // From stopped, neither PLAY_IF_PAUSED nor PAUSE changes the state; only PLAY starts
        // playback again.
        command("PLAY_IF_PAUSED");
        command("PAUSE");
        assertTrue("stopped stays stopped", svc.isStopped());
        command("PLAY");
        assertTrue(svc.isPlaying());

        // The URL action takes the stream from the intent data and its display title from the
        // TITLE extra.
        Intent url = new Intent(SOUNDBOARD + "URL", Uri.parse("http://localhost/stream.mp3"));
        url.putExtra("com.evretec.laser.sounds.extra.TITLE", "Live");
        svc.onStartCommand(url, 0, 0);
        idle();
        assertTrue(svc.isPlaying() && svc.isStreaming());
        assertEquals("Live", svc.getNowPlayingText());
        assertEquals("Live", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // With MISSING there is no media, so playback stops and the title view shows an error
        // naming the URL.
        svc.onStartCommand(new Intent(SOUNDBOARD + "URL", Uri.parse(MISSING)), 0, 0);
        idle();
        assertTrue(svc.isStopped());
        assertEquals("Could not play http://localhost/missing.mp3.",
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void noisyPausesAndFocusIsTakenAndGivenBack() {
        open();
        tapRow(0);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Playing requests audio focus with the service's own request, and nothing has been
        // abandoned yet.
        assertNotNull(shadowOf(am).getLastAudioFocusRequest());
        assertEquals(svc.getFocusRequest(), shadowOf(am).getLastAudioFocusRequest().audioFocusRequest);
        assertNull(shadowOf(am).getLastAbandonedAudioFocusRequest());

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(svc.isPaused());

        // This gain follows a noisy pause, not a transient loss, so playback stays paused.
        svc.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue("a gain resumes only after a transient loss", svc.isPaused());
        command("PLAY");
        svc.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(svc.isPaused());
        svc.focusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(svc.isPlaying());

        click(R.id.stop);
        // Stopping gives back the same focus request that was taken.
        assertEquals(svc.getFocusRequest(), shadowOf(am).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void repeatModesCyclePersistAndActAtTheEndOfATrack() {
        open();
        // Each click moves the mode one step, OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and
        // toasts the new mode.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc.getRepeatMode());
        tapRow(2);
        // 2100 ms is past the 2000 ms duration, so the sound completes and the repeat mode decides
        // what plays next.
        advance(2100);
        assertTrue(svc.isPlaying());
        assertEquals("ONE_TRACK repeats", "Laser Zap", title());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        advance(2100);
        assertEquals("moves on", "Laser Charge", title());
        // From the last sound, ALL_TRACKS wraps to the first, e.g. Laser Charge to Laser Blast.
        advance(2100);
        assertEquals("ALL_TRACKS wraps", "Laser Blast", title());
        assertTrue(svc.isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, svc.getRepeatMode());
        // Row 3 is the last sound, so with repeat off it ends in stopped.
        tapRow(3);
        advance(2100);
        assertTrue("OFF stops after the last track", svc.isStopped());

        // The overflow menu items set a mode directly instead of stepping through the cycle.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, svc.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, svc.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());

        // The activity is torn down and AppHost reset, so the mode read after open() must come
        // from stored state.
        controller.pause().stop().destroy();
        AppHost.reset();
        open();
        assertEquals("the mode survives a restart", Playlist.RepeatMode.ALL_TRACKS, svc.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void seekBarTimeAndTitleFollowPlayback() {
        open();
        tapRow(1);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        TextView time = activity.findViewById(R.id.time_current);
        // The seek bar's maximum is the sound's 2000 ms duration.
        assertEquals(2000, seekBar.getMax());
        assertEquals("Laser Beam", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        advance(1100);
        assertTrue(seekBar.getProgress() >= 1000);
        // After 1100 ms the time shows whole seconds only, so it reads "0:01".
        assertEquals("0:01", time.getText().toString());

        // fromUser true makes the listener seek the player to 300 ms, so the time text falls back
        // to "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 300, true);
        idle();
        assertTrue(svc.getCurrentPosition() >= 300 && svc.getCurrentPosition() < 1000);
        assertEquals("0:00", time.getText().toString());

        // While paused the time text blinks: hidden after 500 ms, shown again at 1000 ms.
        click(R.id.pause);
        advance(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        advance(500);
        click(R.id.play);
        assertEquals("blinking ends when playing again", View.VISIBLE, time.getVisibility());
        advance(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void leavingTheScreenStopsPlayback() {
        open();
        tapRow(0);
        // Each of userLeaving, pause and destroy stops playback, while a PLAY sent after stop
        // still plays.
        controller.userLeaving();
        AppHost.run();
        assertTrue(svc.isStopped());

        tapRow(0);
        controller.pause();
        AppHost.run();
        assertTrue(svc.isStopped());

        controller.stop();
        command("PLAY");
        assertTrue(svc.isPlaying());
        controller.destroy();
        AppHost.run();
        assertTrue(svc.isStopped());
    }
}
