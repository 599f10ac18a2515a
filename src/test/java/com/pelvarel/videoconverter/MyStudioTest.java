/*
 * Drives the My videos screen through Robolectric the way a user would, and checks what the screen
 * shows and does. Each test makes real video files in the export folder and files them in the
 * project store through the application. It then opens MyStudioActivity and checks its rows, the
 * play and share intents, its dialogs, deletions and what the store holds afterwards. The helpers
 * chain together: video() starts the app once, which sets home, before making a file; export()
 * files a video and waits for the store to grow; openStudio() goes in through the home button.
 * row(), text() and pickMenu() read list rows and tap their popup menus. Anything that starts
 * activities from home needs start() to have run first.
 */
package com.pelvarel.videoconverter;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.activity.MyStudioActivity;
import com.pelvarel.videoconverter.activity.ShareActivity;
import com.pelvarel.videoconverter.adapter.MyStudioAdapter;
import com.pelvarel.videoconverter.manager.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.EditorProject;
import org.xvideo.videoeditor.database.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyStudioTest {
    /**
     * Null until start() runs, either directly or through the first video() call; openStudio,
     * rename and the app-level intents read it.
     */
    private MainActivity home;

    @Before
    public void freshProcess() throws Exception {
        // Runs before every test, so no store rows or activities carry over between them.
        Host.newProcess();
    }

    /**
     * Two exports listed newest first (after the second, the page opens as ShareActivity opens it,
     * and the store files that export on its thread only then); play, share to an app, file info,
     * delete one, batch-delete the other.
     */
    @Test
    public void myVideosListsPlaysSharesAndDeletesExports() throws Exception {
        // The first video is in the store before the screen opens; the second is only made here
        // and is filed below, after the studio is set up.
        File first = export(video("a_s.mp4", 2));
        File second = video("b_s.mp4", 3);
        ComponentName mail = app("com.example.mail", "com.example.mail.Compose");
        // Registered as a share target only so the dialog check below can show that it is
        // excluded.
        app("com.google.android.youtube", "com.google.android.youtube.Upload");

        // These extras match what the export screen sends on success: the new file's path plus the
        // exportok, export2share and shareChannel flags.
        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class,
                new Intent(home, MyStudioActivity.class).putExtra("shareChannel", 1).putExtra("export2share", true)
                        .putExtra("path", second.getPath()).putExtra("exportok", true)).setup().get();
        ListView list = studio.findViewById(R.id.lv_studio_videos);
        // Filing happens on another thread, so the test polls the adapter for up to 10 s instead
        // of asserting at once.
        VideoEditorApplication.getInstance().addVideoToLibrary(second.getPath(), false, 0, 0, null, null);
        Host.waitFor("the new export listed", () -> list.getAdapter().getCount() == 2, 10000);
        // Rows are newest first, so the 3 s second video is row 0 and the 2 s first video is row
        // 1, each shown as mm:ss.
        assertEquals("00:03", text(row(list, 0), R.id.tv_duration));
        assertEquals("00:02", text(row(list, 1), R.id.tv_duration));
        // The pattern accepts a value such as "05/01/2024  10:20": two digits, a slash, two
        // digits, a slash, four digits, at least one space, then hh:mm.
        assertTrue(text(row(list, 1), R.id.tv_time).matches("\\d\\d/\\d\\d/\\d{4} +\\d\\d:\\d\\d"));
        assertTrue(text(row(list, 1), R.id.tv_video_size).endsWith("KB"));

        row(list, 0).findViewById(R.id.iv_thumb).performClick();
        Intent play = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("file", play.getData().getScheme());
        assertEquals(second.getPath(), play.getData().getPath());

        // The share icon opens a dialog of apps; idling lets it show before the RecyclerView is
        // read.
        row(list, 0).findViewById(R.id.rl_share).performClick();
        Host.idle(100);
        RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals("YouTube and this app left out", 1, apps.getAdapter().getItemCount());
        // Tapping the only entry (mail) must send ACTION_SEND to that exact component, with the
        // file Uri as the stream.
        apps.getChildAt(0).performClick();
        Intent sent = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mail, sent.getComponent());
        assertEquals(Uri.fromFile(second), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // The file-info dialog's text must end with the row's full path, here the older video's.
        pickMenu(row(list, 1), studio.getString(R.string.file_info));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content_tip))
                .getText().toString().endsWith(first.getPath()));

        // Confirming the delete removes the file, its row and its store entry, which leaves one of
        // each.
        pickMenu(row(list, 1), studio.getString(R.string.delete));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        Host.idle(100);
        assertFalse(first.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, new EditorProject(studio).getVideoList().size());

        // A long press starts selection mode and returns true; the pressed row counts as selected,
        // so batch delete is both shown and enabled.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0));
        Host.idle(100);
        Toolbar toolbar = studio.findViewById(R.id.toolbar);
        assertEquals(studio.getString(R.string.mystudio_batch_delete), toolbar.getTitle().toString());
        assertTrue(batch(toolbar).isVisible() && batch(toolbar).isEnabled());
        // Batch-deleting the last video empties the store, shows the empty view and restores the
        // normal title.
        assertTrue(shadowOf(studio).clickMenuItem(R.id.action_batch_delte));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        Host.idle(100);
        assertFalse(second.exists());
        assertTrue(new EditorProject(studio).getVideoList().isEmpty());
        assertEquals(View.VISIBLE, studio.findViewById(R.id.tv_studio_videos_empty).getVisibility());
        assertEquals(studio.getString(R.string.homepage_myvideos), toolbar.getTitle().toString());
    }

    /** The store outlives its object (a restart); a file deleted behind the app's back is dropped when tapped. */
    @Test
    public void storeSurvivesRestartAndMissingFileIsDropped() throws Exception {
        // video() sleeps between files, so the second one is newer and is read back first.
        File first = export(video("a_s.mp4", 2));
        File second = export(video("b_s.mp4", 2));
        // A new EditorProject reads the same persisted store, as it would after a restart.
        List<VideoItem> reopened = new EditorProject(home).getVideoList();
        assertEquals(second.getPath(), reopened.get(0).filePath);
        assertEquals(first.getPath(), reopened.get(1).filePath);

        // Deleting the file directly leaves its store row, so the list still shows two entries.
        assertTrue(first.delete());
        MyStudioActivity studio = openStudio();
        ListView list = studio.findViewById(R.id.lv_studio_videos);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the deleted file; tapping it must start nothing, show the toast and drop both
        // the row and the store entry.
        row(list, 1).findViewById(R.id.iv_thumb).performClick();
        Host.idle(100);
        assertNull(shadowOf(studio).getNextStartedActivity());
        assertEquals(studio.getString(R.string.the_video_has_been_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        List<VideoItem> left = new EditorProject(home).getVideoList();
        assertEquals(1, left.size());
        assertEquals(second.getPath(), left.get(0).filePath);
    }

    /** Long press selects; taps add and remove; batch delete is enabled only with a count; back leaves selection, then the app. */
    @Test
    public void selectionCountsAndBackLeavesSelectionThenApp() throws Exception {
        export(video("a_s.mp4", 1));
        export(video("b_s.mp4", 1));
        MyStudioActivity studio = openStudio();
        ListView list = studio.findViewById(R.id.lv_studio_videos);
        Toolbar toolbar = studio.findViewById(R.id.toolbar);
        // Before any selection the batch-delete item is hidden.
        assertFalse(batch(toolbar).isVisible());

        // The long press selects row 0 and the tap on row 1 adds it, giving a count of 2.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
        list.performItemClick(row(list, 1), 1, 0);
        Host.idle(100);
        assertTrue(batch(toolbar).isVisible() && batch(toolbar).isEnabled());
        assertEquals(2, selected(list));
        // Tapping both rows again clears them; the item stays visible but disabled because the
        // count is 0.
        list.performItemClick(row(list, 0), 0, 0);
        list.performItemClick(row(list, 1), 1, 0);
        Host.idle(100);
        assertEquals(0, selected(list));
        assertTrue(batch(toolbar).isVisible() && !batch(toolbar).isEnabled());
        assertEquals(studio.getString(R.string.mystudio_batch_delete), toolbar.getTitle().toString());

        // The first back only leaves selection mode: the activity keeps running and both videos
        // stay in the store.
        studio.onBackPressed();
        Host.idle(100);
        assertFalse(studio.isFinishing());
        assertFalse(batch(toolbar).isVisible());
        assertEquals(studio.getString(R.string.homepage_myvideos), toolbar.getTitle().toString());
        assertEquals(2, new EditorProject(studio).getVideoList().size());

        // The second back finishes the studio and the home screen too.
        studio.onBackPressed();
        assertTrue(studio.isFinishing());
        assertTrue("the app is left, home included", home.isFinishing());
    }

    /**
     * The studio list's rows with a share icon (MyStudioAdapter, Normal mode): the icon opens the share
     * screen on that file; a rename to another video's name keeps both videos, another name renames.
     */
    @Test
    public void studioRowsShareAndRename() throws Exception {
        File a = video("a_s.mp4", 1);
        File b = video("b_s.mp4", 1);
        // The adapter is fed maps from item() directly, without going through the store.
        MyStudioAdapter adapter = new MyStudioAdapter(home, new ArrayList<>(Arrays.asList(item(a), item(b))),
                MyStudioAdapter.ViewMode.Normal, false);
        // getView with no recycled view builds a fresh row, and its share icon starts
        // ShareActivity with the file's path as an extra.
        adapter.getView(0, null, null).findViewById(R.id.iv_share).performClick();
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(a.getPath(), share.getStringExtra("path"));
        // The share screen built from that intent shows the file_path label followed by the path.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Host.idle(100);
        assertEquals(screen.getString(R.string.file_path) + a.getPath(), text(screen.getWindow().getDecorView(), R.id.tv_video_path));

        // "b_s" is the other video's name without its extension, so the rename must leave both
        // files in place.
        rename(adapter, "b_s");
        assertTrue(a.exists() && b.exists());
        // Renaming to "c_s" moves a to c_s.mp4 in the same folder and updates the path of the
        // adapter's first item.
        rename(adapter, "c_s");
        File c = new File(a.getParent(), "c_s.mp4");
        assertTrue(c.exists() && !a.exists() && b.exists());
        assertEquals(c.getPath(), ((HashMap<?, ?>) adapter.getItem(0)).get("path"));
    }

    /**
     * Builds the row map the adapter reads: the full path, the file name and the modification time
     * in ms as a decimal string.
     */
    private static HashMap<String, String> item(File f) {
        HashMap<String, String> item = new HashMap<>();
        item.put("path", f.getPath());
        item.put("name", f.getName());
        item.put("lastmodified", "" + f.lastModified());
        return item;
    }

    /** Renames the first row through its ⋮ menu. */
    private void rename(MyStudioAdapter adapter, String name) {
        // Each call builds a fresh view of row 0, so the menu acts on the adapter's current first
        // item.
        pickMenu(adapter.getView(0, null, null), home.getString(R.string.rename));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_edit)).setText(name);
        dialog.findViewById(R.id.bt_dialog_ok).performClick();
        Host.idle(100);
    }

    /** After an export, the third opening offers the rate prompt; its rate button opens the store page. */
    @Test
    public void ratePromptOpensStorePage() throws Exception {
        // No video is made in this test, so the app is started directly.
        start();
        // No file is created at this path; the intent only carries what a successful export sends.
        Intent afterExport = new Intent(RuntimeEnvironment.getApplication(), MyStudioActivity.class)
                .putExtra("export2share", true).putExtra("exportok", true)
                .putExtra("path", new File(FileManager.getDcimDirFor(3), "a_s.mp4").getPath());
        // The first two openings must show no dialog; the third one shows the rate prompt.
        Robolectric.buildActivity(MyStudioActivity.class, afterExport).setup();
        Robolectric.buildActivity(MyStudioActivity.class, afterExport).setup();
        assertNull("no prompt before the third", ShadowDialog.getLatestDialog());
        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class, afterExport).setup().get();
        Dialog rate = ShadowDialog.getLatestDialog();
        // In this dialog, bt_dialog_cancel is the button that opens the store page.
        rate.findViewById(R.id.bt_dialog_cancel).performClick();
        Intent store = shadowOf(studio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + studio.getPackageName(),
                store.getDataString());
    }

    /** A made video in the export folder, as an export leaves it (the app started first). */
    private File video(String name, int seconds) throws Exception {
        // The app is started lazily on the first call, so tests that begin by making a video need
        // no explicit start.
        if (home == null) {
            start();
        }
        // Without this wait, two files could share a modification time and the newest-first order
        // would be undefined.
        Thread.sleep(5); // the next export is newer
        // Makes a 640x360 file lasting the given number of seconds in the export folder under
        // external storage.
        return Host.video("DCIM/Video Converter", name, 640, 360, seconds, true);
    }

    /** Filed in the store as an export files it. */
    private static File export(File f) throws Exception {
        EditorProject store = VideoEditorApplication.getInstance().getProjectDb();
        // The count is taken before filing, so the wait below ends only when a new row has
        // actually appeared.
        int before = store.getVideoList().size();
        VideoEditorApplication.getInstance().addVideoToLibrary(f.getPath(), false, 0, 0, null, null);
        // Filing is asynchronous; the helper waits up to 10 s, and Host.waitFor's own failure
        // handling decides what happens when that runs out.
        Host.waitFor("the store row", () -> store.getVideoList().size() > before, 10000);
        return f;
    }

    /** The app as a user starts it: the home, whose background start opens the store. */
    private void start() throws Exception {
        Host.start();
        // home is set here, so later helpers and button clicks have an activity to use.
        home = Host.home();
        Tools.loadFfmpegLibrary();
    }

    private MyStudioActivity openStudio() {
        // Robolectric records the started intent instead of launching it, so the test builds
        // MyStudioActivity from that intent itself.
        home.findViewById(R.id.bt_home_my_videos).performClick();
        MyStudioActivity studio = Robolectric.buildActivity(MyStudioActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Host.idle(100);
        return studio;
    }

    /** Another installed app whose activity takes a shared video. */
    private static ComponentName app(String pkg, String cls) throws Exception {
        ComponentName c = new ComponentName(pkg, cls);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
        return c;
    }

    /** The batch-delete item as the toolbar shows it now (the menu is rebuilt on each change). */
    private static MenuItem batch(Toolbar toolbar) {
        return toolbar.getMenu().findItem(R.id.action_batch_delte);
    }

    /**
     * isSelect is added as it is, so the count assumes 1 for selected rows and 0 for the rest.
     */
    private static int selected(ListView list) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            n += ((VideoItem) list.getAdapter().getItem(i)).isSelect;
        }
        return n;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt counts only visible children; with position 5 and first visible 3 it returns
     * child 2, or null if the row is off screen.
     */
    private static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens the row's ⋮ menu and taps the item with that title. */
    private static void pickMenu(View row, String title) {
        // The menu opens in a popup window; after idling, its content is searched for the ListView
        // that holds the items.
        row.findViewById(R.id.rl_more_menu).performClick();
        Host.idle(100);
        ListView menu = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing, so such an item
            // simply fails to match.
            if (title.equals(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle()))) {
                // It taps the first item whose title matches and returns; if nothing matches, the
                // test fails with the missing title.
                menu.performItemClick(menu.getChildAt(i), i, i);
                Host.idle(100);
                return;
            }
        }
        fail("no menu item " + title);
    }

    /**
     * Searches depth first and returns the first ListView it finds, or null if the tree holds
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
