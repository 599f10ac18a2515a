/*
 * Shows the store's exported videos in a list and manages a multi-select mode. A long press turns
 * on checkboxes and selects a row; taps then toggle rows, and each toggle sends event 24 with the
 * selected count. Events 26 and 27 arrive through EventCenter. Event 26 asks for confirmation and
 * deletes the selected videos from the store, the disk and the media store, while 27 only leaves
 * selection; both reload the list and send 25. Outside selection, the list reloads on resume and
 * when the store reports an added video.
 */
package com.pelvarel.videoconverter.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvarel.videoconverter.R;
import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.activity.MainActivity;
import com.pelvarel.videoconverter.adapter.MyStudioVideosAdapter;
import com.pelvarel.videoconverter.event.EventCenter;
import com.pelvarel.videoconverter.event.EventListener;
import com.pelvarel.videoconverter.event.EventMessage;
import com.pelvarel.videoconverter.imagecache.MediaScanner;
import com.pelvarel.videoconverter.model.Size;
import com.pelvarel.videoconverter.util.DialogUtils;
import com.pelvarel.videoconverter.util.FileUtil;

import org.xvideo.videoeditor.database.EditorProject;
import org.xvideo.videoeditor.database.VideoItem;

import java.io.File;
import java.util.List;

/**
 * The "My videos" page of MyStudioActivity: the exported videos of the store, newest first, reloaded
 * when the store adds one. A long press starts selection (list type 0); the activity's events 26
 * and 27 delete the selected videos or leave selection, and this page answers with event 25.
 */
public class ListRefresher extends Fragment
        implements com.pelvarel.videoconverter.listener.ListRefresher, EventListener {
    private EditorProject store;
    private List<VideoItem> videos;
    private MyStudioVideosAdapter adapter;
    private ListView listView;
    private View emptyView;
    /**
     * True while checkboxes are shown; reloads on resume and on added videos are skipped while it
     * is set, so the list the marks were set on stays in place.
     */
    private boolean selecting = false;

    public ListRefresher() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_studio_videos, container, false);
        listView = (ListView) root.findViewById(R.id.lv_studio_videos);
        emptyView = root.findViewById(R.id.tv_studio_videos_empty);
        store = VideoEditorApplication.getInstance().getProjectDb();
        adapter = new MyStudioVideosAdapter(getActivity(), null, this,
                MyStudioVideosAdapter.ShowMode.Normal, false, store);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // The first long press enters selection and also selects the pressed row.
            if (!selecting) {
                selecting = true;
                adapter.setShowCheckbox(true);
            }
            toggle(position);
            return true;
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Outside selection a tap does nothing here.
            if (selecting) {
                toggle(position);
            }
        });
        // onDestroyView undoes these registrations for the same three types.
        EventCenter.getInstance().register(26, this);
        EventCenter.getInstance().register(27, this);
        EventCenter.getInstance().register(EditorProject.EVENT_VIDEO_ADDED, this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!selecting) {
            refresh();
        }
    }

    /** Reloads the list from the store; also called by the adapter after it removed a video. */
    @Override
    public void refresh() {
        videos = store.getVideoList();
        adapter.updateVideos(videos);
        emptyView.setVisibility(videos.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(videos.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void toggle(int position) {
        VideoItem item = videos.get(position);
        // isSelect is 0 or 1, so the sum below is the number of selected videos.
        item.isSelect = item.isSelect == 1 ? 0 : 1;
        adapter.notifyDataSetChanged();
        int count = 0;
        for (VideoItem video : videos) {
            count += video.isSelect;
        }
        // The count travels in the height of a Size with width 0: three selected videos send
        // height 3.
        Size selection = new Size();
        selection.setWidth(0);
        selection.setHeight(count);
        EventCenter.getInstance().send(24, selection);
    }

    @Override
    public void onMessage(EventMessage message) {
        if (message.getType() == 26) {
            DialogUtils.showTipsDialog(getActivity(), getString(R.string.sure_delete),
                    getString(R.string.sure_delete_file), false, v -> {
                for (VideoItem video : videos) {
                    // Runs only after the user confirms. Each selected video is removed from the
                    // store, its file is deleted and its path is rescanned.
                    if (video.isSelect == 1) {
                        store.deleteVideo(video);
                        FileUtil.deleteFile(video.filePath);
                        new MediaScanner(getActivity(), new File(video.filePath));
                    }
                }
                // needRefresh makes MainActivity.refresh clear the chooser's folder cache key on
                // the home screen's next resume.
                MainActivity.needRefresh = true;
                MainActivity.lastStudioPath = "";
                leaveSelection();
            });
        } else if (message.getType() == 27) {
            leaveSelection();
        } else if (message.getType() == EditorProject.EVENT_VIDEO_ADDED && !selecting) {
            refresh();
        }
    }

    private void leaveSelection() {
        selecting = false;
        adapter.setShowCheckbox(false);
        refresh();
        // Event 25 is sent after every exit from selection, whether by delete or by event 27.
        EventCenter.getInstance().send(25, null);
    }

    @Override
    public void onDestroyView() {
        EventCenter.getInstance().unregister(26, this);
        EventCenter.getInstance().unregister(27, this);
        EventCenter.getInstance().unregister(EditorProject.EVENT_VIDEO_ADDED, this);
        super.onDestroyView();
    }
}
