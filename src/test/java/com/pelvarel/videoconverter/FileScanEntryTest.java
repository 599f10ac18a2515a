/*
 * Drives the screen that a file-scan notification opens through both answers of its one-time
 * question, using Robolectric to build the activity and click the dialog's buttons. The stored
 * scan state links the runs: cancel stores 2, OK stores 1, and the test sets it back to 0 between
 * the two halves so that the question appears again. After each answer, opensEditorDirectly
 * relaunches with the same intent and expects the editor to start with no dialog.
 */
package com.pelvarel.videoconverter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.pelvarel.videoconverter.activity.EditorActivity;
import com.pelvarel.videoconverter.activity.FileScanNotificationOpenActivity;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.tool.ActivityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileScanEntryTest {

    /**
     * The notification's screen asks once: OK opens the editor with the images, Cancel goes home;
     * either answer is kept and later taps open the editor without asking.
     */
    @Test
    public void asksOnceThenOpensTheEditor() {
        // Drops any registered MainActivity from the app's map before the first launch, so the run
        // does not depend on what an earlier test left there.
        VideoEditorApplication.activityMap.remove("MainActivity");
        ArrayList<String> images = new ArrayList<String>(Arrays.asList("/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"));
        Intent tap = new Intent(VideoEditorApplication.getInstance(), FileScanNotificationOpenActivity.class)
                .putExtra("momentImages", images);

        Activity entry = Robolectric.buildActivity(FileScanNotificationOpenActivity.class, tap).setup().get();
        answer(R.id.bt_dialog_cancel);
        assertEquals(2, ActivityHelper.getFileScanState(entry));
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        opensEditorDirectly(tap, images);

        // Setting the state back to 0 makes the next launch ask again; answer() fails unless a
        // dialog is showing.
        ActivityHelper.setFileScanState(entry, 0);
        entry = Robolectric.buildActivity(FileScanNotificationOpenActivity.class, tap).setup().get();
        answer(R.id.bt_dialog_ok);
        assertEquals(1, ActivityHelper.getFileScanState(entry));
        assertEditor(shadowOf(entry).getNextStartedActivity(), images);
        assertTrue(entry.isFinishing());
        opensEditorDirectly(tap, images);
    }

    /**
     * Fails unless the most recent dialog is still showing, then clicks the given button inside
     * it.
     */
    private static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
    }

    private static void opensEditorDirectly(Intent tap, ArrayList<String> images) {
        // Forgets earlier dialogs, so a null latest dialog proves that this launch showed none.
        ShadowDialog.reset();
        Activity entry = Robolectric.buildActivity(FileScanNotificationOpenActivity.class, tap).setup().get();
        assertNull("no question", ShadowDialog.getLatestDialog());
        assertEditor(shadowOf(entry).getNextStartedActivity(), images);
    }

    private static void assertEditor(Intent intent, ArrayList<String> images) {
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        // The default 0 makes a missing extra fail, so the editor must be started with open type
        // 1.
        assertEquals(1, intent.getIntExtra("fileScanOpenType", 0));
        assertEquals(images, intent.getSerializableExtra("momentImages"));
    }
}
