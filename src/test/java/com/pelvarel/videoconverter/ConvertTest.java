/*
 * Checks the single-video convert flow: the chooser's system-picker answer, the convert screen's
 * size and range options, the export into My Studio, and the chooser's scanned list with its sort,
 * filter and swipe rescan. Picker answers are faked by answer. It pops the picker intent the
 * chooser started and returns a media store or file URI as RESULT_OK; pick chains that into the
 * convert screen. List rows and dialog options are read back through their adapters, building each
 * row with getView, so assertions compare plain strings in adapter order.
 */
package com.pelvarel.videoconverter;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.ConvertActivity;
import com.pelvarel.videoconverter.activity.ConvertChooseActivity;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.MyStudioActivity;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.activity.TrimActivity;
import com.pelvarel.videoconverter.util.FileUtil;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.VideoItem;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConvertTest {

    @Before
    public void device() throws Exception {
        // Runs before every test, so each one starts from Host's new-process and start steps.
        Host.newProcess();
        Host.start();
    }

    /** Home → Convert → the picker gives an .mkv → 00:01-00:04, kept when the screen turns → 240P, preview → export → My Studio lists the .mp4. */
    @Test
    public void convertsAnMkvToMp4AtTheChosenSizeAndRange() throws Exception {
        // A 6-second source, so "Length: 00:06" is expected; its 360-pixel short side makes 360P
        // the default size.
        File mkv = Host.video("Movies", "holiday.mkv", 640, 360, 6, true);
        MainActivity home = Host.home();
        home.findViewById(R.id.bt_home_convert).performClick();
        // The chooser is built from the intent home started, then answered with the .mkv.
        ConvertActivity convert = pick(shadowOf(home).getNextStartedActivity(), mkv);

        List<String> texts = Host.texts(convert);
        assertTrue(texts.toString(), texts.contains("Path: " + mkv.getPath()));
        assertTrue(texts.toString(), texts.contains("Size: " + FileUtil.formatFileSize(mkv.length(), 1048576L)));
        assertTrue(texts.toString(), texts.contains("Length: 00:06"));
        assertEquals("360P", text(convert, R.id.tv_resolution_convert));

        convert.findViewById(R.id.rl_duration_selection).performClick();
        // The range dialog takes seconds in separate begin and end fields; 01 and 04 give a
        // 3-second range.
        Dialog range = ShadowDialog.getLatestDialog();
        ((EditText) range.findViewById(R.id.et_duration_input_begin_sec)).setText("01");
        ((EditText) range.findViewById(R.id.et_duration_input_end_sec)).setText("04");
        range.findViewById(R.id.bt_dialog_ok).performClick();
        assertEquals("00:01", text(convert, R.id.tx_trim_1));
        assertEquals("00:04", text(convert, R.id.tx_trim_2));

        Bundle state = new Bundle(); // the screen turns: it is made again from its saved state and keeps the range
        new Instrumentation().callActivityOnSaveInstanceState(convert, state);
        // Building from the saved Bundle stands in for the system's rebuild, which must restore
        // the trimmed range instead of the full length.
        convert = Robolectric.buildActivity(ConvertActivity.class, convert.getIntent()).setup(state).get();
        assertEquals("00:01", text(convert, R.id.tx_trim_1));
        assertEquals("00:04", text(convert, R.id.tx_trim_2));

        convert.findViewById(R.id.rl_resolution_selection).performClick();
        // The options run from 240P up to the source's 360P band.
        assertEquals(Arrays.asList("240P", "320P", "360P"), options(ShadowDialog.getLatestDialog()));
        // Index 0 is the first option, 240P.
        choose(ShadowDialog.getLatestDialog(), 0);
        assertEquals("240P", text(convert, R.id.tv_resolution_convert));

        // Preview hands the source file itself to a video viewer, not the trimmed result.
        shadowOf(convert).clickMenuItem(R.id.action_video_preview);
        Intent view = shadowOf(convert).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(mkv.getPath(), view.getData().getPath());

        shadowOf(convert).clickMenuItem(R.id.action_video_export);
        // The export runs on the share screen built from the convert screen's next intent.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                shadowOf(convert).getNextStartedActivity()).setup().get();
        // Polls for up to 60 s until the share screen has started its next activity, My Studio.
        Host.waitFor("the export", () -> shadowOf(share).peekNextStartedActivity() != null, 60000);
        Intent done = shadowOf(share).getNextStartedActivity();
        assertEquals(MyStudioActivity.class.getName(), done.getComponent().getClassName());
        assertTrue(convert.isFinishing());

        String out = done.getStringExtra("path");
        // The output keeps the source's base name with "_s" and the .mp4 extension.
        assertTrue(out, out.endsWith("/DCIM/Video Converter/holiday_s.mp4"));
        int[] probe = Tools.getVideoRealWidthHeight(out);
        // 240P from this 640×360 source comes out 424 wide, matching the batch test's outputs.
        assertEquals(424, probe[0]);
        assertEquals(240, probe[1]);
        // The range 00:01 to 00:04 lasts 3000 ms; the delta allows 250 ms either way.
        assertEquals(3000, probe[3], 250);

        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class, done).setup().get();
        Host.idle(500);
        ListView videos = (ListView) studio.findViewById(R.id.lv_studio_videos);
        Host.waitFor("the export in the list", () -> videos.getAdapter().getCount() == 1, 10000); // the store is filled on a worker
        assertEquals(out, ((VideoItem) videos.getAdapter().getItem(0)).filePath);
        // The studio row shows the output's size in the same format the app uses elsewhere.
        assertTrue(Host.texts(studio).contains(FileUtil.formatFileSize(new File(out).length(), 1L << 30)));
    }

    /** The offered sizes go from 240P up to the source's band; a source under 240 keeps its own size. */
    @Test
    public void resolutionBandsFollowTheShortSide() throws Exception {
        // A 240×426 portrait source has a 240 short side, so 240P is both the default and the only
        // option.
        ConvertActivity edge = pick(null, Host.video("Movies", "edge.mkv", 240, 426, 1, true));
        assertEquals("240P", text(edge, R.id.tv_resolution_convert));
        edge.findViewById(R.id.rl_resolution_selection).performClick();
        assertEquals(Arrays.asList("240P"), options(ShadowDialog.getLatestDialog()));

        ConvertActivity tiny = pick(null, Host.video("Movies", "tiny.mkv", 320, 180, 1, true));
        // Below 240 on the short side, the screen shows the raw width*height and disables the size
        // choice.
        assertEquals("320*180", text(tiny, R.id.tv_resolution_convert));
        assertFalse(tiny.findViewById(R.id.rl_resolution_selection).isEnabled());
    }

    /** The picker's answer: a non-video and a broken .avi are refused; an .mp4 goes, after its tip, to compress. */
    @Test
    public void pickerRefusesNonVideosAndSendsMp4ToCompress() throws Exception {
        // clip.mp4 is made so that its folder can hold the other files; the same file is answered
        // last.
        File notes = new File(Host.video("Movies", "clip.mp4", 640, 360, 1, true).getParent(), "notes.txt");
        write(notes, "not a video");
        File broken = new File(notes.getParent(), "broken.avi");
        write(broken, "not a video either");
        ConvertChooseActivity choose = Robolectric.buildActivity(ConvertChooseActivity.class).setup().get();

        // notes.txt is a text file, so the picker answer is refused with a toast and nothing is
        // started.
        answer(choose, notes);
        Host.idle(100);
        assertEquals("This file is not a video.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());

        // Clearing the toasts makes the next check see a toast raised by the broken file itself.
        ShadowToast.reset();
        // Search reopens the system picker, which answer consumes next.
        shadowOf(choose).clickMenuItem(R.id.action_convert_search);
        answer(choose, broken);
        Host.idle(100);
        assertEquals("This file is not a video.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(choose).getNextStartedActivity());

        shadowOf(choose).clickMenuItem(R.id.action_convert_search);
        File mp4 = new File(notes.getParent(), "clip.mp4");
        answer(choose, mp4);
        // An .mp4 shows a tip first; nothing starts until its OK is pressed.
        assertNull(shadowOf(choose).getNextStartedActivity());
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        tip.findViewById(R.id.bt_dialog_ok).performClick();
        Intent trim = shadowOf(choose).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals("compress", trim.getStringExtra("editor_type"));
        assertEquals(Arrays.asList(mp4.getPath()), trim.getStringArrayListExtra("playlist"));
        // On this path the chooser stays open, unlike pick's path to the convert screen.
        assertFalse(choose.isFinishing());
    }

    /** The scanned list shows size and duration; sorts by either, filters by format whatever its case; a swipe rescans, the rows staying until the new scan is in. */
    @Test
    public void listShowsSizeAndDurationSortsFiltersAndRefreshes() throws Exception {
        // big.mkv is the largest and 2 s long; long.avi is the longest at 5 s; Clip.Mkv is the
        // smallest at 1 s.
        File big = Host.video("Movies", "big.mkv", 1280, 720, 2, false);
        File long_ = Host.video("Movies/old", "long.avi", 160, 120, 5, false);
        File small = Host.video("Movies", "Clip.Mkv", 320, 240, 1, false);
        ConvertChooseActivity choose = Robolectric.buildActivity(ConvertChooseActivity.class).setup().get();
        ListView list = (ListView) choose.findViewById(R.id.mListView);
        // The scan runs in the background; the adapter is set once it completes, up to 20 s.
        Host.waitFor("the scan", () -> list.getAdapter() != null, 20000);

        // Rows: name, size, duration. Default order is by size, largest first.
        assertEquals(Arrays.asList(
                "big.mkv " + FileUtil.formatFileSize(big.length(), 1L << 30) + " 00:02",
                "long.avi " + FileUtil.formatFileSize(long_.length(), 1L << 30) + " 00:05",
                "Clip.Mkv " + FileUtil.formatFileSize(small.length(), 1L << 30) + " 00:01"), rows(list));

        // The first size press flips the default to smallest first, and the second press flips it
        // back.
        shadowOf(choose).clickMenuItem(R.id.action_by_size);
        assertEquals(Arrays.asList("Clip.Mkv", "long.avi", "big.mkv"), names(list));
        shadowOf(choose).clickMenuItem(R.id.action_by_size);
        assertEquals(Arrays.asList("big.mkv", "long.avi", "Clip.Mkv"), names(list));
        shadowOf(choose).clickMenuItem(R.id.action_by_duration);
        // By duration the order is longest first: 5 s, 2 s, then 1 s.
        assertEquals(Arrays.asList("long.avi", "big.mkv", "Clip.Mkv"), names(list));

        // The format menu lists the extensions lower-cased; "mkv" keeps Clip.Mkv too.
        shadowOf(choose).clickMenuItem(R.id.action_filter);
        // The format menu is a popup window whose content is the list read below.
        ListView formats = (ListView) shadowOf(choose.getApplication()).getLatestPopupWindow().getContentView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < formats.getAdapter().getCount(); i++) labels.add(formats.getAdapter().getItem(i).toString());
        assertEquals(Arrays.asList("All", "mkv", "avi"), labels);
        // Position 1 is "mkv"; matching ignores case, so Clip.Mkv stays in the list.
        formats.performItemClick(formats.getAdapter().getView(1, null, formats), 1, 1);
        assertEquals(Arrays.asList("big.mkv", "Clip.Mkv"), names(list));

        // A swipe down rescans: the new file is listed, the filter is gone.
        Host.video("Movies", "late.mov", 160, 120, 1, false);
        swipeDown(choose.findViewById(R.id.swipe_container));
        // The new file makes four rows. The wait is on the count because the rescan ends in the
        // background.
        Host.waitFor("the rescan", () -> list.getAdapter().getCount() == 4, 20000);
        assertEquals(Arrays.asList("big.mkv", "long.avi", "Clip.Mkv", "late.mov"), names(list));

        // Another swipe: the list keeps its rows until the scan hands over the new ones.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) choose.findViewById(R.id.swipe_container);
        swipeDown(swipe);
        int[] shown = new int[1];
        // The posted task runs on the next idle, after the rescan has started, and records how
        // many rows the list then holds.
        new Handler(Looper.getMainLooper()).post(() -> shown[0] = list.getAdapter().getCount()); // right after the rescan starts
        Host.idle(0);
        // Still four rows: the old list stays until the scan hands over its result.
        assertEquals(4, shown[0]);
        // The layout stops refreshing once the scan is in, so the rows read next are the final
        // ones.
        Host.waitFor("the second rescan", () -> !swipe.isRefreshing(), 20000);
        assertEquals(Arrays.asList("big.mkv", "long.avi", "Clip.Mkv", "late.mov"), names(list));
    }

    /** A pull on the list: the support library's layout then calls the listener the screen set. */
    private static void swipeDown(View layout) throws Exception {
        // The listener is a private field of the support library's layout, read by reflection; a
        // renamed field makes getDeclaredField throw.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout) layout).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Opens the chooser from the given intent, answers its picker with the file, and opens the convert screen it starts. */
    private static ConvertActivity pick(Intent intent, File video) throws Exception {
        // The intent may be null, as in the size-band test, which builds the chooser with no
        // launch intent.
        ConvertChooseActivity choose = Robolectric.buildActivity(ConvertChooseActivity.class, intent).setup().get();
        answer(choose, video);
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(ConvertActivity.class.getName(), next.getComponent().getClassName());
        // After a video is accepted, the chooser finishes itself, so back from the convert screen
        // skips it.
        assertTrue(choose.isFinishing());
        return Robolectric.buildActivity(ConvertActivity.class, next).setup().get();
    }

    /** Answers the picker the chooser opened, as the system picker does: with the file's media store URI. */
    private static void answer(Activity choose, File file) {
        // Pops the recorded picker start and checks that it asks for content.
        ShadowActivity.IntentForResult picker = shadowOf(choose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The same start is also queued among plain started activities; popping it here keeps
        // later getNextStartedActivity calls from returning the picker.
        assertSame(picker.intent, shadowOf(choose).getNextStartedActivity());
        Uri uri = Uri.fromFile(file);
        Uri table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Looks up the file's row in the video store by path; try-with-resources closes the
        // cursor.
        try (Cursor c = choose.getContentResolver().query(table, new String[]{"_id"}, "_data = ?",
                new String[]{file.getPath()}, null)) {
            // Only a found row replaces the file URI with the store's content URI; otherwise the
            // chooser gets the file URI.
            if (c != null && c.moveToFirst()) {
                uri = ContentUris.withAppendedId(table, c.getLong(0));
            }
        }
        // Delivers RESULT_OK with the URI as data, as the system picker returns it.
        shadowOf(choose).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void choose(Dialog dialog, int position) {
        ListView options = (ListView) dialog.findViewById(R.id.mListView);
        // A freshly built row view is passed as the clicked view, with the position as both
        // position and id.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
    }

    private static List<String> options(Dialog dialog) {
        ListView options = (ListView) dialog.findViewById(R.id.mListView);
        List<String> out = new ArrayList<String>();
        // Options are compared by each adapter item's toString.
        for (int i = 0; i < options.getAdapter().getCount(); i++) out.add(options.getAdapter().getItem(i).toString());
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row each time, independent of what
            // the list has laid out.
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_videoSize)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_duration)).getText());
        }
        return out;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        // Keeps the text before the first space, which is the whole name only for names without
        // spaces, as here.
        for (String row : rows(list)) out.add(row.split(" ")[0]);
        return out;
    }

    private static void write(File file, String text) throws Exception {
        // Writes the text with the platform default charset; the content only needs to be
        // something other than video.
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }
}
