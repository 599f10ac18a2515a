/*
 * Drives each share, view and pick entry the way another app would. Every test builds an intent,
 * and entry() resolves it against the manifest and starts the matching activity under Robolectric.
 * The test then reads what that activity started, returned or toasted. Files are made under
 * external storage by Host.video and the local text() helper, and refused() turns a refusal into
 * the string id of its toast. A @Before hook calls Host.newProcess() ahead of every test, and most
 * tests then call Host.start() before making files.
 */
package com.pelvarel.videoconverter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvarel.videoconverter.activity.ConvertActivity;
import com.pelvarel.videoconverter.activity.ConvertSendActivity;
import com.pelvarel.videoconverter.activity.ConvertViewActivity;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.SelectVideoByShareActivity;
import com.pelvarel.videoconverter.activity.SplashActivity;
import com.pelvarel.videoconverter.activity.TrimActivity;
import com.pelvarel.videoconverter.activity.TrimBatchCompress;
import com.pelvarel.videoconverter.activity.TrimBatchCompressSendActivity;
import com.pelvarel.videoconverter.activity.TrimCompressSendActivity;
import com.pelvarel.videoconverter.activity.TrimCompressViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The entries other apps reach through the manifest's filters, sent what another app sends. */
@RunWith(RobolectricTestRunner.class)
public class ShareInTest {

    /**
     * Runs before every test, so the view-without-storage test starts without Host.start() having
     * been called in it.
     */
    @Before
    public void reset() throws Exception {
        Host.newProcess();
    }

    /** A gallery shares one video (content URI): compress opens on it. */
    @Test
    public void sendOfOneVideoOpensCompress() throws Exception {
        Host.start();
        // The arguments are folder, name, width, height, seconds and whether an audio track is
        // made; the 640 width comes back in the video_size extra below.
        File v = Host.video("DCIM/Camera", "clip.mp4", 640, 360, 1, true);
        // A content URI rather than a file URI, yet the playlist and path extras must hold the
        // plain file path.
        Activity entry = entry(TrimCompressSendActivity.class, send(Host.contentUri(v)));
        // getNextStartedActivity pops the first intent the entry started, so the entry must start
        // nothing before the trim screen.
        Intent trim = shadowOf(entry).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        // The send entry tags its trim screen compress_send, while the view entries below tag
        // theirs compress.
        assertEquals("compress_send", trim.getStringExtra("editor_type"));
        assertEquals(Arrays.asList(v.getPath()), trim.getStringArrayListExtra("playlist"));
        assertEquals(v.getPath(), trim.getStringExtra("path"));
        assertEquals("clip.mp4", trim.getStringExtra("name"));
        assertEquals(640, trim.getIntArrayExtra("video_size")[0]);
        // The entry only forwards: it is finishing once the trim screen is started.
        assertTrue(entry.isFinishing());
    }

    /** A file manager opens a silent video (file URI) before storage is granted: parked, replayed by the splash after the grant. */
    @Test
    public void viewWithoutStorageIsReplayedAfterTheGrant() throws Exception {
        // Made with no audio track and before Host.start(); the compress path is expected to
        // accept a silent video.
        File v = Host.video("Download", "clip.mp4", 640, 360, 1, false);
        Activity entry = entry(TrimCompressViewActivity.class, view(v));
        // Without the grant the entry starts the splash instead of the trim screen and closes
        // itself.
        Intent splash = shadowOf(entry).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(entry.isFinishing());

        // The splash is built from the intent the entry started, so whatever the entry put in it
        // reaches the splash.
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // The request made during setup supplies the request code and permission names that the
        // grant below must echo.
        ShadowActivity.PermissionsRequest request = shadowOf(s).getLastRequestedPermission();
        shadowOf(s).getNextStartedActivity(); // the system's permission screen
        // The grant is given only now, after the entry has already stopped for want of it.
        Host.start();
        // Two PERMISSION_GRANTED results, one for each permission in the request.
        s.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After the grant the splash starts the parked view entry again, not the home screen.
        Intent replay = shadowOf(s).getNextStartedActivity();
        assertEquals(TrimCompressViewActivity.class.getName(), replay.getComponent().getClassName());

        // Running the replayed intent with storage now reaches the trim screen, tagged compress.
        Activity again = Robolectric.buildActivity(TrimCompressViewActivity.class, replay).setup().get();
        Intent trim = shadowOf(again).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals("compress", trim.getStringExtra("editor_type"));
        assertEquals(Arrays.asList(v.getPath()), trim.getStringArrayListExtra("playlist"));
    }

    /** A gallery shares two videos and a text file: batch compress opens on the two. */
    @Test
    public void sendOfSeveralVideosOpensBatchCompress() throws Exception {
        Host.start();
        File a = Host.video("DCIM/Camera", "a.mp4", 640, 360, 1, true);
        File b = Host.video("DCIM/Camera", "b.mp4", 480, 272, 1, true);
        // A text file in the same batch; total_size and the "2 videos" label count only a and b.
        File note = text("DCIM/Camera", "note.txt");
        // Mixes a content URI with file URIs, so both kinds must lead back to files.
        Activity entry = entry(TrimBatchCompressSendActivity.class,
                sendMultiple(Host.contentUri(a), Uri.fromFile(b), Uri.fromFile(note)));
        Intent batch = shadowOf(entry).getNextStartedActivity();
        assertEquals(TrimBatchCompress.class.getName(), batch.getComponent().getClassName());
        // The byte sum of the two videos alone; e.g. if a is 1000 bytes and b is 800, the extra
        // must be 1800, with the note left out.
        assertEquals(a.length() + b.length(), batch.getLongExtra("total_size", 0));

        // Builds the batch screen from the forwarded intent to check it reads the list it was
        // given.
        TrimBatchCompress screen = Robolectric.buildActivity(TrimBatchCompress.class, batch).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.tv_video_compress_des)).getText().toString().startsWith("2 videos"));
        // At least one resolution row must be offered for these inputs.
        assertTrue(((ListView) screen.findViewById(R.id.lv_resolution_list)).getAdapter().getCount() > 0);
    }

    /** Convert's send entry takes a non-mp4 video to convert; its view entry takes an mp4 to compress. */
    @Test
    public void convertEntriesRouteByFormat() throws Exception {
        Host.start();
        // An .mkv file, which the send entry routes to convert rather than compress.
        File mkv = Host.video("DCIM/Camera", "clip.mkv", 640, 360, 1, true);
        Activity send = entry(ConvertSendActivity.class, send(Host.contentUri(mkv)));
        Intent convert = shadowOf(send).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(mkv.getPath(), convert.getStringExtra("path"));

        // Same folder and base name as the mkv but another extension, so the files do not clash.
        File mp4 = Host.video("DCIM/Camera", "clip.mp4", 640, 360, 1, true);
        // Convert's view entry sends an mp4 to the trim screen tagged compress, as
        // TrimCompressViewActivity does.
        Activity viewEntry = entry(ConvertViewActivity.class, view(mp4));
        Intent trim = shadowOf(viewEntry).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals("compress", trim.getStringExtra("editor_type"));
        assertEquals(Arrays.asList(mp4.getPath()), trim.getStringArrayListExtra("playlist"));
    }

    /** An app asks for a video: the exported ones are listed newest first, a tap returns the file. */
    @Test
    public void pickReturnsAnExportedVideo() throws Exception {
        Host.start();
        // Files in DCIM/Video Converter play the exported outputs; the _s suffix follows the
        // naming that OutputNamesTest checks.
        File older = Host.video("DCIM/Video Converter", "a_s.mp4", 640, 360, 1, true);
        File newer = Host.video("DCIM/Video Converter", "b_s.mp4", 640, 360, 1, true);
        // Backdates the older file by a minute so newest-first order rests on modification time,
        // not on two writes in the same second.
        assertTrue(older.setLastModified(newer.lastModified() - 60000));
        // A non-video in the export folder must stay out of the list, hence the count of two.
        text("DCIM/Video Converter", "note.txt");
        Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE);
        Activity pick = entry(SelectVideoByShareActivity.class, get);
        ListView list = pick.findViewById(R.id.export_listview);
        // Rows are counted only after Host.idle(100), not straight after setup.
        Host.idle(100);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 is the newer file, titled by its base name without the .mp4 extension.
        assertEquals("b_s", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());

        // Row 1 is the older file; tapping it must return it as a file URI with RESULT_OK and
        // close the picker.
        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("file://" + older.getPath(), shadowOf(pick).getResultIntent().getDataString());
        assertTrue(pick.isFinishing());
    }

    /** The one-video entries refuse what their code refuses, each with its message, and close to the home. */
    @Test
    public void singleEntriesRefuseWithTheirMessage() throws Exception {
        Host.start();
        File note = text("Download", "note.txt");
        // Text under an .mp4 name, so the extension alone cannot let it through.
        File broken = text("Download", "broken.mp4");
        // 320 by 240 is refused with the under-240p message by both the compress and convert view
        // entries.
        File small = Host.video("Download", "small.mp4", 320, 240, 1, true);
        // 3860 by 256 is refused for being too large rather than too small.
        File wide = Host.video("Download", "wide.mp4", 3860, 256, 1, true);
        File huge = new File(note.getParent(), "huge.mp4");
        // setLength makes a 4 GB file without writing it; try-with-resources closes the handle
        // before the entries read it.
        try (RandomAccessFile r = new RandomAccessFile(huge, "rw")) {
            r.setLength(4L << 30); // sparse: 4 GB, over what the engine takes
        }
        assertEquals(R.string.unregnizeformat, refused(entry(TrimCompressSendActivity.class, send(Uri.fromFile(note)))));
        assertEquals(R.string.unregnizeformat, refused(entry(TrimCompressSendActivity.class, send(Uri.fromFile(broken)))));
        // The same 4 GB file gets unregnizeformat from the send entry here but too_big_video from
        // the view entry on the next line.
        assertEquals(R.string.unregnizeformat, refused(entry(TrimCompressSendActivity.class, send(Uri.fromFile(huge)))));
        assertEquals(R.string.too_big_video, refused(entry(TrimCompressViewActivity.class, view(huge))));
        assertEquals(R.string.outer_mp4_convert_less_than_240p_tip, refused(entry(TrimCompressViewActivity.class, view(small))));
        assertEquals(R.string.toast_resolution_to_big, refused(entry(TrimCompressViewActivity.class, view(wide))));
        // Convert's send entry refuses a non-video with its own convert_wrong_type_tip.
        assertEquals(R.string.convert_wrong_type_tip, refused(entry(ConvertSendActivity.class, send(Uri.fromFile(note)))));
        assertEquals(R.string.outer_mp4_convert_less_than_240p_tip, refused(entry(ConvertViewActivity.class, view(small))));

        // A MediaStore id the test never inserted, so the URI leads to no file.
        Activity gone = entry(TrimCompressSendActivity.class,
                send(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 9999)));
        Host.idle(100);
        // Checked directly rather than through refused(): unvailable_video is not in refused()'s
        // list and no home start is asserted.
        assertEquals(VideoEditorApplication.appContext.getString(R.string.unvailable_video), ShadowToast.getTextOfLatestToast());
        assertTrue(gone.isFinishing());
    }

    /** The several-video entry refuses more than 10 files, and a video it cannot take, and closes to the home. */
    @Test
    public void batchEntryRefusesOverTenAndSmallVideos() throws Exception {
        Host.start();
        File v = Host.video("DCIM/Camera", "a.mp4", 640, 360, 1, true);
        File small = Host.video("DCIM/Camera", "small.mp4", 320, 240, 1, true);
        // Eleven copies of one URI: duplicates count toward the limit, and 11 is one over 10.
        Uri[] eleven = new Uri[11];
        Arrays.fill(eleven, Uri.fromFile(v));
        assertEquals(R.string.compress_add_video_long, refused(entry(TrimBatchCompressSendActivity.class, sendMultiple(eleven))));

        Activity entry = entry(TrimBatchCompressSendActivity.class, sendMultiple(Uri.fromFile(small)));
        Host.idle(100);
        // showedToast matches any toast shown, not only the latest one.
        assertTrue(ShadowToast.showedToast(entry.getString(R.string.outer_mp4_convert_less_than_240p_tip)));
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        assertTrue(entry.isFinishing());
        // pendingImages stays null, so the refused batch leaves no images for TrimBatchCompress.
        assertNull(TrimBatchCompress.pendingImages);
    }

    /** The entry closed through the home; the id of the message it toasted. */
    private static int refused(Activity entry) {
        // Waits with Host.idle(100) before checking, as the other refusal checks do.
        Host.idle(100);
        assertTrue(entry.isFinishing());
        // The home screen must be the next start; any other start first fails here.
        assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
        String toast = ShadowToast.getTextOfLatestToast();
        // Candidate messages; the first whose text equals the latest toast is returned, so two ids
        // with the same text would give the earlier one.
        for (int id : new int[]{R.string.unregnizeformat, R.string.too_big_video, R.string.outer_mp4_convert_less_than_240p_tip,
                R.string.toast_resolution_to_big, R.string.convert_wrong_type_tip, R.string.compress_add_video_long}) {
            if (entry.getString(id).equals(toast)) return id;
        }
        // A toast matching none of the ids fails here, naming its text.
        throw new AssertionError("toast " + toast);
    }

    private static Intent view(File f) {
        // The type is always video/mp4, even for the text and 4 GB files, so refusals come from
        // the file itself, not the intent type.
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "video/mp4");
    }

    /** Resolves the intent as the system does, then starts the entry the manifest offers for it. */
    private static Activity entry(Class<? extends Activity> cls, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities whose filter has CATEGORY_DEFAULT, as for an
        // implicit start.
        for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            // Several entries can match one intent; only the one named by cls is started, with its
            // component set explicitly.
            if (r.activityInfo.name.equals(cls.getName())) {
                intent.setClassName(r.activityInfo.packageName, r.activityInfo.name);
                return Robolectric.buildActivity(cls, intent).setup().get();
            }
        }
        // Fails when the manifest gives cls no filter for this intent.
        throw new AssertionError(cls.getSimpleName() + " does not take " + intent);
    }

    private static Intent send(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, uri);
    }

    private static Intent sendMultiple(Uri... uris) {
        // Duplicates are kept, which the over-ten test relies on.
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(uris)));
    }

    private static File text(String dir, String name) throws Exception {
        // Writes the same text whatever the name, so note.txt and broken.mp4 differ only by
        // extension.
        File f = new File(android.os.Environment.getExternalStorageDirectory(), dir + "/" + name);
        // Creates a missing folder such as Download before writing.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write("not a video");
        }
        return f;
    }
}
