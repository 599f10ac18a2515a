/*
 * Tests the launch path under Robolectric: SplashActivity asks for storage permission, and after a
 * grant, or after a refusal and its tip dialog, it starts MainActivity, whose start prepares the
 * effect library, the user database, the workspace and the export capability. Host gives each test
 * a fresh process, and its idle calls let the splash's timed hand-off be checked at set moments.
 */
package com.pelvarel.videoconverter;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.SplashActivity;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ActivityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import hl.productor.fxlib.EffectLib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newProcess() throws Exception {
        // Runs before every test, so static state such as activityMap or EffectLib.initState does
        // not carry over from a previous test.
        Host.newProcess();
    }

    /** The launcher asks for storage; after the grant and the splash the home opens and the app is initialised. */
    @Test
    public void launcherOpensHomeWithTheAppInitialised() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The request code and the permission names are read back so the test can answer the
        // prompt as the system would.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull("storage permission asked", request);
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        Host.start();
        // The grant array has two entries, one for each of the two permissions the test expects in
        // the request.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Host.idle(4000);
        // After 4000 ms no activity has been started yet, so the splash is still waiting.
        assertNull("the splash shows for 4.5 s", shadowOf(splash).peekNextStartedActivity());
        // 4000 + 600 = 4600 ms passes the 4.5 s mark, so the home's start is now queued.
        Host.idle(600);
        final Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        Robolectric.buildActivity(MainActivity.class, home).setup();
        // Polls until all three signs of start-up hold, and fails once 10000 ms pass.
        Host.waitFor("the app's start", () -> EffectLib.initState != 0
                && new File(FileManager.getDatabaseDir() + "VideoShowUserDB.db").exists()
                && ActivityHelper.getExportCapability(VideoEditorApplication.appContext) != null, 10000);
        // The home registers itself in activityMap under the key "MainActivity".
        assertSame(MainActivity.class, VideoEditorApplication.activityMap.get("MainActivity").getClass());
        assertTrue(new File(VideoEditorApplication.getWorkspaceDir()).isDirectory());
        assertNotNull(VideoEditorApplication.getInstance().getProjectDb().getVideoList());
    }

    /** A launch to pick a video, then a plain launch in the same process: the plain one opens the home. */
    @Test
    public void plainLaunchAfterAPickLaunchOpensHome() {
        Host.start();
        SplashActivity pick = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_PICK)).setup().get();
        Host.idle(4600);
        // This start is read off the queue so that the next read shows only what the second splash
        // starts.
        shadowOf(pick).getNextStartedActivity(); // the home, when it was the process's first launch
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.idle(4600);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the home opens", home);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
    }

    /** Refused storage: a tip dialog explains, and its OK still opens the home. */
    @Test
    public void refusalShowsTipThenOpensHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The tip appears at once on the refusal, with no idle needed.
        android.app.Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // Pressing OK is enough to start the home; no splash delay is awaited first.
        tip.findViewById(R.id.bt_dialog_ok).performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
