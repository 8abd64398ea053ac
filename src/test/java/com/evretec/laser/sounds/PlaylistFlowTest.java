/*
 * Tests how Audio366366 builds its playlist through Audio366366_PlaylistManager intents.
 * runManager() drains the services the app has started and runs each manager intent at once on the
 * test thread. It records each intent as "action:status", so a test can read the load and expand
 * steps in order. setUp resets AppHost, clears the manager's static current playlist and binds the
 * services, and tearDown destroys both services.
 */
package com.evretec.laser.sounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/** The soundboard's playlist as the activity drives it through Audio366366_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFlowTest {
    /**
     * The expected row titles, in playlist order.
     */
    private static final String[] TITLES = {"Laser Blast", "Laser Beam", "Laser Zap", "Laser Charge"};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.reset();
        // The current playlist is static, so it is cleared to keep one test's playlist out of the
        // next.
        Audio366366_PlaylistManager.setCurrentPlaylist(null);
        AppHost.bindables();
    }

    @After
    public void tearDown() {
        AppHost.service(SoundboardService.class).onDestroy();
        AppHost.service(AudioCacheService.class).onDestroy();
    }

    /** Runs every playlist manager intent the app started so far; returns action:status of each. */
    private List<String> runManager() {
        List<String> actions = new ArrayList<String>();
        Intent i;
        // Each call empties the started-service queue, so intents for other services are consumed
        // and dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent().getClassName().endsWith("PlaylistManager")) {
                // onHandleIntent is called directly on the test thread instead of on the service's
                // worker, so the status is final before it is read.
                Robolectric.buildService(Audio366366_PlaylistManager.class, i).create().get().onHandleIntent(i);
                shadowOf(Looper.getMainLooper()).idle();
                // The regex strips everything up to the last dot, e.g. "...action.LOAD" becomes
                // "LOAD".
                actions.add(i.getAction().replaceAll(".*\\.", "") + ":" + Audio366366_PlaylistManager.readStatus(app));
            }
        }
        return actions;
    }

    private static RecyclerView rows(Audio366366 activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recycler);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static void assertTitles(Audio366366 activity) {
        RecyclerView rv = rows(activity);
        assertEquals(TITLES.length, rv.getChildCount());
        for (int k = 0; k < TITLES.length; k++) {
            // Each row's root view is itself the TextView that shows the title.
            assertEquals(TITLES[k], ((TextView) rv.getChildAt(k)).getText().toString());
        }
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsSavedPlaylist() {
        ActivityController<Audio366366> c = Robolectric.buildActivity(Audio366366.class).setup();
        // On first start no saved file exists, so loading reports NOT_FOUND and expanding saves
        // the playlist.
        assertEquals(List.of("LOAD:NOT_FOUND", "EXPAND:SAVED"), runManager());
        assertTitles(c.get());
        assertTrue(app.getFileStreamPath("Audio366366_playlist.json").exists());
        c.pause().stop().destroy();
        // Drains the intents sent while the first activity was torn down, so they don't show up in
        // the second start's list.
        runManager();

        ActivityController<Audio366366> c2 = Robolectric.buildActivity(Audio366366.class).setup();
        List<String> actions = runManager();
        assertEquals("LOAD:FRESH", actions.get(0));
        // With a fresh saved playlist the second start loads it and never expands.
        assertFalse(actions.toString(), actions.toString().contains("EXPAND"));
        assertTitles(c2.get());
    }

    /** playlist_is_expandable answers false. */
    @Implements(Resources.class)
    public static class NotExpandable extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // && short-circuits, so playlist_is_expandable gets false without a real lookup; other
            // ids go to the real method through the @Direct reflector, which skips this shadow.
            return id != R.bool.playlist_is_expandable && reflector(Direct_.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Direct_ {
            @Direct
            boolean getBoolean(int id);
        }
    }

    @Test
    @Config(shadows = NotExpandable.class)
    public void notExpandablePlaylistIsBuiltFromTheArraysWithoutTheManager() {
        ActivityController<Audio366366> c = Robolectric.buildActivity(Audio366366.class).setup();
        // With expanding off the activity starts no manager intent at all.
        assertEquals(List.of(), runManager());
        assertTitles(c.get());
        PlaylistAdapter adapter = (PlaylistAdapter) rows(c.get()).getAdapter();
        // The third item's file, description and asset flag come straight from the resource
        // arrays.
        AudioItem item = adapter.getItem(2);
        assertEquals("laser_zap.wav", item.uri);
        assertEquals("A quick rising zap.", item.description);
        assertTrue(item.isAsset());
    }

    @Test
    public void refreshExpandsAgainWithProgressShown() {
        ActivityController<Audio366366> c = Robolectric.buildActivity(Audio366366.class).setup();
        runManager();
        MenuItem refresh = ((Toolbar) c.get().toolbar).getMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());

        assertTrue(((Toolbar) c.get().toolbar).getMenu().performIdentifierAction(R.id.refresh, 0));
        // While the expansion is pending the refresh item shows a ProgressBar, and once the
        // manager has run the action view is cleared again.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertEquals(List.of("EXPAND:SAVED"), runManager());
        assertNull(refresh.getActionView());
        assertTitles(c.get());
    }

    @Test
    public void longPressOnRowOpensItsContextMenu() {
        ActivityController<Audio366366> c = Robolectric.buildActivity(Audio366366.class).setup();
        runManager();
        // performLongClick returns true only when the long press is handled.
        assertTrue(rows(c.get()).getChildAt(1).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Laser Beam", shadowOf(dialog).getTitle().toString());
        ListAdapter menu = dialog.getListView().getAdapter();
        List<String> entries = new ArrayList<String>();
        for (int k = 0; k < menu.getCount(); k++) {
            MenuItem item = (MenuItem) menu.getItem(k);
            // Every entry of this context menu carries item id 1; the alarm-sound entry must be
            // among them.
            assertEquals(1, item.getItemId());
            entries.add(item.getTitle().toString());
        }
        assertTrue(entries.toString(), entries.contains(app.getString(R.string.audio_context_menu_alarm_sound)));
    }
}
