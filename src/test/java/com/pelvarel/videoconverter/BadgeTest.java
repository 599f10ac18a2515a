/*
 * Checks the home screen's badge check against a local BadgeConfigServer. ConfigServer reads the
 * server's base URL from a system property that the test sets; each home create runs the check,
 * and the server's answer sets or clears a flag in UserPreferences. Badge changes are seen as
 * BADGE_COUNT_UPDATE broadcasts. The helpers fake elapsed time by moving the stored time of the
 * last check backwards. stopServer clears the property, stops the server and drops the home entry
 * from activityMap, so state does not carry into another test.
 */
package com.pelvarel.videoconverter;

import android.content.Intent;

import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.host.BadgeConfigServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xvideo.videoeditor.database.ConfigServer;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private BadgeConfigServer server;

    @After
    public void stopServer() {
        System.clearProperty(ConfigServer.BADGE_SERVER_PROPERTY);
        if (server != null) server.stop();
        VideoEditorApplication.activityMap.remove("MainActivity");
    }

    /**
     * Each start of the home runs the check: the first only starts the 3-day wait, a later one
     * inside its window asks nothing, one past it sets or clears the badge as the server answers;
     * the next resume then updates the badge once.
     */
    @Test
    public void homeStartsSetAndClearTheBadgeByTheServersAnswer() throws Exception {
        server = BadgeConfigServer.start();
        // getBadgeAppIconUrl reads the property on each call, so it must be set before any home
        // screen runs the check.
        System.setProperty(ConfigServer.BADGE_SERVER_PROPERTY, server.baseUrl());
        Host.start();
        VideoEditorApplication app = VideoEditorApplication.getInstance();
        server.setRedDot(app.getPackageName(), VideoEditorApplication.versionCode, true);

        home();
        assertTrue("the first check starts the wait", UserPreferences.getAppIconBadgeTime(app) > 0);
        assertFalse("inside the first 3 days", homeAsksAfter(2 * DAY));
        // Three days and a second passes the first window. The flag is set off the main thread,
        // hence waitFor with a 10 s limit.
        assertTrue(homeAsksAfter(3 * DAY + 1000));
        Host.waitFor("badge set", () -> UserPreferences.isBadgeAppIcon(app), 10000);
        assertEquals(1, badgeCount());
        // Only the start past the window sent a query; the first start just stamped the time.
        assertEquals(1, server.requests().size());
        Map<String, String> query = server.requests().get(0);
        assertEquals("getAppVerRedDot", query.get("actionId"));
        assertEquals(VideoEditorApplication.localeTag, query.get("lang"));
        assertEquals(app.getPackageName(), query.get("pkgName"));
        assertEquals(String.valueOf(VideoEditorApplication.versionCode), query.get("versionCode"));

        server.setRedDot(app.getPackageName(), VideoEditorApplication.versionCode, false);
        // After an answered check the window is seven days: six asks nothing, seven and a second
        // asks, and the false answer clears the flag.
        assertFalse("inside the weekly window", homeAsksAfter(6 * DAY));
        assertTrue(homeAsksAfter(7 * DAY + 1000));
        Host.waitFor("badge cleared", () -> !UserPreferences.isBadgeAppIcon(app), 10000);
        assertEquals(0, badgeCount());

        server.setRedDot(app.getPackageName(), VideoEditorApplication.versionCode, true);
        // An eight-day-old stamp makes this create ask at once.
        UserPreferences.setAppIconBadgeTime(app, System.currentTimeMillis() - 8 * DAY);
        ActivityController<MainActivity> home = home();
        Host.waitFor("badge set again", () -> UserPreferences.isBadgeAppIcon(app), 10000);
        // The broadcast count is taken after the flag is set, so only the resumes below are
        // measured.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        home.start().resume();
        assertEquals(0, badgeCount());
        home.pause().resume();
        assertEquals("updated once", broadcasts + 1, shadowOf(app).getBroadcastIntents().size());
    }

    /** A fresh start of the home screen (created, not yet shown), as the launcher would make. */
    private static ActivityController<MainActivity> home() {
        return Robolectric.buildActivity(MainActivity.class).create();
    }

    /** Whether a home start, with the last check that long ago, passes its window (and stamps the time). */
    private static boolean homeAsksAfter(long ms) {
        VideoEditorApplication app = VideoEditorApplication.getInstance();
        long last = System.currentTimeMillis() - ms;
        UserPreferences.setAppIconBadgeTime(app, last);
        home();
        // A start that passes its window writes the current time, so a changed stamp means a query
        // was started.
        return UserPreferences.getAppIconBadgeTime(app) != last;
    }

    private static int badgeCount() {
        List<Intent> sent = shadowOf(VideoEditorApplication.getInstance()).getBroadcastIntents();
        // Only the newest badge broadcast counts; -1 when none was sent or it lacks the extra.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        return -1;
    }
}
