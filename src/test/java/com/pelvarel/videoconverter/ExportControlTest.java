package com.pelvarel.videoconverter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.MyStudioActivity;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.activity.TrimActivity;
import com.pelvarel.videoconverter.activity.TrimBatchCompress;
import com.pelvarel.videoconverter.activity.TrimBatchCompressSendActivity;
import com.pelvarel.videoconverter.activity.TrimCompressSendActivity;
import com.pelvarel.videoconverter.util.ExportCrashUtil;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parts around an export, on the app's own path: a video another app sends opens the trim
 * screen for compressing; picking a resolution checks the space and opens the share screen,
 * which exports through Tools with its progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportControlTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.start();
        app = VideoEditorApplication.getInstance();
    }

    @After
    public void tearDown() {
        VideoEditorApplication.sdCardWritable = false;
        VideoEditorApplication.exportNotifier = null;
    }

    /** The trim screen for compressing, opened by the share-in entry, with its player prepared. */
    private TrimActivity trim(File video) {
        Host.playable(video);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(video));
        Activity entry = Robolectric.buildActivity(TrimCompressSendActivity.class, send).setup().get();
        TrimActivity trim = Robolectric.buildActivity(TrimActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        SurfaceView surface = trim.findViewById(R.id.player_surface_def); // the device creates the shown surface
        Host.showSurface(surface);
        Host.idle(500);
        return trim;
    }

    /** Picks the first resolution (240P); returns the intent to the share screen, or null. */
    private Intent compress(TrimActivity trim) {
        trim.findViewById(R.id.ll_resolution_compresss).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        Host.idle(100);
        return shadowOf(trim).getNextStartedActivity();
    }

    /** The share screen, its export started and its progress dialog shown. */
    private ShareActivity share(Intent toShare) {
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
        Host.idle(10);
        return share;
    }

    private static File output(Intent toShare) {
        return new File(toShare.getBundleExtra("trim_bundle").getString("outputPath"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Notification notice() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private View noticeView() {
        return notice().contentView.apply(app, new FrameLayout(app));
    }

    private String noticeTarget() {
        return shadowOf(notice().contentIntent).getSavedIntent().getComponent().getClassName();
    }

    /** Cancel asks first; a second press within 2 s stops ffmpeg, closes the dialog and the screen and deletes the partial output; after 2 s it asks again. */
    @Test
    public void cancelTwiceStopsAndDeletesTheOutput() throws Exception {
        Intent toShare = compress(trim(Host.video("in", "cancel.mp4", 640, 480, 30, true)));
        File out = output(toShare);
        ShareActivity share = share(toShare);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View cancel = dialog.findViewById(R.id.bt_export_cancel);
        Host.writing(out);
        // The main looper is left alone from here, so only the 2 s window decides each press.
        cancel.performClick();
        Thread.sleep(2300);
        cancel.performClick(); // the window has closed: asks again
        assertTrue(dialog.isShowing());
        assertFalse(share.isFinishing());
        Thread.sleep(200);
        cancel.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(share.isFinishing());
        assertFalse(out.exists());
        assertFalse(ProcessHandle.current().descendants().anyMatch(p -> p.info().command().orElse("").endsWith("ffmpeg")));
        Host.idle(1000);
        assertFalse(out.exists());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.pressagain_stopexport)));
        assertEquals("idle", ExportCrashUtil.getInstance().getExportStatus().get("export_state"));
    }

    /**
     * Background goes home and shows a notification that opens the exporting screen, advances
     * with the crash record's saved progress, and ends at 100 % "successfully"; the next screen's
     * resume clears it. The crash record goes exporting → idle.
     */
    @Test
    public void backgroundNotificationAdvancesToTheEnd() throws Exception {
        Intent toShare = compress(trim(Host.video("in", "bg.mp4", 640, 480, 30, true)));
        ShareActivity share = share(toShare);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_export_background).performClick();
        assertTrue(shadowOf(share).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals("0%", text(noticeView(), R.id.tv_export_video_notify_progress));
        assertEquals(ShareActivity.class.getName(), noticeTarget());

        List<Integer> seen = new ArrayList<Integer>();
        boolean exporting = false;
        String saved = null;
        long end = System.currentTimeMillis() + 60000;
        while (!share.isFinishing()) {
            assertTrue("export timed out", System.currentTimeMillis() < end);
            Map<String, String> record = ExportCrashUtil.getInstance().getExportStatus();
            exporting |= "exporting".equals(record.get("export_state"));
            saved = record.get("exporting_progress");
            String p = text(noticeView(), R.id.tv_export_video_notify_progress);
            int pct = Integer.parseInt(p.substring(0, p.length() - 1));
            if (seen.isEmpty() || seen.get(seen.size() - 1) != pct) seen.add(pct);
            Thread.sleep(20);
            Host.idle(100);
        }
        View done = noticeView();
        assertEquals("100%", text(done, R.id.tv_export_video_notify_progress));
        assertEquals(app.getString(R.string.compress_successfully), text(done, R.id.tv_export_video_notify_speed));
        assertEquals(MyStudioActivity.class.getName(), noticeTarget());
        for (int i = 1; i < seen.size(); i++) assertTrue("rises: " + seen, seen.get(i) >= seen.get(i - 1));
        assertEquals("saved progress: " + seen, String.valueOf(seen.get(seen.size() - 1)), saved);
        assertTrue(exporting);
        assertEquals("idle", ExportCrashUtil.getInstance().getExportStatus().get("export_state"));
        assertEquals(6, ExportCrashUtil.getInstance().readCrashData(
                ExportCrashUtil.getInstance().getExportStatus().get("crash_data_path")).exportType);

        Robolectric.buildActivity(MyStudioActivity.class, shadowOf(share).getNextStartedActivity()).setup();
        assertNull(notice());
    }

    /**
     * Not enough room: with one storage its message and no export; with a second storage that has
     * room the offer to switch (trim screen and batch screen) and no export; OK switches, so the
     * next tap exports there.
     */
    @Test
    public void spaceCheckBeforeTheExport() throws Exception {
        TrimActivity trim = trim(Host.video("in", "space.mp4", 640, 480, 3, true));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<Uri>(List.of(Uri.fromFile(Host.video("in", "batch.mp4", 640, 480, 1, true)))));
        Activity entry = Robolectric.buildActivity(TrimBatchCompressSendActivity.class, send).setup().get();
        TrimBatchCompress batch = Robolectric.buildActivity(TrimBatchCompress.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        Host.idle(1000); // the compress button is held for a second
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10); // 40 KB free
        assertNull(compress(trim));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(app.getString(R.string.noenough_space_ex)));

        final File card = new File(Environment.getExternalStorageDirectory().getParentFile(), "card");
        ShadowStatFs.registerStats(card, 4000000, 2000000, 2000000);
        VideoEditorApplication.appContext = new ContextWrapper(app) { // the device lists a second volume
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{app.getExternalFilesDir(type), new File(card, "Android/data/" + getPackageName() + "/files")};
            }
        };
        VideoEditorApplication.sdCardWritable = true;
        Host.rereadVolumes();
        assertNull(compress(trim));
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.export_not_enough_space_change_config_tip_sd_udisk),
                text(offer.getWindow().getDecorView(), R.id.dialog_content_tip));
        batch.findViewById(R.id.btn_compress_now).performClick();
        Host.idle(100);
        offer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.export_not_enough_space_change_config_tip_sd_udisk),
                text(offer.getWindow().getDecorView(), R.id.dialog_content_tip));
        assertFalse(VideoEditorApplication.isStoredOnSdCard());
        offer.findViewById(R.id.bt_dialog_ok).performClick();
        assertTrue(VideoEditorApplication.isStoredOnSdCard());
        String trimmed = output(compress(trim)).getPath();
        assertTrue(trimmed, trimmed.startsWith(card.getPath() + "/"));
        batch.findViewById(R.id.btn_compress_now).performClick();
        Host.waitFor("the batch's result", () -> shadowOf(batch).peekNextStartedActivity() != null, 60000);
        File out = new File(shadowOf(batch).getNextStartedActivity().getStringExtra("base_path"), "batch_s.mp4");
        assertTrue(out.getPath(), out.exists() && out.getPath().startsWith(card.getPath() + "/"));
    }
}
