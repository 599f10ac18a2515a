// Stand-in for the effect engine's video provider (hl.productor.fxlib.VideoProvider): key frames
// read with ffprobe.
package hl.productor.fxlib;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * The key-frame times of a video, read with ffprobe and cached per file (path, modification time
 * and size), for snapping trim points.
 */
public class VideoProvider {
    private static final Map<String, int[]> keyFrames = new HashMap<>();

    /** The key-frame time in ms at or before timeMs, or -1 when there is none. */
    public static int getRealTrimSpotPrev(String path, int timeMs) {
        int[] times = getKeyFrames(path);
        int i = Arrays.binarySearch(times, timeMs);
        if (i < 0) {
            i = -i - 2;
        }
        return i >= 0 ? times[i] : -1;
    }

    /** The key-frame time in ms at or after timeMs, or -1 when there is none. */
    public static int getRealTrimSpotFwd(String path, int timeMs) {
        int[] times = getKeyFrames(path);
        int i = Arrays.binarySearch(times, timeMs);
        if (i < 0) {
            i = -i - 1;
        }
        return i < times.length ? times[i] : -1;
    }

    private static synchronized int[] getKeyFrames(String path) {
        File file = new File(path);
        String key = path + '|' + file.lastModified() + '|' + file.length();
        int[] times = keyFrames.get(key);
        if (times == null) {
            times = readKeyFrames(path);
            keyFrames.put(key, times);
        }
        return times;
    }

    /** Sorted key-frame times (ms) of the first video stream; empty when ffprobe fails. */
    private static int[] readKeyFrames(String path) {
        TreeSet<Integer> times = new TreeSet<>();
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-select_streams", "v:0",
                    "-show_entries", "packet=pts_time,flags", "-of", "csv=p=0", path)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.split(",");
                if (f.length > 1 && f[1].startsWith("K") && !f[0].equals("N/A")) {
                    times.add((int) Math.round(Double.parseDouble(f[0]) * 1000));
                }
            }
            in.close();
            if (p.waitFor() != 0) {
                times.clear();
            }
        } catch (Exception e) {
            times.clear();
        }
        int[] result = new int[times.size()];
        int i = 0;
        for (int t : times) {
            result[i++] = t;
        }
        return result;
    }
}
