package org.xvideo.videoeditor.database;

import com.obsavel.videoeditor.activity.Tools;
import com.pelvarel.videoconverter.util.DateUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An editing project: its clips in order, where its result goes, and its state. Passed between
 * screens as a Serializable extra.
 */
public class MediaDatabase implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Most clips a project holds. */
    public static final int MAX_CLIP_NUM = 100;

    public boolean isDraft = false;
    public boolean isComplete = false;

    private final String savePath;
    private final ArrayList<MediaClip> clipArray = new ArrayList<MediaClip>();
    private String resultFilePath = null;
    private boolean cachePictrueFinished = false;

    /** savePath: the directory for the result (with trailing separator); projectPath: the work dir. */
    public MediaDatabase(String savePath, String projectPath) {
        this.savePath = savePath;
    }

    /** The clips in order; callers may change the list in place, then call updateIndex. */
    public ArrayList<MediaClip> getClipArray() {
        return clipArray;
    }

    /**
     * Adds a video or picture at the end. 0 when added; 1 the video file is too big, 2 it is not a
     * video or picture the engine reads, 3 the video has no audio, 4 the project is full.
     */
    public int addClip(String path) {
        int type = Tools.getMediaType(path);
        if (type != 0 && type != 2) {
            return 2;
        }
        return append(path, type);
    }

    /**
     * As addClip(path), for a chooser of loadType ("video", "image", "image/video" or null for
     * any): 5 when the clip's type is not the chooser's, 6 when the project already holds as many
     * videos as one export takes (VideoEditData.MAX_MERGE_VIDEO_NUM).
     */
    public int addClip(String path, String loadType) {
        int type = Tools.getMediaType(path);
        if (type != 0 && type != 2) {
            return 2;
        }
        if (("video".equals(loadType) && type != 0) || ("image".equals(loadType) && type != 2)) {
            return 5;
        }
        if (type == 0) {
            int videos = 0;
            for (MediaClip clip : clipArray) {
                if (Tools.getMediaType(clip.path) == 0) {
                    videos++;
                }
            }
            if (videos >= VideoEditData.MAX_MERGE_VIDEO_NUM) {
                return 6;
            }
        }
        return append(path, type);
    }

    /** Probes a video (type 0) and appends the clip; a picture (type 2) is appended as it is. */
    private int append(String path, int type) {
        if (clipArray.size() >= MAX_CLIP_NUM) {
            return 4;
        }
        MediaClip clip = new MediaClip();
        clip.path = path;
        if (type == 0) {
            if (!DeviceInfo.isVideoSizeSupported(path)) {
                return 1;
            }
            Tools.loadFfmpegLibrary();
            int[] info = Tools.getVideoRealWidthHeight(path);
            if (info[0] == 0 || info[1] == 0) {
                return 2;
            }
            if (info[4] == 0) {
                return 3;
            }
            clip.duration = info[3];
        }
        clip.index = clipArray.size();
        clipArray.add(clip);
        // The clip was read in full here, so everything the project needs of its clips is ready.
        cachePictrueFinished = true;
        return 0;
    }

    /** Removes every clip of that path. */
    public void deleteClip(String path) {
        for (int i = clipArray.size() - 1; i >= 0; i--) {
            if (clipArray.get(i).path.equals(path)) {
                clipArray.remove(i);
            }
        }
        updateIndex();
    }

    /** Numbers the clips by their place in the list, after a move or a removal. */
    public void updateIndex() {
        for (int i = 0; i < clipArray.size(); i++) {
            clipArray.get(i).index = i;
        }
    }

    /** Whether the clips' data is ready since clearCachePictrueFinished: set when a clip is added. */
    public boolean isCachePictrueFinished() {
        return cachePictrueFinished;
    }

    public void clearCachePictrueFinished() {
        cachePictrueFinished = false;
    }

    /** Sum of the clips' durations in ms. */
    public int getClipsTotalDuration() {
        int total = 0;
        for (MediaClip clip : clipArray) {
            total += clip.duration;
        }
        return total;
    }

    /** The result file in savePath, named by the time it is first asked for: "Video_20240501134530.mp4". */
    public String getResultFilePath() {
        if (resultFilePath == null) {
            resultFilePath = savePath + "Video_" + DateUtil.format(DateUtil.now(), false) + ".mp4";
        }
        return resultFilePath;
    }
}
