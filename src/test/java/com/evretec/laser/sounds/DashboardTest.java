/*
 * Robolectric tests of the app's entry screen and the setup around it. launch() resolves the
 * manifest's launcher activity and builds it. The tests then check the grid of titles, that
 * tapping a row starts its activity and resets NavigationState, and that Up from the soundboard
 * goes back to the dashboard. They also check that SlidingPanel reads its slideDuration attribute
 * or falls back to a default, and that Glide applies the module declared in the manifest. The Up
 * test resets AppHost and binds its services before it builds the soundboard.
 */
package com.evretec.laser.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the manifest's MAIN/LAUNCHER activity, as a launcher would. */
    private Dashboard_000 launch() throws Exception {
        // The intent names only the package, not a class, so launch() starts whatever the manifest
        // marks as launcher; if that is not a Dashboard_000, the cast on return throws
        // ClassCastException.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(app.getPackageName());
        // get(0) throws IndexOutOfBoundsException if the manifest has no MAIN/LAUNCHER activity;
        // with several, the first resolved one wins.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        // Sets the resolved component on the intent so the activity receives the same intent a
        // launcher would send.
        main.setClassName(info.packageName, info.name);
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), main)
            .setup().get();
        // Runs the work the activity posted to the main looper during setup, so the grid's rows
        // exist before the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return (Dashboard_000) activity;
    }

    private RecyclerView grid(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    @Test
    public void launcherShowsDashboardWithOneItemPerTitle() throws Exception {
        Dashboard_000 dashboard = launch();
        String[] titles = app.getResources().getStringArray(R.array.activity_000_titles);

        assertEquals(app.getString(R.string.Dashboard_000_activity_title), ((Toolbar) dashboard.toolbar).getTitle());
        RecyclerView grid = grid(dashboard);
        assertEquals(titles.length, grid.getAdapter().getItemCount());
        // getChildCount counts only rows laid out, so this equality needs every title to fit on
        // the default Robolectric screen.
        assertEquals(titles.length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        // The root dashboard has no parent: no Up.
        assertNull(navigationButton((Toolbar) dashboard.toolbar));
    }

    @Test
    public void tappingItemStartsItsActivityAndClearsNavigationState() throws Exception {
        Dashboard_000 dashboard = launch();
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        // indexOf gives -1 if the class name is absent from the array, and getChildAt(-1) then
        // returns null, failing the click below with a NullPointerException.
        int soundboard = java.util.Arrays.asList(classes).indexOf("Audio366366");
        // Non-default values are set first so that the reset done by the click can be seen.
        NavigationState.navigated = true;
        NavigationState.navigationCount = 3;

        // performClick returns true only when the row has a click listener.
        assertTrue(grid(dashboard).getChildAt(soundboard).performClick());

        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(new ComponentName(app, Audio366366.class), started.getComponent());
        assertFalse(NavigationState.navigated);
        assertEquals(0, NavigationState.navigationCount);

        // A position past the end starts nothing and leaves the state alone.
        NavigationState.navigated = true;
        NavigationState.navigationCount = 2;
        // Position classes.length is one past the last valid index, e.g. 4 for four classes; the
        // dashboard must ignore it rather than start an activity.
        dashboard.onItemClick(grid(dashboard).getChildAt(0), classes.length, -1, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertTrue(NavigationState.navigated);
        assertEquals(2, NavigationState.navigationCount);
    }

    /**
     * Toolbar shows Up as an ImageButton child, so the first ImageButton found is taken as the Up
     * button; null means no Up is shown.
     */
    private static ImageButton navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) toolbar.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void upFromSoundboardReturnsToDashboard() throws Exception {
        Dashboard_000 dashboard = launch();
        // The intent started by the first row is reused below to build Audio366366;
        // getNextStartedActivity returns null if the click started nothing.
        grid(dashboard).getChildAt(0).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();

        AppHost.reset();
        AppHost.bindables();
        Audio366366 soundboard = Robolectric.buildActivity(Audio366366.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImageButton up = navigationButton((Toolbar) soundboard.toolbar);
        assertNotNull("Up is shown", up);
        up.performClick();

        Intent parent = shadowOf(soundboard).getNextStartedActivity();
        assertEquals(new ComponentName(app, Dashboard_000.class), parent.getComponent());
        // The flag is tested as a bit because other flags may be set on the same intent.
        assertTrue((parent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(soundboard.isFinishing());
    }

    @Test
    public void layoutViewsReadDurationAndDropAdapter() throws Exception {
        Field duration = SlidingPanel.class.getDeclaredField("slideDuration");
        duration.setAccessible(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the panels are built so that theme attributes resolve during
        // construction.
        activity.setTheme(R.style.AppTheme);
        SlidingPanel set = new SlidingPanel(activity,
            Robolectric.buildAttributeSet().addAttribute(R.attr.slideDuration, "450").build());
        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(450, duration.getInt(set));
        // With no slideDuration attribute the field keeps 300, while the set panel shows that 450
        // is parsed from the attribute.
        assertEquals(300, duration.getInt(unset));

        RecyclerView grid = grid(launch());
        assertNotNull(grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        assertNull(grid.getAdapter());
    }

    @Test
    public void glideTakesModuleFromManifest() throws Exception {
        // ManifestParser reads the GlideModule entries from the manifest's meta-data; exactly one,
        // of type GlideConfiguration, is expected.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // Glide's own default is PREFER_RGB_565; the module's option shows it was applied.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        // Glide.get builds the singleton, applying the manifest module on the way, so the decode
        // format shows the module's option.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }
}
