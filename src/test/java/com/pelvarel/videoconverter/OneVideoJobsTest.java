package com.pelvarel.videoconverter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.EditorChooseBatchCompress;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.MyNewMp3Activity;
import com.pelvarel.videoconverter.activity.MyStudioActivity;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.activity.TrimActivity;
import com.pelvarel.videoconverter.util.DialogUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.VideoItem;


import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs on one video, run from the home screen as a user runs them: compress, trim, video to
 * MP3 and the MP3 list, with the refusals their screens make.
 */
@RunWith(RobolectricTestRunner.class)
public class OneVideoJobsTest {
    private static final String OUT = "DCIM/Video Converter/";
    private MainActivity home;

    @Before
    public void openHome() throws Exception {
        Host.newProcess();
        Host.start();
        home = Host.home();
    }

    /** Compress: the only size a 400x300 video offers is the default; the export lands in My videos at 320x240. */
    @Test
    public void compressOneVideo() throws Exception {
        File clip = Host.video("DCIM/Camera", "clip.mp4", 400, 300, 2, true);
        TrimActivity trim = open(R.id.bt_home_compress, clip);
        assertEquals("240P", ((TextView) trim.findViewById(R.id.tv_resolution)).getText().toString());
        shadowOf(trim).clickMenuItem(R.id.action_video_export);
        ListView sizes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(1, sizes.getCount());
        sizes.performItemClick(null, 0, 0);

        Intent done = export(trim);
        assertEquals(MyStudioActivity.class.getName(), done.getComponent().getClassName());
        // The export screen stores the video on a thread while the system opens My videos.
        Host.waitFor("the store", () -> !VideoEditorApplication.getInstance().getProjectDb().getVideoList().isEmpty(), 5000);
        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class, done).setup().get();
        ListView videos = (ListView) studio.findViewById(R.id.lv_studio_videos);
        String out = ((VideoItem) videos.getAdapter().getItem(0)).filePath;
        assertEquals(new File(Environment.getExternalStorageDirectory(), OUT + "clip_s.mp4").getPath(), out);
        int[] probe = Tools.getVideoRealWidthHeight(out);
        assertEquals(320, probe[0]);
        assertEquals(240, probe[1]);
    }

    /**
     * Trim: a thumb and the exact-time dialog set 1-2 s of a 4 s video (key frames every second);
     * kept it gives 1 s, removed 3 s, the second output numbered.
     */
    @Test
    public void trimKeepsOrRemovesTheRange() throws Exception {
        File clip = Host.video("DCIM/Camera", "clip.mp4", 320, 240, 4, true);
        TrimActivity trim = open(R.id.bt_home_trim, clip);
        dragStartThumb(trim.findViewById(R.id.tool_video_seekbar), 0.3f); // 1.2 s, to the key frame at 1 s
        typeRange(trim, null, "00:02:0");
        assertEquals("00:01", ((TextView) trim.findViewById(R.id.tx_trim_1)).getText().toString());
        assertLength(1000, 1, exportTrim(trim, R.id.rb_0));

        trim = open(R.id.bt_home_trim, clip);
        typeRange(trim, "00:01:0", "00:02:0");
        String removed = exportTrim(trim, R.id.rb_1);
        assertTrue(removed.endsWith("/clip_s02.mp4"));
        assertLength(3000, 2, removed);
    }

    /** Video to MP3: the export lists "clip_audio"; a second export of the same video is "clip_audio02". */
    @Test
    public void videoToMp3() throws Exception {
        File clip = Host.video("DCIM/Camera", "clip.mp4", 320, 240, 2, true);
        for (String name : new String[]{"clip_audio", "clip_audio02"}) {
            TrimActivity trim = open(R.id.bt_home_mp3, clip);
            shadowOf(trim).clickMenuItem(R.id.action_video_export);
            Intent done = export(trim);
            assertEquals(MyNewMp3Activity.class.getName(), done.getComponent().getClassName());
            assertTrue(done.getStringExtra("path").endsWith(OUT + name + ".mp3"));
            MyNewMp3Activity list = Robolectric.buildActivity(MyNewMp3Activity.class, done).setup().get();
            ListView rows = (ListView) list.findViewById(R.id.draftbox_listview);
            Host.waitFor("the list", () -> rows.getAdapter().getCount() > 0, 10000);
            assertTrue(Host.texts(list).contains(name));
            assertLength(2000, 0, done.getStringExtra("path"));
        }
    }

    /** The MP3 list: the MP3s of the output folder, newest first with their dates; play one, delete both. */
    @Test
    public void mp3List() throws Exception {
        long may1 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2024-05-01 10:20").getTime();
        mp3(OUT + "old.mp3").setLastModified(may1);
        mp3(OUT + "new.mp3").setLastModified(may1 + 86400000L);
        mp3("Music/other.mp3");
        home.findViewById(R.id.bt_home_my_mp3).performClick();
        MyNewMp3Activity list = Robolectric.buildActivity(MyNewMp3Activity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.draftbox_listview);
        List<String> texts = Host.texts(list);
        assertEquals(2, rows.getAdapter().getCount());
        assertTrue(texts.indexOf("new") < texts.indexOf("old"));
        assertTrue(texts.contains("2024-05-02 10:20"));
        assertTrue(texts.contains("2024-05-01 10:20"));

        rows.getChildAt(0).performClick();
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        assertTrue(play.getData().getPath().endsWith(OUT + "new.mp3"));

        for (int left = 1; left >= 0; left--) {
            rows.getChildAt(0).findViewById(R.id.bt_mp3_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
            assertEquals(left, rows.getAdapter().getCount());
            Host.idle(100);
        }
        assertFalse(new File(Environment.getExternalStorageDirectory(), OUT + "old.mp3").exists());
        assertTrue(list.findViewById(R.id.layout_my_studio_null).isShown());
    }

    /**
     * The chooser takes no video of 240 px or less to compress, none over 3848 px long to trim, and
     * no silent video to MP3; a silent video it takes to compress. A trim screen with no playlist closes.
     */
    @Test
    public void chooserRefusesSmallOrSilentVideos() throws Exception {
        assertNull(pick(R.id.bt_home_compress, Host.video("DCIM/Camera", "small.mp4", 320, 240, 1, true)));
        assertEquals(home.getString(R.string.outer_mp4_convert_less_than_240p_tip), ShadowToast.getTextOfLatestToast());
        assertNull(pick(R.id.bt_home_trim, Host.video("DCIM/Camera", "long.mp4", 3856, 240, 1, true)));
        assertEquals(home.getString(R.string.toast_resolution_to_big), ShadowToast.getTextOfLatestToast());
        File silent = Host.video("DCIM/Camera", "silent.mp4", 400, 300, 1, false);
        assertNull(pick(R.id.bt_home_mp3, silent));
        assertEquals(home.getString(R.string.mp4_noaudio_notsupport), ShadowToast.getTextOfLatestToast());
        Intent compress = pick(R.id.bt_home_compress, silent);
        assertEquals(TrimActivity.class.getName(), compress.getComponent().getClassName());

        compress.removeExtra("playlist");
        assertTrue(Robolectric.buildActivity(TrimActivity.class, compress).setup().get().isFinishing());
    }

    /** Trim, MP3 and compress refuse a range of 100 ms or less. */
    @Test
    public void rangeOf100msOrLessIsRefused() throws Exception {
        File clip = Host.video("DCIM/Camera", "clip.mp4", 400, 300, 2, true);
        for (int entry : new int[]{R.id.bt_home_trim, R.id.bt_home_mp3, R.id.bt_home_compress}) {
            TrimActivity trim = open(entry, clip);
            typeRange(trim, "00:01:0", "00:01:1");
            ShadowToast.reset();
            shadowOf(trim).clickMenuItem(R.id.action_video_export);
            if (entry == R.id.bt_home_compress) {
                ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                        .performItemClick(null, 0, 0);
            }
            Host.idle(100);
            assertEquals(home.getString(R.string.invalid_param), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(trim).getNextStartedActivity());
        }
    }

    /** In the time dialogs with the end locked, the end follows the start as typed, also with no key events (soft keyboards). */
    @Test
    public void lockedEndFollowsTheTypedStart() {
        for (Dialog dialog : new Dialog[]{DialogUtils.showDurationInputDialogWithLimits(home, null, null, 0, 0, 60000, 0, 15000, true, 15000),
                DialogUtils.showConvertDurationDialogWithLimits(home, null, null, 0, 0, 60000, 0, 15000, true, 15000)}) {
            ((EditText) dialog.findViewById(R.id.et_duration_input_begin_sec)).setText("30");
            assertEquals("45", ((EditText) dialog.findViewById(R.id.et_duration_input_end_sec)).getText().toString());
        }
    }

    /** In a zh-CN locale the export screen (which then arranges its ad places) still exports. */
    @Test
    public void exportScreenInChinese() throws Exception {
        TrimActivity trim = open(R.id.bt_home_mp3, Host.video("DCIM/Camera", "clip.mp4", 320, 240, 1, true));
        shadowOf(trim).clickMenuItem(R.id.action_video_export);
        RuntimeEnvironment.setQualifiers("+zh-rCN");
        assertEquals(MyNewMp3Activity.class.getName(), export(trim).getComponent().getClassName());
    }

    /** With the auto-export setting on, the export screen runs one export. */
    @Test
    public void autoExportRunsOneExport() throws Exception {
        VideoEditorApplication.autoExport = true;
        try {
            File clip = Host.video("DCIM/Camera", "clip.mp4", 400, 300, 1, true);
            TrimActivity compress = open(R.id.bt_home_compress, clip);
            shadowOf(compress).clickMenuItem(R.id.action_video_export);
            ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())
                    .performItemClick(null, 0, 0);
            export(compress);
            Host.idle(300);
            int exports = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                exports += d.findViewById(R.id.bt_export_cancel) != null ? 1 : 0;
            }
            assertEquals(1, exports);
        } finally {
            VideoEditorApplication.autoExport = false;
        }
    }

    /**
     * Home entry, chooser, its "manual search" footer, then the picker's answer: the video's Uri
     * in the media store. Returns the intent of the screen the chooser opens, or null.
     */
    private Intent pick(int entry, File video) {
        home.findViewById(entry).performClick();
        EditorChooseBatchCompress chooser = Robolectric.buildActivity(EditorChooseBatchCompress.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        chooser.findViewById(R.id.ln_choose_manual_search).performClick();
        Intent get = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        shadowOf(chooser).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Host.contentUri(video)));
        Host.idle(100);
        return shadowOf(chooser).getNextStartedActivity();
    }

    /** The trim screen the chooser opens, its player prepared and paused on the first frame. */
    private TrimActivity open(int entry, File video) throws Exception {
        Host.playable(video);
        TrimActivity trim = Robolectric.buildActivity(TrimActivity.class, pick(entry, video)).setup().get();
        // The system creates the player's surface once it is shown.
        Host.showSurface((SurfaceView) trim.findViewById(R.id.player_surface_def));
        Host.waitFor("the first frame", () -> ((TextView) trim.findViewById(R.id.tx_trim_2)).length() > 0
                && trim.findViewById(R.id.img_video).isShown(), 10000);
        return trim;
    }

    /** Types the range in the exact-time dialog ("mm:ss:tenth"; null keeps a field). */
    private static void typeRange(TrimActivity trim, String start, String end) {
        View setTime = trim.findViewById(R.id.bt_duration_selection);
        assertTrue(setTime.isShown());
        setTime.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[][] fields = {{R.id.et_duration_input_begin_min, R.id.et_duration_input_begin_sec, R.id.et_duration_input_begin_ms},
                {R.id.et_duration_input_end_min, R.id.et_duration_input_end_sec, R.id.et_duration_input_end_ms}};
        String[] times = {start, end};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; times[i] != null && j < 3; j++) {
                ((EditText) dialog.findViewById(fields[i][j])).setText(times[i].split(":")[j]);
            }
        }
        dialog.findViewById(R.id.bt_dialog_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Drags the seek bar's start thumb to a fraction of the video, as a finger would. */
    private static void dragStartThumb(View bar, float fraction) {
        float thumb = 12 * bar.getResources().getDisplayMetrics().density;
        float to = thumb + fraction * (bar.getWidth() - 2 * thumb) - thumb / 2;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {thumb / 2, to, to};
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], xs[i], bar.getHeight() / 2f, 0));
        }
    }

    /** Export from the trim screen, answering the keep/remove dialog; the output's path. */
    private static String exportTrim(TrimActivity trim, int option) throws Exception {
        shadowOf(trim).clickMenuItem(R.id.action_video_export);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return export(trim).getStringExtra("path");
    }

    private static long lastExport;

    /** Runs the export screen the trim screen opened; the intent it opens when done. */
    private static Intent export(TrimActivity trim) throws Exception {
        // The share screen starts no export within 2 s of the last one (a repeat guard); a user's next export comes later.
        Thread.sleep(Math.max(0, lastExport + 2100 - System.currentTimeMillis()));
        lastExport = System.currentTimeMillis();
        Intent intent = shadowOf(trim).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        Host.waitFor("the export", () -> shadowOf(share).peekNextStartedActivity() != null, 60000);
        return shadowOf(share).getNextStartedActivity();
    }

    /** The file lasts ms, re-encoded within 0.1 s, with up to 0.3 s more for each piece cut by copy. */
    private static void assertLength(int ms, int copiedPieces, String path) {
        int length = Tools.getVideoRealWidthHeight(path)[3];
        assertTrue(path + " lasts " + length + " ms", length >= ms - 100 && length <= ms + 100 + 300 * copiedPieces);
    }

    /** A 2 s MP3 made with ffmpeg under external storage. */
    private static File mp3(String path) throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), path);
        out.getParentFile().mkdirs();
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=2",
                out.getPath()).redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        return out;
    }
}
