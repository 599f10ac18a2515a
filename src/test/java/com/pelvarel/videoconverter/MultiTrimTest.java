/*
 * Tests multi-trim under Robolectric from three sides. The first is a full run from the home
 * screen through the picker, trim screen, export and My Studio; the second covers the segment
 * list's move, delete and export hand-off; the third covers the trim bar's touch handling alone.
 * Each test starts from cleared app statics and a freshly set up host. The helpers turn fractions
 * of the video into touches on the bar, build each screen from the intent the previous one
 * started, bring up its video surface, and work the strip of ranges. The range timings rest on a 6
 * s video from Host.video with a key frame every second (25 fps, -g 25).
 */
package com.pelvarel.videoconverter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.EditorChooseBatchCompress;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.MultiTrimActivity;
import com.pelvarel.videoconverter.activity.MyStudioActivity;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.view.TrimToolSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Multi-trim: several ranges of one video joined into one file (type-5 export). */
@RunWith(RobolectricTestRunner.class)
public class MultiTrimTest {

    /**
     * Runs before every test: static state from the previous test is cleared, then storage, the
     * media store and permissions are set up again.
     */
    @Before
    public void reset() throws Exception {
        Host.newProcess();
        Host.start();
    }

    /** Home → chooser → picker → two ranges → export → My Studio lists one file of their summed length. */
    @Test
    public void twoRangesFromHomeEndAsOneFileInMyStudio() throws Exception {
        File video = Host.video("DCIM/Camera", "walk.mp4", 320, 240, 6, true);
        Host.playable(video);
        // home() waits for the app's background start before the multi-trim button is clicked.
        MainActivity home = Host.home();
        home.findViewById(R.id.bt_home_multi_trim).performClick();
        EditorChooseBatchCompress chooser = Robolectric.buildActivity(EditorChooseBatchCompress.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The manual-search entry is clicked only once it is shown, which the test takes as the
        // folders having loaded.
        Host.waitFor("folders", () -> chooser.findViewById(R.id.ln_choose_manual_search).isShown(), 10000);
        chooser.findViewById(R.id.ln_choose_manual_search).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker with the video's media-store Uri, as a gallery would; Host.contentUri
        // fails if the store has no row for the file.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Host.contentUri(video)));

        MultiTrimActivity trim = open(MultiTrimActivity.class, shadowOf(chooser).getNextStartedActivity());
        TrimToolSeekBar bar = (TrimToolSeekBar) trim.findViewById(R.id.tsb_multi_trim);
        drag(bar, 1, 1, 0.375f);                      // [0, 2.25 s]
        trim.findViewById(R.id.bt_multi_trim_add).performClick();
        // The right thumb moves from 2.25 s to 0.875 × 6 = 5.25 s, while the left thumb is still
        // at 0 from the first range.
        drag(bar, 1, 0.375f, 0.875f);
        drag(bar, 0, 0, 0.5625f);                     // 3.375 s snaps to the key frame at 3 s: [3, 5.25 s]
        trim.findViewById(R.id.bt_multi_trim_add).performClick();
        GridView strip = (GridView) trim.findViewById(R.id.gv_multi_trim_clips);
        // Lets the strip lay out its cells before they are counted.
        Host.idle(100);
        assertEquals(2, strip.getChildCount());
        // The second range is 5.25 - 3 = 2.25 s, shown as 00:02.
        assertEquals("00:02", ((TextView) strip.getChildAt(1).findViewById(R.id.clip_durations)).getText().toString());

        assertTrue(shadowOf(trim).clickMenuItem(R.id.action_video_export));
        // startTime is in ms: 3000 confirms that the left thumb snapped from 3.375 s to the key
        // frame.
        assertEquals(3000, VideoEditorApplication.trimClips.get(1).startTime);
        int sum = VideoEditorApplication.trimClips.get(0).duration + VideoEditorApplication.trimClips.get(1).duration;
        ShareActivity share = open(ShareActivity.class, shadowOf(trim).getNextStartedActivity());
        // The export is taken as done once ShareActivity has started its next screen; up to 60 s
        // is allowed.
        Host.waitFor("export", () -> shadowOf(share).peekNextStartedActivity() != null, 60000);
        MyStudioActivity studio = open(MyStudioActivity.class, shadowOf(share).getNextStartedActivity());
        ListView list = (ListView) studio.findViewById(R.id.lv_studio_videos);
        Host.waitFor("the export in the list", () -> list.getAdapter().getCount() == 1, 10000); // the store is filled on a worker
        // The output path is read from the project database's first video rather than from the
        // list view.
        String out = VideoEditorApplication.getInstance().getProjectDb().getVideoList().get(0).filePath;
        int length = Tools.getVideoRealWidthHeight(out)[3];
        // For a sum of 4500 ms, for example, lengths from 4400 to 5000 ms pass.
        assertTrue("joined length " + length + " for " + sum, length >= sum - 100 && length <= sum + 2 * 250);   // copy cuts: ~+0.2 s a piece
    }

    /**
     * The segment list: export is refused while it is empty; a tapped range moves up or down or is
     * deleted; export hands the ranges in list order to ShareActivity with a type-5 trim bundle.
     */
    @Test
    public void rangesAreMovedAndDeletedAndSentInListOrder() throws Exception {
        File video = Host.video("DCIM/Camera", "walk.mp4", 320, 240, 6, true);
        Host.playable(video);
        ArrayList<String> playlist = new ArrayList<>();
        playlist.add(video.getPath());
        // Starts the trim screen directly with a one-video playlist, without the home screen or
        // the picker.
        Intent intent = new Intent(VideoEditorApplication.getInstance(), MultiTrimActivity.class)
                .putExtra("editor_type", "multi_trim").putExtra("selected", 0).putExtra("playlist", playlist)
                .putExtra("name", video.getName()).putExtra("path", video.getPath());
        MultiTrimActivity trim = open(MultiTrimActivity.class, intent);

        // With no range added, export shows the no-range toast and starts nothing.
        assertTrue(shadowOf(trim).clickMenuItem(R.id.action_video_export));
        Host.idle(100);
        assertEquals(trim.getString(R.string.multi_trim_no_range), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(trim).getNextStartedActivity());

        TrimToolSeekBar bar = (TrimToolSeekBar) trim.findViewById(R.id.tsb_multi_trim);
        float end = 1;
        for (float to : new float[]{0.25f, 0.5f, 0.75f}) {   // A 1.5 s, B 3 s, C 4.5 s
            // Arguments are evaluated left to right, so from is the old end and end then becomes
            // to. The left thumb stays at 0, which makes the ranges [0, 1.5], [0, 3] and [0, 4.5]
            // s.
            drag(bar, 1, end, end = to);
            trim.findViewById(R.id.bt_multi_trim_add).performClick();
        }
        GridView strip = (GridView) trim.findViewById(R.id.gv_multi_trim_clips);
        choose(trim, strip, 2, R.string.multi_trim_move_up);    // A C B
        choose(trim, strip, 0, R.string.multi_trim_move_down);  // C A B
        // The strip shows durations rounded to whole seconds: C's 4.5 s is 00:05, A's 1.5 s is
        // 00:02 and B's 3 s is 00:03.
        assertEquals(Arrays.asList("00:05", "00:02", "00:03"), durations(strip));
        choose(trim, strip, 2, R.string.delete);                // C A
        assertEquals(Arrays.asList("00:05", "00:02"), durations(strip));

        assertTrue(shadowOf(trim).clickMenuItem(R.id.action_video_export));
        Intent share = shadowOf(trim).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        Bundle bundle = share.getBundleExtra("trim_bundle");
        assertEquals(5, bundle.getInt("editType"));
        assertEquals(playlist, bundle.getStringArrayList("inputPathList"));
        // The output goes to DCIM/Video Converter under the video's base name, then _s, then an
        // optional number.
        assertTrue(bundle.getString("outputPath").matches(".*/DCIM/Video Converter/walk_s\\d*\\.mp4"));
        assertEquals(2, VideoEditorApplication.trimClips.size());
        // trimClips keeps list order: C's 4.5 s is 0.75 of the 6 s video and A's 1.5 s is 0.25.
        assertEquals(0.75f, VideoEditorApplication.trimClips.get(0).duration / 6000f, 0.01f);
        assertEquals(0.25f, VideoEditorApplication.trimClips.get(1).duration / 6000f, 0.01f);
    }

    /**
     * The trim bar reports to its listener, as fractions of the video, the range its thumbs are
     * dragged to (each thumb stopping at the other), and a touch between the thumbs as a seek
     * within the range; a touch that hits no thumb is reported with thumb id -1.
     */
    @Test
    public void trimBarReportsRangeAndSeekFromTouches() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TrimToolSeekBar bar = new TrimToolSeekBar(activity, null);
        // The bar fills the width at 100 px high; the idle below lets layout give it the width
        // that drag relies on.
        activity.setContentView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        Host.idle(100);
        final float[] last = new float[4];   // min, max, thumb, seek
        bar.setSeekBarListener(new TrimToolSeekBar.SeekBarListener() {
            @Override
            public void onSeekProgress(TrimToolSeekBar seekBar, float percent) {
                last[3] = percent;
            }

            @Override
            public void onRangeChanged(TrimToolSeekBar seekBar, float min, float max, int thumbID, MotionEvent e) {
                last[0] = min;
                last[1] = max;
                last[2] = thumbID;
            }
        });
        drag(bar, 0, 0, 0.25f);
        assertArrayEquals(new float[]{0.25f, 1, 0, 0}, last, 0.01f);
        drag(bar, 1, 1, 0.75f);
        assertArrayEquals(new float[]{0.25f, 0.75f, 1, 0}, last, 0.01f);
        float edge = 12 * bar.getResources().getDisplayMetrics().density;
        // A touch down at 0.625 with no grip offset lands between the thumbs and hits neither. It
        // is reported as thumb -1 with a seek of (0.625 - 0.25) / (0.75 - 0.25) = 0.75 within the
        // range.
        touch(bar, MotionEvent.ACTION_DOWN, edge + 0.625f * (bar.getWidth() - 2 * edge));
        assertArrayEquals(new float[]{0.25f, 0.75f, -1, 0.75f}, last, 0.01f);
        // Dragging the left thumb towards 0.9 stops it at the right thumb, so min and max both
        // read 0.75 and the seek is left untouched.
        drag(bar, 0, 0.25f, 0.9f);
        assertArrayEquals(new float[]{0.75f, 0.75f, 0, 0.75f}, last, 0.01f);
    }

    /** Taps row `row` of the strip and picks `item` in the menu it opens. */
    private static void choose(Activity activity, GridView strip, int row, int item) {
        Host.idle(100);
        // Clicking a row opens a popup menu whose content is a ListView of MenuItems.
        strip.performItemClick(strip.getChildAt(row), row, row);
        Host.idle(100);
        // The popup is the latest one shown, taken from the application's shadow.
        ListView menu = (ListView) shadowOf(VideoEditorApplication.getInstance()).getLatestPopupWindow().getContentView();
        String label = activity.getString(item);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Items are matched by their title text, so the string resource decides which row is
            // picked.
            if (label.equals(((MenuItem) menu.getItemAtPosition(i)).getTitle().toString())) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                Host.idle(100);
                return;
            }
        }
        fail("no " + label + " for row " + row);
    }

    private static List<String> durations(GridView strip) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) {
            // Only shown cells count, so a cell that is present but hidden is left out of the
            // list.
            if (!strip.getChildAt(i).isShown()) continue;
            out.add(((TextView) strip.getChildAt(i).findViewById(R.id.clip_durations)).getText().toString());
        }
        return out;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails early if the previous screen started a different activity than expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        SurfaceView surface = (SurfaceView) activity.findViewById(R.id.sv_multi_trim);
        if (surface != null) { // the window's surface comes up
            Host.showSurface(surface);
        }
        // Half a second of looper time lets the screen's posted startup work run before the test
        // goes on.
        Host.idle(500);
        return activity;
    }

    /** Drags thumb 0 (left) or 1 (right) of the bar from the fraction `from` of the video to `to`. */
    private static void drag(TrimToolSeekBar bar, int thumb, float from, float to) {
        // The track runs between 12 dp margins. For example, on a 480 px bar at density 1 the
        // track is 456 px, and fraction 0.5 sits at x = 240 before the grip offset.
        float edge = 12 * bar.getResources().getDisplayMetrics().density;
        float track = bar.getWidth() - 2 * edge;
        float grip = thumb == 0 ? -edge / 2 : edge / 2;   // the thumbs sit outside the range
        touch(bar, MotionEvent.ACTION_DOWN, edge + from * track + grip);
        touch(bar, MotionEvent.ACTION_MOVE, edge + to * track + grip);
        touch(bar, MotionEvent.ACTION_UP, edge + to * track + grip);
    }

    private static void touch(TrimToolSeekBar bar, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(e);
        // Recycling returns the event to the platform's pool once the bar has handled it.
        e.recycle();
    }
}
