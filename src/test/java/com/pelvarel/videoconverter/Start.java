/*
 * Walks the app from the launcher intent through the splash's storage request and grant to the
 * home screen. It then clicks each child of the home entry list in order and opens the screen that
 * click starts. open() builds the started activity, waits, draws its decor view to a numbered PNG
 * and prints its texts. The shown counter keeps the file names in the order the screens were
 * visited.
 */
package com.pelvarel.videoconverter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, under Robolectric: the launcher screen, the storage grant,
 * the splash, then the home screen and each screen its entries open. Each screen is written to
 * target/screens/ and its visible texts are printed.
 * Run: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Counts screens opened so far; each PNG takes the next number.
     */
    private int shown = 0;

    @Test
    public void run() throws Exception {
        VideoEditorApplication app = VideoEditorApplication.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch);
        // The splash asks for storage during setup; its request code and names are reused in the
        // grant below.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        Host.start(); // the user grants storage
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle(4600);
        Activity home = open(shadowOf(splash).getNextStartedActivity());
        ViewGroup entries = (ViewGroup) home.findViewById(R.id.ll_home_entries);
        // Each entry's started intent is read from home and opened, then that screen is finished
        // before the next click.
        for (int i = 0; i < entries.getChildCount(); i++) {
            entries.getChildAt(i).performClick();
            Activity screen = open(shadowOf(home).getNextStartedActivity());
            screen.finish();
        }
    }

    private Activity open(Intent intent) throws Exception {
        // The class comes from the started intent's component, so any screen the app starts can be
        // opened; asSubclass throws if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.idle(500);
        View root = activity.getWindow().getDecorView();
        // Sized from the decor view after setup and idle; a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // E.g. if the third screen opened is TrimActivity, it is saved as 03-TrimActivity.png,
        // %02d padding the count to two digits.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shown, type.getSimpleName()));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println(type.getSimpleName() + " (" + file + "): " + Host.texts(activity));
        return activity;
    }
}
