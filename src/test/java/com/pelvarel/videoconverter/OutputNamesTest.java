package com.pelvarel.videoconverter;

import android.content.Context;

import com.pelvarel.videoconverter.manager.FileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OutputNamesTest {

    /**
     * The outputs of one input in the output folder: videos "_s", then "_s02"… after the highest
     * number; MP3s "_audio", then "_audio02"…; the two kinds are numbered apart; an input given by
     * its full path is numbered by its file name.
     */
    @Test
    public void outputsOfOneInputAreNumbered() throws Exception {
        Host.start();
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(FileManager.getDcimDirFor(3));
        dir.mkdirs();
        String[][] steps = {
                {null, "clip_s.mp4", "clip_audio.mp3"},
                {"clip_s.mp4", "clip_s02.mp4", "clip_audio.mp3"},
                {"clip_audio.mp3", "clip_s02.mp4", "clip_audio02.mp3"},
                {"clip_s09.mp4", "clip_s10.mp4", "clip_audio02.mp3"},
                {"clip_audio11.mp3", "clip_s10.mp4", "clip_audio12.mp3"}};
        for (String[] step : steps) {
            if (step[0] != null) {
                new File(dir, step[0]).createNewFile();
            }
            assertEquals(step[1], FileManager.getTrimFileName(context, ".mp4", "clip.mp4", 0));
            assertEquals(step[2], FileManager.getTrimFileName(context, ".mp3", "clip.mp4", 1));
        }
        assertEquals("clip_s10.mp4", FileManager.getTrimFileName(context, ".mp4", "/sdcard/DCIM/Camera/clip.mp4", 0));
    }
}
