/*
 * Runs the app rather than checking it: it builds the dashboard from the launcher intent, clicks
 * the first row, and builds the soundboard from the intent that click started. After each screen
 * it writes a PNG under target/ and prints every visible non-empty text. The fixed qualifiers give
 * the same screen size on every run, and native graphics mode makes draw() produce real pixels.
 */
package com.evretec.laser.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * The start: launches the app as a launcher would, opens the soundboard from the dashboard, and
 * writes a screenshot and the visible texts of each screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LaunchApp {
    @Test
    public void start() throws IOException {
        // AppHost is reset and its services bound before any activity exists, so the soundboard
        // can bind when it is created.
        AppHost.reset();
        AppHost.bindables();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // found.get(0) throws IndexOutOfBoundsException if no launcher activity is declared; the
        // resolved name only goes into the intent, as Dashboard_000 is built directly.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity dashboard = Robolectric.buildActivity(Dashboard_000.class, launcher).setup().get();
        AppHost.run();
        show(dashboard, "dashboard");

        RecyclerView grid = dashboard.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null when row 0 is not laid out, which would
        // fail here with a NullPointerException.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        Activity soundboard = Robolectric.buildActivity(Audio366366.class, next).setup().get();
        RecyclerView list = soundboard.findViewById(R.id.recycler);
        // At most 20 AppHost rounds, stopping as soon as the list has items; if none arrive, the
        // screenshot shows the empty list.
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            AppHost.run();
        }
        show(soundboard, "soundboard");
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out again at its current size, so the drawing
        // reflects content added after setup.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // createBitmap throws IllegalArgumentException if the window has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if target/ is missing there.
        File file = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + " screen, written to " + file.getPath());
        printTexts(root);
    }

    /**
     * Depth-first walk in child order; a view that is not VISIBLE is skipped with its whole
     * subtree, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
