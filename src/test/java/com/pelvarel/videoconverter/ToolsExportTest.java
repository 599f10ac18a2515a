package com.pelvarel.videoconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.util.ExportCrashUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.xvideo.videoeditor.database.MediaClipTrim;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The export engine through Tools as the app drives it (an edit record from buildVideoEditData
 * or startVideoExport, then the Tools constructor or startBatchExport with the progress dialog),
 * on videos made with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsExportTest {
    private Activity host;
    private File out;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.start();
        Tools.loadFfmpegLibrary();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        out = new File(FileManager.getDcimDirFor(3));
        out.mkdirs();
    }

    @After
    public void tearDown() {
        VideoEditorApplication.trimClips = null;
        VideoEditorApplication.exportStatus = 0; // the share screen's mark of a running export
    }

    private static ArrayList<String> list(File... files) {
        ArrayList<String> l = new ArrayList<String>();
        for (File f : files) l.add(f.getPath());
        return l;
    }

    /** Copy cuts snap to key frames: each piece may come out up to 0.4 s longer. */
    private static void assertLength(int ms, int pieces, File f) {
        int got = Tools.getVideoRealWidthHeight(f.getPath())[3];
        assertTrue(f.getName() + ": " + got + " ms for " + ms, got >= ms - 100 && got <= ms + 400 * pieces);
    }

    private SerializeEditData edit(int type, ArrayList<String> in, File to, int start, int end, int w, int h) {
        return Tools.buildVideoEditData(host, type, in, to.getPath(), "", start, end, w, h, 0);
    }

    /** One export as the share screen runs it; returns the percentages its dialog showed, or null when it failed. */
    private List<Integer> run(SerializeEditData data, String type) throws Exception {
        final Boolean[] ok = new Boolean[1];
        final Tools tools = new Tools(host, 1, null, data, "", type);
        tools.showExportDialog(host);
        tools.setExportListener((path, success, i, db) -> ok[0] = success);
        List<Integer> seen = watch(tools, () -> ok[0] != null || !Tools.isExporting && !tools.exportDialog.isShowing());
        return Boolean.TRUE.equals(ok[0]) ? seen : null;
    }

    /** Runs the main looper until done, noting each new percentage of the dialog. */
    private static List<Integer> watch(Tools tools, Callable<Boolean> done) throws Exception {
        TextView pct = (TextView) tools.exportDialog.findViewById(R.id.ProgressBar_circular_text);
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 60000;
        while (!done.call()) {
            assertTrue("export timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            Host.idle(100);
            String t = pct.getText().toString();
            int p = t.isEmpty() ? -1 : Integer.parseInt(t.substring(0, t.length() - 1));
            if (p >= 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != p)) seen.add(p);
        }
        for (int i = 1; i < seen.size(); i++) assertTrue("rises: " + seen, seen.get(i) >= seen.get(i - 1));
        for (int p : seen) assertTrue("at most 100: " + seen, p <= 100);
        return seen;
    }

    /** The probe: display size, duration, audio and its codec; zeros for a missing file; key frames (one a second here). */
    @Test
    public void probeAndKeyFrames() throws Exception {
        File v = Host.video("probe", "a.mp4", 320, 240, 3, true);
        int[] a = Tools.getVideoRealWidthHeight(v.getPath());
        assertEquals(Arrays.asList(320, 240, 1, 86018), Arrays.asList(a[0], a[1], a[4], a[5]));
        assertEquals(3000, a[3], 100);
        int[] s = Tools.getVideoRealWidthHeight(Host.video("probe", "s.mp4", 240, 320, 2, false).getPath());
        assertEquals(Arrays.asList(240, 320, 0), Arrays.asList(s[0], s[1], s[4]));
        int[] none = Tools.getVideoRealWidthHeight(v.getPath() + ".missing");
        assertTrue(none.length >= 6);
        assertEquals(0, none[0] | none[1] | none[3] | none[4]);
        assertEquals(1000, Tools.getKeyFrameTime(v.getPath(), 1400, Tools.KeyFrameMode.mode_pre));
        assertEquals(2000, Tools.getKeyFrameTime(v.getPath(), 1400, Tools.KeyFrameMode.mode_next));
        assertEquals(2000, Tools.getKeyFrameTime(v.getPath(), 1600, Tools.KeyFrameMode.mode_closer));
    }

    /** Compress gives exactly the asked size (with AAC audio) as the dialog's percentage rises; an abort stops a running one at once and the next export runs. */
    @Test
    public void compressProgressAndAbort() throws Exception {
        File v = Host.video("in", "c.mp4", 640, 480, 60, true); // long enough for the dialog to show progress
        File small = new File(out, "c_s.mp4");
        List<Integer> seen = run(edit(0, list(v), small, 0, 0, 320, 240), "compress");
        assertTrue("progress shown: " + seen, seen.get(seen.size() - 1) > 0);
        int[] p = Tools.getVideoRealWidthHeight(small.getPath());
        assertEquals(Arrays.asList(320, 240, 1, 86018), Arrays.asList(p[0], p[1], p[4], p[5]));
        assertEquals(60000, p[3], 150);

        File aborted = new File(out, "c_s02.mp4");
        Tools tools = new Tools(host, 1, null, edit(0, list(v), aborted, 0, 0, 320, 240), "", "compress");
        tools.showExportDialog(host);
        Host.writing(aborted);
        long t = System.currentTimeMillis();
        tools.abortExport(); // as the share screen does when it closes
        assertTrue(System.currentTimeMillis() - t < 2000);
        assertFalse(aborted.exists());
        File next = new File(out, "c_s03.mp4");
        assertNotNull(run(edit(0, list(v), next, 0, 2000, 0, 0), "trim"));
        assertLength(2000, 1, next);
    }

    /** Keep a range, remove a range, and take the audio alone as mp3. */
    @Test
    public void keepRemoveAndMp3() throws Exception {
        File v = Host.video("in", "k.mp4", 320, 240, 5, true);
        File keep = new File(out, "k_s.mp4"), cut = new File(out, "k_s02.mp4"), mp3 = new File(out, "k_audio.mp3");
        assertNotNull(run(edit(0, list(v), keep, 1000, 3000, 0, 0), "trim"));
        assertNotNull(run(edit(3, list(v), cut, 1000, 3000, 0, 0), "trim"));
        assertNotNull(run(edit(0, list(v), mp3, 1000, 4000, 0, 0), "mp3"));
        assertLength(2000, 1, keep);
        assertLength(3000, 2, cut);
        int[] a = Tools.getVideoRealWidthHeight(mp3.getPath());
        assertEquals(Arrays.asList(0, 0, 1, 86017), Arrays.asList(a[0], a[1], a[4], a[5]));
        assertEquals(3000, a[3], 150);
    }

    /** Multi-trim joins its ranges in order; merge joins the inputs; split (through startVideoExport and the share screen) writes both parts. */
    @Test
    public void multiTrimMergeAndSplit() throws Exception {
        File v = Host.video("in", "m.mp4", 320, 240, 5, true);
        File w = Host.video("in", "n.mp4", 320, 240, 2, true);
        VideoEditorApplication.trimClips = new ArrayList<MediaClipTrim>();
        for (int start : new int[]{0, 2000, 4000}) {
            MediaClipTrim t = new MediaClipTrim();
            t.startTime = start;
            t.duration = 1000;
            VideoEditorApplication.trimClips.add(t);
        }
        File multi = new File(out, "m_s.mp4"), merged = new File(out, "merged.mp4");
        assertNotNull(run(edit(5, list(v), multi, 0, 0, 0, 0), "trim"));
        assertNotNull(run(edit(2, list(v, w), merged, 0, 0, 0, 0), "merge"));
        assertLength(3000, 3, multi);
        assertLength(7000, 2, merged);

        File a = new File(out, "m_a.mp4"), b = new File(out, "m_b.mp4");
        Tools.startVideoExport(host, 1, list(v), a.getPath(), b.getPath(), 2000, 5000, 0, 0, 5000, "split");
        Intent toShare = shadowOf(host).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, toShare).setup().get();
        Host.waitFor("split", share::isFinishing, 60000);
        assertLength(2000, 1, a);
        assertLength(3000, 1, b);
    }

    /** A batch runs clip after clip on one Tools: the first clip fills the dialog to 50 %, the second from there, and the last result goes to the listener. */
    @Test
    public void batchRunsClipAfterClip() throws Exception {
        final File v = Host.video("in", "b0.mp4", 640, 480, 3, true);
        final File w = Host.video("in", "b1.mp4", 640, 480, 3, true);
        final File o0 = new File(out, "b0.mp4"), o1 = new File(out, "b1.mp4");
        final Tools[] tools = new Tools[1];
        final int[] last = {-1};
        Handler next = new Handler(Looper.getMainLooper()) { // as the batch screen goes on
            @Override
            public void handleMessage(Message msg) {
                assertEquals(0, msg.what);
                tools[0].startBatchExport(edit(0, list(w), o1, 0, 3000, 320, 240), (Integer) msg.obj + 1);
            }
        };
        tools[0] = new Tools(host, 1, null, "compress", "compress", next, 2);
        tools[0].startBatchExport(edit(0, list(v), o0, 0, 3000, 320, 240), 0);
        tools[0].showExportDialog(host);
        tools[0].setExportListener((path, ok, i, db) -> last[0] = ok && path.equals(o1.getPath()) ? i : -2);
        List<Integer> seen = watch(tools[0], () -> last[0] != -1);
        assertEquals(1, last[0]);
        assertTrue("half way at the first clip's end: " + seen, seen.contains(50));
        assertEquals(240, Tools.getVideoRealWidthHeight(o0.getPath())[1]);
        assertEquals(240, Tools.getVideoRealWidthHeight(o1.getPath())[1]);
    }

    /** A missing input fails: no file, no result, and the crash record keeps "exporting" with its data for the next start. */
    @Test
    public void missingInputFailsWithoutAFile() throws Exception {
        File o = new File(out, "gone_s.mp4");
        assertNull(run(edit(0, list(new File(out, "gone.mp4")), o, 0, 3000, 320, 240), "compress"));
        assertFalse(o.exists());
        assertFalse(Tools.isExporting);
        ExportCrashUtil crash = ExportCrashUtil.getInstance();
        assertEquals("exporting", crash.getExportStatus().get("export_state"));
        assertEquals(6, crash.readCrashData(crash.getExportStatus().get("crash_data_path")).exportType);
        assertEquals(3, crash.readCrashData(crash.getExportStatus().get("crash_data_path")).mediaTotalTime);
    }

    /** Split, merge and remove keep the asked height, as trim and multi-trim do. */
    @Test
    public void everyTypeKeepsTheAskedSize() throws Exception {
        File v = Host.video("in", "h.mp4", 320, 240, 2, true);
        for (int type : new int[]{1, 2, 3}) {
            assertEquals("type " + type, 240, edit(type, list(v, v), new File(out, "h_s.mp4"), 1000, 2000, 320, 240).compressHeight);
        }
    }

    /** A media database without an edit record starts nothing; with one, a source-type-0 export stopped by a second cancel deletes the file it names. */
    @Test
    public void mediaDatabaseExportStopsAndDeletes() throws Exception {
        MediaDatabase db = new MediaDatabase(out.getPath() + "/", "");
        new Tools(host, 1, db, null, "", "compress");
        assertFalse(Tools.isExporting);
        File v = Host.video("in", "db.mp4", 640, 480, 30, true);
        File o = new File(db.getResultFilePath());
        Tools tools = new Tools(host, 0, db, edit(0, list(v), o, 0, 0, 320, 240), "", "compress");
        tools.showExportDialog(host);
        Host.writing(o);
        tools.cancelExport();
        Thread.sleep(200);
        tools.cancelExport();
        assertFalse(o.exists());
    }

    /** A downloaded library file that does not load falls back to the packaged library. */
    @Test
    public void brokenDownloadedLibraryFallsBack() throws Exception {
        String[] abis = Build.SUPPORTED_ABIS;
        File lib = new File(FileManager.getFfmpegLibPath(2));
        lib.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(lib)) {
            o.write("not a library".getBytes());
        }
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"x86_64"});
        try {
            Tools.loadFfmpegLibrary();
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", abis);
            lib.delete();
        }
        assertEquals(320, Tools.getVideoRealWidthHeight(Host.video("in", "l.mp4", 320, 240, 1, false).getPath())[0]);
    }
}
