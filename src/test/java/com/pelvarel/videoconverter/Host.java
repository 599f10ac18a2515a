package com.pelvarel.videoconverter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.TrimBatchCompress;
import com.pelvarel.videoconverter.event.EventCenter;
import com.pelvarel.videoconverter.host.MediaStoreProvider;
import com.pelvarel.videoconverter.manager.FileManager;
import com.pelvarel.videoconverter.tool.ActivityHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hl.productor.fxlib.EffectLib;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric, for the tests and the start example: the media store,
 * storage permission, media info for the files a player opens, the main looper, and videos made
 * with ffmpeg.
 */
public final class Host {
    private Host() {
    }

    /**
     * Registers the media store stand-in and grants storage access as a user would; the storage
     * is mounted and has room (4 GiB free), as on a device.
     */
    public static void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 << 20, 1 << 20, 1 << 20);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        grantStorage();
    }

    public static void grantStorage() {
        shadowOf(VideoEditorApplication.getInstance()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * A new process starts without the statics the app keeps across screens; under Robolectric
     * one class loader serves every test, so they are reset here.
     */
    public static void newProcess() throws Exception {
        EffectLib.initState = 0;
        Tools.isExporting = false;
        VideoEditorApplication.exportStatus = 0;
        VideoEditorApplication.trimClips = null;
        VideoEditorApplication.sdCardWritable = false;
        VideoEditorApplication.exportNotifier = null;
        VideoEditorApplication.pendingIntent = null;
        VideoEditorApplication.activityMap.clear();
        MainActivity.loadType = null;
        MainActivity.selectedItems = null;
        TrimBatchCompress.pendingImages = null;
        Field events = EventCenter.class.getDeclaredField("instance");
        events.setAccessible(true);
        events.set(null, null);
        Field repeatGuard = VideoEditorApplication.class.getDeclaredField("lastClickTime");
        repeatGuard.setAccessible(true);
        repeatGuard.set(null, 0L);
        rereadVolumes();
    }

    /** The app reads the storage volumes again, as a process started with the current ones does. */
    public static void rereadVolumes() throws Exception {
        Field volumes = FileManager.class.getDeclaredField("externalVolumes");
        volumes.setAccessible(true);
        volumes.set(null, null);
    }

    /** The home screen as the launcher opens it, once the app's background start is done. */
    public static MainActivity home() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the app's start", () -> EffectLib.initState != 0
                && new File(FileManager.getDatabaseDir() + "VideoShowUserDB.db").exists()
                && ActivityHelper.getExportCapability(VideoEditorApplication.appContext) != null, 10000);
        return home;
    }

    /** The system creates a shown surface: its callbacks run as on a device. */
    public static void showSurface(SurfaceView surface) {
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
    }

    /** The media store's content Uri of a video, as the system picker or a gallery hands it out. */
    public static Uri contentUri(File file) {
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = VideoEditorApplication.getInstance().getContentResolver().query(table,
                new String[]{"_id"}, "_data = ?", new String[]{file.getPath()}, null)) {
            if (!c.moveToFirst()) throw new AssertionError("not in the media store: " + file);
            return ContentUris.withAppendedId(table, c.getLong(0));
        }
    }

    /** Runs the main looper for the given time of the app's clock. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds (background work such as an export runs meanwhile). */
    public static void waitFor(String what, Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
            idle(100);
        }
    }

    /** Waits until ffmpeg has begun to write an export's output; the main looper is left alone. */
    public static void writing(File output) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!output.exists()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("ffmpeg writes no " + output);
            }
            Thread.sleep(10);
        }
    }

    /** A video made with ffmpeg: a test pattern with a tone (or silent), w x h, seconds long. */
    public static File video(String dir, String name, int w, int h, int seconds, boolean audio) throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<String>();
        String[] head = {"ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=size=" + w + "x" + h + ":rate=25:duration=" + seconds};
        for (String s : head) cmd.add(s);
        if (audio) {
            String[] a = {"-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"};
            for (String s : a) cmd.add(s);
        }
        String[] tail = {"-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-pix_fmt", "yuv420p", "-shortest", out.getPath()};
        for (String s : tail) cmd.add(s);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (p.waitFor() != 0) {
            throw new AssertionError("ffmpeg failed for " + out);
        }
        return out;
    }

    /** Tells the player stand-in's MediaPlayer how long a file plays, as the device would know. */
    public static void playable(File file) {
        Tools.loadFfmpegLibrary();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(Tools.getVideoRealWidthHeight(file.getPath())[3], 0));
    }

    /** The texts a user sees on the screen, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
