/*
 * Drives the batch compress flow under Robolectric, using video files made through Host: the home
 * screen, the folder chooser, the resolution screen and the result screen. Each test creates its
 * files first. It then walks the screens by taking each started intent and building the next
 * activity from it with open. The helpers at the bottom find folders and grid tiles by their
 * adapter items, not by view position. They scroll the grid so a tile's view exists before it is
 * clicked or inspected. Host.idle and Host.waitFor let the main looper and background work run
 * between steps.
 */
package com.pelvarel.videoconverter;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.EditorChooseBatchCompress;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.ShareResultActivity;
import com.pelvarel.videoconverter.activity.TrimBatchCompress;
import com.pelvarel.videoconverter.tool.EditorItem;
import com.pelvarel.videoconverter.tool.ImageDetailInfo;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.FileUtil;

import hl.productor.fxlib.EffectLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatchCompressTest {

    @Before
    public void reset() throws Exception {
        // Runs before every test, so each one starts from Host's new-process and start steps
        // rather than from what an earlier test left behind.
        Host.newProcess();
        Host.start();
    }

    /**
     * Home "Compress" → two folders → one video from each → 240P → compress → the result screen's
     * figures; its "delete originals" deletes the two chosen originals only.
     */
    @Test
    public void twoVideosFromTwoFoldersAreCompressedAndTheirOriginalsDeleted() throws Exception {
        File beach = Host.video("Movies/Holiday", "beach.mp4", 640, 360, 1, true);
        File pier = Host.video("Movies/Holiday", "pier.mp4", 640, 360, 1, true);
        File cake = Host.video("DCIM/Party", "cake.mp4", 640, 360, 1, true);
        // Only pier and cake are chosen below, so beach's bytes stay out of the total that the
        // size, percent and saved figures are checked against.
        long total = pier.length() + cake.length();

        EditorChooseBatchCompress chooser = openChooser();
        // Holiday holds two files, so its row shows "2 videos" and their summed size; Party's
        // single file still reads "1 videos".
        assertTrue(Host.texts(chooser).containsAll(List.of("Holiday", "2 videos",
                FileUtil.formatFileSize(beach.length() + pier.length(), 1 << 30), "Party", "1 videos")));

        openFolder(chooser, "Holiday");
        tap(chooser, pier);
        // Back returns to the folder list without clearing the choice; the Next label below counts
        // both picks across the two folders.
        chooser.onBackPressed();
        openFolder(chooser, "Party");
        tap(chooser, cake);
        TextView next = (TextView) chooser.findViewById(R.id.btn_next_option);
        // The label carries the running count against the cap of 10 checked in the second test.
        assertEquals("Next (2/10)", next.getText().toString());
        next.performClick();

        TrimBatchCompress batch = open(TrimBatchCompress.class, chooser);
        ListView options = (ListView) batch.findViewById(R.id.lv_resolution_list);
        List<String> texts = Host.texts(batch);
        assertTrue(texts.toString(), texts.containsAll(List.of("320P", "240P")));
        long estimate240 = 0; // per video: ms × w × h / 1000, × 7/32 in the second bitrate mode
        for (File f : new File[]{pier, cake}) {
            // Index 3 of the probe is the duration in ms (see the 3000 ms check in ConvertTest).
            // If it reports 1000 ms, this gives 1000 × 101760 / 1000 = 101760 bytes for one video.
            float bytes = Tools.getVideoRealWidthHeight(f.getPath())[3] * (424 * 240) / 1000.0f;
            // In the second bitrate mode the same 1000 ms video gives 101760 × 7 / 32 = 22260
            // bytes, so the expected text depends on the mode in effect.
            estimate240 += (long) (EffectLib.bitrateMode == 0 ? bytes : bytes * 7.0f / 32.0f);
        }
        // Integer percent of the original total. For example, 30 is shown as "-70%" and 130 as
        // "30%", which is the ternary built on the next lines.
        long percent = estimate240 * 100 / total;
        assertTrue(texts.toString(), texts.containsAll(List.of(
                "2 videos, " + FileUtil.formatFileSize(total, 1 << 20) + " in total",
                (percent > 100 ? (percent - 100) + "%" : "-" + (100 - percent) + "%"),
                "Estimated size: " + FileUtil.formatFileSize(estimate240, 1 << 20))));
        // Row 1 is the second option; the outputs checked below come out 424×240, i.e. the 240P
        // row.
        options.performItemClick(options.getChildAt(1), 1, 1);
        Host.idle(1000); // the button is held for a second
        batch.findViewById(R.id.btn_compress_now).performClick();
        Host.idle(10);
        // Idling only 10 ms catches the progress dialog while the compress is still running.
        assertTrue("progress dialog", ShadowDialog.getLatestDialog().isShowing());
        // Polls for up to 60 s until the batch screen has started its next activity, which is the
        // result screen.
        Host.waitFor("result screen", () -> shadowOf(batch).peekNextStartedActivity() != null, 60000);
        // Both the chooser and the batch screen close once the result screen is started, so back
        // does not return into the finished flow.
        assertTrue(chooser.isFinishing() && batch.isFinishing());

        // The phone is turned on the result screen: the system builds the screen anew.
        Intent shown = shadowOf(batch).getNextStartedActivity();
        assertEquals(ShareResultActivity.class.getName(), shown.getComponent().getClassName());
        // recreate destroys and rebuilds the activity from the same intent, as a rotation would;
        // the figures below must survive it.
        ShareResultActivity result = Robolectric.buildActivity(ShareResultActivity.class, shown).setup().recreate().get();
        Host.idle(100);
        File outDir = new File(DeviceInfo.getOutputPath());
        // Each output keeps its source's base name plus "_s" and sits in the device output folder.
        File[] outputs = {new File(outDir, "pier_s.mp4"), new File(outDir, "cake_s.mp4")};
        for (File out : outputs) {
            int[] probe = Tools.getVideoRealWidthHeight(out.getPath());
            assertEquals(out + " width", 424, probe[0]);
            assertEquals(out + " height", 240, probe[1]);
        }
        // The saved figure is the two originals minus both outputs, the same value the result
        // screen is expected to print.
        long saved = total - outputs[0].length() - outputs[1].length();
        assertTrue(Host.texts(result) + " saved " + saved, Host.texts(result).containsAll(List.of(FileUtil.formatFileSize(saved, 1 << 30),
                "Compressed: 2", "Failed: 0", "Path: " + outDir.getPath())));

        View delete = result.findViewById(R.id.img_video_old_delect);
        assertTrue(delete.isShown());
        delete.performClick();
        // The delete button only opens a confirmation; its OK button starts the deletion.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        Host.waitFor("originals deleted", () -> !pier.exists() && !cake.exists(), 10000);
        // beach was never chosen, and the deletion leaves outputs alone.
        assertTrue(beach.exists() && outputs[0].exists() && outputs[1].exists());
    }

    /**
     * Folders by count, then by name (the MENU key's dialog); a video of 240 px refused; the date
     * grid's headers; the 10-video cap; the size grid, where the chosen stay chosen.
     */
    @Test
    public void chooserSortsCapsAtTenAndRefusesSmallVideos() throws Exception {
        File first = Host.video("Zoo", "z00.mp4", 352, 288, 1, true);
        // big runs 3 s against 1 s for the others, which makes it the largest tile in the size
        // grid at the end.
        File big = Host.video("Zoo", "big.mp4", 352, 288, 3, true);
        // A 240-pixel short side is at the refusal limit the toast below names.
        File tiny = Host.video("Attic", "tiny.mp4", 320, 240, 1, true);
        List<File> zoo = new ArrayList<File>(List.of(first, big));
        // Nine copies plus first and big make 11 Zoo videos, one more than the cap, so tapping
        // them all must refuse the last.
        for (int i = 1; i < 10; i++) {
            zoo.add(Files.copy(first.toPath(), new File(first.getParent(), "z0" + i + ".mp4").toPath()).toFile());
        }
        long day = 24 * 3600 * 1000L;
        // first is one day old and big three days old. The copies are written now, so the date
        // grid gets a Today header, a Yesterday header and big's own date.
        first.setLastModified(System.currentTimeMillis() - day);
        big.setLastModified(System.currentTimeMillis() - 3 * day);

        EditorChooseBatchCompress chooser = openChooser();
        List<String> texts = Host.texts(chooser);
        // The default order is by video count, so Zoo (11) comes before Attic (1).
        assertTrue(texts.toString(), texts.indexOf("Zoo") < texts.indexOf("Attic"));
        // MENU opens the sort dialog; its rb_1 option orders by name, putting Attic before Zoo.
        chooser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ShadowDialog.getLatestDialog().findViewById(R.id.rb_1).performClick();
        Host.idle(10);
        texts = Host.texts(chooser);
        assertTrue(texts.toString(), texts.indexOf("Attic") < texts.indexOf("Zoo"));

        openFolder(chooser, "Attic");
        tap(chooser, tiny);
        assertEquals("Videos of 240P or less cannot be processed.", ShadowToast.getTextOfLatestToast());
        chooser.onBackPressed();

        openFolder(chooser, "Zoo");
        List<String> cells = cells(chooser);
        // The newest files lead the grid, so its first cell is the Today header for the copies.
        assertEquals(cells.toString(), "Today", cells.get(0));
        String bigDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(big.lastModified());
        // big is older than yesterday, so its header is its formatted date, not a day word.
        assertEquals(List.of("Yesterday", "z00.mp4", bigDay, "big.mp4"), cells.subList(cells.size() - 4, cells.size()));
        for (File video : zoo) {
            tap(chooser, video);
        }
        TextView next = (TextView) chooser.findViewById(R.id.btn_next_option);
        assertEquals("You can select up to 10 videos.", ShadowToast.getTextOfLatestToast());
        assertEquals("Next (10/10)", next.getText().toString());
        // zoo.get(10) is z09.mp4, the eleventh tap, refused once ten were chosen.
        assertFalse(chosen(chooser, zoo.get(10)));

        // Switching to the size grid keeps the choice; big, the longest file, is the first tile.
        shadowOf(chooser).clickMenuItem(R.id.action_sort_sub_by_size);
        Host.waitFor("size grid", () -> chooser.findViewById(R.id.gv_by_size).isShown(), 10000);
        assertEquals("big.mp4", cells(chooser).get(0));
        assertTrue(chosen(chooser, big));
        tap(chooser, big);
        // Tapping a chosen tile unchooses it, dropping the count from 10 to 9.
        assertEquals("Next (9/10)", next.getText().toString());
        assertFalse(chosen(chooser, big));
    }

    /**
     * With "delete the original videos" on, the export deletes what it compressed; a chosen video
     * gone before the compress counts as failed.
     */
    @Test
    public void deleteSwitchRemovesOriginalsAndAVanishedVideoCountsAsFailed() throws Exception {
        File kept = Host.video("Clips", "a.mp4", 640, 360, 1, true);
        File gone = Host.video("Clips", "b.mp4", 640, 360, 1, true);
        EditorChooseBatchCompress chooser = openChooser();
        openFolder(chooser, "Clips");
        tap(chooser, kept);
        tap(chooser, gone);
        chooser.findViewById(R.id.btn_next_option).performClick();
        TrimBatchCompress batch = open(TrimBatchCompress.class, chooser);
        // With the switch on, the compress itself deletes each original it finished, so the result
        // screen hides its own delete button.
        batch.findViewById(R.id.bt_delete_original_switch).performClick();
        // The file is removed after it was chosen but before the compress, so that entry must end
        // up counted as failed.
        assertTrue(gone.delete());
        // The compress button is held for a second, as in the first test, so the click below must
        // wait for it.
        Host.idle(1000);
        batch.findViewById(R.id.btn_compress_now).performClick();
        Host.waitFor("result screen", () -> shadowOf(batch).peekNextStartedActivity() != null, 60000);

        ShareResultActivity result = open(ShareResultActivity.class, batch);
        assertTrue(Host.texts(result).containsAll(List.of("Compressed: 1", "Failed: 1")));
        assertFalse(result.findViewById(R.id.img_video_old_delect).isShown());
        Host.waitFor("original deleted", () -> !kept.exists(), 10000);
        assertTrue(new File(DeviceInfo.getOutputPath(), "a_s.mp4").exists());
    }

    private static EditorChooseBatchCompress openChooser() throws Exception {
        MainActivity home = Host.home();
        home.findViewById(R.id.bt_home_compress).performClick();
        EditorChooseBatchCompress chooser = open(EditorChooseBatchCompress.class, home);
        ListView folders = (ListView) chooser.findViewById(R.id.editor_list);
        // The scan fills the folder list in the background; the wait allows up to 30 s for more
        // than one entry to appear.
        Host.waitFor("folders", () -> folders.getCount() > 1, 30000);
        return chooser;
    }

    private static <T extends Activity> T open(Class<T> type, Activity from) {
        // Pops the intent the source activity started, so each call consumes one start and the
        // next call sees the following one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The short idle lets the new screen's posted work run before the test reads its views.
        Host.idle(100);
        return activity;
    }

    private static void openFolder(EditorChooseBatchCompress chooser, String name) {
        ListView folders = (ListView) chooser.findViewById(R.id.editor_list);
        // Searches the adapter, not the child views, because children exist only for visible rows.
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            if (item instanceof EditorItem && name.equals(((EditorItem) item).name)) {
                // getChildAt takes an index among the visible children, so the adapter position is
                // shifted by the first visible one.
                folders.performItemClick(folders.getChildAt(i - folders.getFirstVisiblePosition()), i, i);
                Host.idle(100);
                return;
            }
        }
        // Reached only when no EditorItem carries the name, failing the test with that name.
        fail("no folder " + name);
    }

    /** The grid shown: by date (its header rows are cells too) or by size. */
    private static GridView grid(EditorChooseBatchCompress chooser) {
        GridView byDate = (GridView) chooser.findViewById(R.id.gv_by_date);
        return byDate.isShown() ? byDate : (GridView) chooser.findViewById(R.id.gv_by_size);
    }

    /** Scrolls the grid to a cell and returns its view. */
    private static View cell(GridView grid, int i) {
        // setSelection scrolls the grid so that a view for position i is laid out and can be
        // fetched.
        grid.setSelection(i);
        Host.idle(10);
        return grid.getChildAt(i - grid.getFirstVisiblePosition());
    }

    private static int position(GridView grid, File video) {
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // Header cells have no ImageDetailInfo item, so only video tiles can match, and they
            // are matched by full path.
            if (item instanceof ImageDetailInfo && video.getPath().equals(((ImageDetailInfo) item).path)) {
                return i;
            }
        }
        throw new AssertionError("no tile for " + video);
    }

    /** The grid in order: each video's file name and each date header. */
    private static List<String> cells(EditorChooseBatchCompress chooser) {
        GridView grid = grid(chooser);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            // A null item marks a header cell; its header view is kept as the cell view's tag.
            Object header = item == null ? cell(grid, i).getTag() : null;
            String text = item != null ? ((ImageDetailInfo) item).fileName : header instanceof View
                    ? ((TextView) ((View) header).findViewById(R.id.header)).getText().toString() : null;
            // A header row fills several cells, each giving the same text, so consecutive repeats
            // are collapsed. For example, four "Today" cells in a row yield one "Today".
            if (text != null && (out.isEmpty() || !text.equals(out.get(out.size() - 1)))) {
                out.add(text);
            }
        }
        return out;
    }

    private static boolean chosen(EditorChooseBatchCompress chooser, File video) {
        GridView grid = grid(chooser);
        // The selected-flag view is visible only on chosen tiles; cell scrolls the tile into view
        // first.
        return cell(grid, position(grid, video)).findViewById(R.id.editorchoose_clip_details_selected_flag).isShown();
    }

    private static void tap(EditorChooseBatchCompress chooser, File video) {
        GridView grid = grid(chooser);
        int i = position(grid, video);
        // The tile's own view is passed as the clicked view, with its position as both position
        // and id.
        grid.performItemClick(cell(grid, i), i, i);
        Host.idle(10);
    }
}
