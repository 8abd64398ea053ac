/*
 * Opens the Audio366366 soundboard under Robolectric and drives its item context menu and options
 * menu to check setting ringtone, notification and alarm sounds, sharing, and the track-info
 * dialog. Every test starts from the playlist the activity received through the playlist manager,
 * four tracks read from a private field by reflection. Context menu groups map to actions as the
 * tests use them: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, with the item's
 * position as the entry id. Ringtone choices start SetRingtoneService, which the helpers run
 * synchronously and judge by its single broadcast, the file copied to public storage and the media
 * store insert. Track info runs an AsyncTask that reads metadata through Robolectric's retriever
 * shadow, or for a live stream a status page from a local HTTP server.
 */
package com.evretec.laser.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTrackInfoTest {
    /**
     * The single runtime permission the ringtone flow asks for.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio366366 activity;
    private Playlist playlist;

    @Before
    public void openSoundboard() throws Exception {
        // Mounted storage lets the service copy sounds into the public directories; one test later
        // makes it read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A media store that takes _data, as a device does for this app (target 28); Robolectric's
        // fake provider follows scoped storage. Inserts are recorded by ShadowContentResolver.
        ShadowContentResolver.registerProviderInternal("media", null);
        AppHost.reset();
        AppHost.bindables();
        activity = Robolectric.buildActivity(Audio366366.class).setup().get();
        // The playlist arrives through the playlist manager (LOAD, EXPAND, SAVE).
        AppHost.run();
        // Private field, so read by reflection; tests below change this same instance's items in
        // place.
        playlist = (Playlist) field("playlist").get(activity);
        assertEquals(4, playlist.size());
    }

    @Test
    public void ringtoneAsksForRightsThenSetsDefault() throws Exception {
        // Denying the write-settings app op sends the ringtone choice through the rationale dialog
        // rather than straight to the service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Group 1 is offered here because the default telephony has a phone type; with
        // PHONE_TYPE_NONE it is hidden.
        assertTrue(offers(1));
        // Ringtone for item 1, the laser beam track checked at the end.
        select(1, 1);
        // Without the write-settings right: rationale, OK opens the system settings screen.
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The activity's request code for the settings screen; receiveResult below routes the
        // result back under it.
        assertEquals(50, settings.requestCode);
        // Back with the right: the storage permission is asked.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app op is allowed before the result arrives, so the activity moves on to the storage
        // permission instead of asking again.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // Nothing has started the service while storage is still ungranted.
        assertNull(nextService());
        shadowOf(app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant result starts the service; assertSet picks it up through nextService.
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "laser_beam.wav", "Laser Beam");
    }

    @Test
    public void notificationAndAlarmWithRightsGoStraightToServiceWhichReportsErrors() throws Exception {
        // With storage granted and the default app op, each choice starts the service with no
        // dialog.
        shadowOf(app).grantPermissions(STORAGE);
        select(2, 2);
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "laser_zap.wav", "Laser Zap");
        select(3, 3);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "laser_charge.wav", "Laser Charge");
        // A sound that is not in the assets (here: under a folder) sets nothing and reports ERROR.
        Intent i = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, playlist.getItem(0))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "sounds")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Exactly one broadcast comes back, and it is the error rather than RINGTONE_SET.
        assertEquals(SetRingtoneService.BROADCAST_ERROR, runRingtoneService(i));
        // Nothing earlier in this test set a ringtone, so null shows the failed run set none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamMissingStorageAndNoTelephonyAreRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        // No phone type: the ringtone group is hidden, and choosing it anyway only shows the wifi
        // toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offers(1));
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Item 0 is now a live stream, which the notification choice refuses with its own toast.
        playlist.getItem(0).type = AudioItem.Type.LIVE_STREAM;
        select(2, 0);
        assertEquals("A live stream cannot be set as notification sound.", ShadowToast.getTextOfLatestToast());
        // Read-only storage refuses the alarm for item 1, which is an ordinary track.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        select(3, 1);
        assertEquals("No shared storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started the service.
        assertNull(nextService());
    }

    @Test
    public void shareFromOptionsAndContextMenuSendsListeningTo() throws Exception {
        // ContextMenuBuilder serves only as a Menu that makes a MenuItem with the share id for the
        // options handler.
        activity.onOptionsItemSelected(new ContextMenuBuilder(activity).add(0, R.id.share, 0, ""));
        assertEquals("Listening to Laser Soundboard", sentText());
        // The context entry is hidden, and its handler does nothing, until shareAllowed is set
        // (the app's configuration flag, false in this app).
        assertFalse(offers(4));
        // While hidden, selecting the entry starts no activity at all.
        select(4, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        field("shareAllowed").set(activity, true);
        assertTrue(offers(4));
        select(4, 2);
        // The context entry shares the chosen track's title, here item 2.
        assertEquals("Listening to Laser Zap", sentText());
    }

    @Test
    public void trackInfoOfAssetAndUrlReadFromTheFile() throws Exception {
        // Every file-descriptor source becomes the key "asset", so metadata registered under that
        // key is what the asset item reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Blast!");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ray");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lasers");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Effects");
        Dialog info = trackInfo(0);
        assertEquals("Blast!", text(info, R.id.title_text));
        assertEquals("Ray", text(info, R.id.artist_text));
        assertEquals("Lasers", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // The genre is shown in the description view.
        assertEquals("Effects", text(info, R.id.description_text));
        closeTrackInfo();

        String url = "http://127.0.0.1:9/beam.mp3";
        // The item's uri becomes a URL so metadata is looked up under that string instead of a
        // file descriptor.
        playlist.getItem(1).uri = url;
        playlist.getItem(1).type = AudioItem.Type.URL;
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far Beam");
        info = trackInfo(1);
        assertEquals("Far Beam", text(info, R.id.title_text));
        // Only a title was registered for the URL, so the artist view is hidden rather than left
        // empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfLiveStreamReadsStatusPageAndCancelStopsIt() throws Exception {
        // Holds the server's reply until after the cancel, so the task is still waiting on the
        // network when it is cancelled.
        CountDownLatch answer = new CountDownLatch(1);
        List<String> paths = new ArrayList<>();
        // Port 0 lets the system pick a free port, read back below for the stream uri.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records every requested path so the test can check what the activity fetched and how
            // often.
            paths.add(exchange.getRequestURI().getPath());
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // The assertions below show the fields used: 12 listeners, 40 peak, 100 maximum, 9
            // unique, 128 kbps, and the text after the sixth comma as the song.
            byte[] body = "<html><body>12,1,40,100,9,128,Ray, Live at Home</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            AudioItem item = playlist.getItem(0);
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            item.type = AudioItem.Type.LIVE_STREAM;
            // Cancelling the progress dialog cancels the task; its late answer shows nothing.
            select(6, 0);
            // The activity keeps its running track-info task in this field; it is read before
            // cancelling.
            AsyncTask<?, ?, ?> task = activity.trackInfoTask;
            Dialog progress = ShadowDialog.getLatestDialog();
            progress.cancel();
            idle();
            assertTrue(task.isCancelled());
            answer.countDown();
            // Polls for up to 500 rounds of 10 ms, idling each time so main-thread callbacks of
            // the finishing task can run.
            for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
                Thread.sleep(10);
                idle();
            }
            assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
            // The late answer showed no new dialog, so the cancelled progress dialog is still the
            // latest and no track info is marked as showing.
            assertTrue(ShadowDialog.getLatestDialog() == progress && !activity.showingTrackInfo);

            // The latch is already released, so this second request is answered at once.
            Dialog info = trackInfo(0);
            // One request from the cancelled task and one from this one, both to the same page.
            assertEquals("[/7.html, /7.html]", paths.toString());
            String crlf = System.getProperty("line.separator");
            // The playlist title, a blank line, then the song text from the status page.
            assertEquals("Laser Blast" + crlf + crlf + "Ray, Live at Home", text(info, R.id.title_text));
            assertEquals("Stream is online" + crlf + "Listeners: 12 (9 unique)" + crlf + "Peak listeners: 40"
                    + crlf + "Maximum listeners: 100" + crlf + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
            // Clears the managed dialog so the request after the server stops builds a fresh one.
            closeTrackInfo();
        } finally {
            // In finally so the port is released even when an assertion fails.
            server.stop(0);
        }
        // A server that is gone gives the empty metadata: no stream section.
        Dialog info = trackInfo(0);
        // With no server the fetch fails and only the playlist title remains.
        assertEquals("Laser Blast", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Robolectric prepares a managed dialog only when it creates it, so the next one is new. */
    private void closeTrackInfo() {
        activity.removeDialog(2);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private Dialog trackInfo(int position) throws Exception {
        // Waits up to 10 s for the background task, then idles so its main-thread completion shows
        // the dialog.
        select(6, position);
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        task.get(10, TimeUnit.SECONDS);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertSet(int type, String dir, String flag, String file, String title) {
        // Runs the service that the preceding step started; a null here means none was started.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, runRingtoneService(nextService()));
        // The sound must be copied into the public directory of its type and be non-empty.
        File copy = new File(Environment.getExternalStoragePublicDirectory(dir), file);
        assertTrue(copy.length() > 0);
        List<?> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The last insert is the one this service run made, since inserts accumulate across the
        // test.
        ContentValues values = ((ShadowContentResolver.InsertStatement)
                inserts.get(inserts.size() - 1)).getContentValues();
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(values.getAsBoolean(flag));
        // The default for this type must now point at an item under the external audio content
        // uri.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type).toString()
                .startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    private String runRingtoneService(Intent intent) {
        List<String> got = new ArrayList<>();
        // Registered per call, so it collects only broadcasts from this run of the service.
        AppHost.listen(i -> got.add(i.getAction()), SetRingtoneService.BROADCAST_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ERROR);
        // onHandleIntent is called directly, so the work finishes here on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle();
        // Exactly one outcome broadcast per run, success or error.
        assertEquals(1, got.size());
        return got.get(0);
    }

    private boolean offers(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the menu for item 0; a group exists only if the activity added at least one entry
        // to it.
        activity.onCreateItemContextMenu(menu, 0);
        return menu.findGroupIndex(group) >= 0;
    }

    /** A context menu entry as onCreateItemContextMenu adds it: the group, the position as id. */
    private void select(int group, int position) {
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, ""));
    }

    private String sentText() {
        // Fails on null if nothing was started, which is what a hidden share entry would cause.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private Intent nextService() {
        // Idles first so a service start posted to the main looper has happened before it is read.
        idle();
        return shadowOf(app).getNextStartedService();
    }

    private static Field field(String name) throws Exception {
        Field f = Audio366366.class.getDeclaredField(name);
        // The fields read this way are private to the activity.
        f.setAccessible(true);
        return f;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
