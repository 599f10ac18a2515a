package com.pelvarel.videoconverter;

import android.content.Context;

import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ActivityHelper;
import com.pelvarel.videoconverter.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.stagex.danmaku.helper.SystemUtility;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;

import hl.productor.fxlib.EffectLib;

import static org.junit.Assert.*;

/** The rules of the shared helpers that the jobs' screens branch on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final long MB = 1024L * 1024, GB = 1024L * MB;

    /**
     * Sizes as the screens show them (the unit capped at MB for estimates, at GB for results; a
     * negative saving keeps its sign), and time labels as the duration dialogs split and parse
     * them back (minutes not wrapped at the hour).
     */
    @Test
    public void sizeAndTimeLabels() {
        assertEquals("512B", FileUtil.formatFileSize(512, GB));
        assertEquals("1.50KB", FileUtil.formatFileSize(1536, GB));
        assertEquals("1.46MB", FileUtil.formatFileSize(1536000, GB));
        assertEquals("3072.00MB", FileUtil.formatFileSize(3 * GB, MB));
        assertEquals("2.50GB", FileUtil.formatFileSize(5 * GB / 2, GB));
        assertEquals("-1.50MB", FileUtil.formatFileSize(-3 * MB / 2, GB));

        assertEquals("62:03", SystemUtility.getTimeMinSecFormt(3723000));
        for (int ms : new int[]{0, 65432, 3723456}) {
            String[] p = SystemUtility.getTimeMinSecMsFormt(ms, "%02d:%02d:%01d").split(":");
            assertEquals(ms - ms % 100, (Integer.valueOf(p[0]) * 60 + Integer.valueOf(p[1])) * 1000 + Integer.valueOf(p[2]) * 100);
            p = SystemUtility.getTimeMinSecMsFormt(ms, "%02d:%02d").split(":");
            assertEquals(ms - ms % 1000, (Integer.valueOf(p[0]) * 60 + Integer.valueOf(p[1])) * 1000);
        }
    }

    /** addClip's codes, as the chooser shows them, on made files. */
    @Test
    public void addClipResultCodes() throws Exception {
        File good = Host.video("DCIM/Camera", "good.mp4", 160, 120, 2, true);
        File silent = Host.video("DCIM/Camera", "silent.mp4", 160, 120, 1, false);
        File fake = write(new File(good.getParent(), "fake.mp4"), "not a video");
        File text = write(new File(good.getParent(), "notes.txt"), "notes");
        File image = write(new File(good.getParent(), "photo.jpg"), "jpeg");
        File huge = new File(good.getParent(), "huge.mp4");
        RandomAccessFile sparse = new RandomAccessFile(huge, "rw");
        sparse.setLength(4 * GB);
        sparse.close();

        MediaDatabase project = new MediaDatabase(FileManager.getWorkspaceDir(), FileManager.getWorkspaceDir());
        assertEquals("too big", 1, project.addClip(huge.getPath()));
        assertEquals("unrecognised", 2, project.addClip(text.getPath()));
        assertEquals("not a video inside", 2, project.addClip(fake.getPath()));
        assertEquals("no audio", 3, project.addClip(silent.getPath()));
        assertEquals(0, project.addClip(good.getPath()));
        assertEquals(2000, project.getClipsTotalDuration(), 100);
        assertEquals("type mismatch", 5, project.addClip(image.getPath(), "video"));
        assertEquals("type mismatch", 5, project.addClip(good.getPath(), "image"));
        for (int i = 1; i < 10; i++) assertEquals(0, project.addClip(good.getPath(), "video"));
        assertEquals("videos of one export", 6, project.addClip(good.getPath(), "video"));
        while (project.getClipArray().size() < MediaDatabase.MAX_CLIP_NUM) assertEquals(0, project.addClip(image.getPath()));
        assertEquals("project full", 4, project.addClip(image.getPath()));
        huge.delete();
    }

    /**
     * The rate prompt comes every third time until the user rates; the long-press tip once; a
     * first run with no app folder on the card is a new user (kept as such), otherwise the
     * engine falls back to the old mode.
     */
    @Test
    public void preferencesThatDecideABranch() {
        VideoEditorApplication app = VideoEditorApplication.getInstance();
        boolean[] shown = new boolean[6];
        for (int i = 0; i < shown.length; i++) shown[i] = ActivityHelper.shouldShowRateDialog(app);
        assertArrayEquals(new boolean[]{false, false, true, false, false, true}, shown);
        ActivityHelper.setRateState(app, -1);
        for (int i = 0; i < 3; i++) assertFalse(ActivityHelper.shouldShowRateDialog(app));
        assertTrue(ActivityHelper.shouldShowLongPressTip(app));
        assertFalse(ActivityHelper.shouldShowLongPressTip(app));

        File appFolder = new File(FfmpegConfig.ffmpegLibPath);
        FileUtil.deleteDir(appFolder.getPath());
        EffectLib.fallbackMode = 0;
        app.initFirstRun();
        assertTrue(UserPreferences.isNewUser(app));
        assertTrue(appFolder.mkdirs());
        app.initFirstRun();
        assertTrue("still a new user", UserPreferences.isNewUser(app));
        assertEquals(0, EffectLib.fallbackMode);

        app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().clear().commit();
        app.initFirstRun();
        assertFalse("an earlier install's folder", UserPreferences.isNewUser(app));
        assertEquals(1, EffectLib.fallbackMode);
        EffectLib.fallbackMode = 0;
        FileUtil.deleteDir(appFolder.getPath());
    }

    private static File write(File file, String text) throws Exception {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }
}
