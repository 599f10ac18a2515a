/*
 * Static settings for fetching the ffmpeg native library: where to download it, the file name to
 * use, and a target directory under external storage.
 */
package com.pelvarel.videoconverter;

import android.os.Environment;

import com.pelvarel.videoconverter.manager.FileManager;

public class FfmpegConfig {

	public static String ffmpegDownloadUrl = "http://test.converter-app.example:8091/libs/armeabi/libffmpeg.so";
	public static String ffmpegLibName = "libffmpeg.so";
	public static final String ffmpegLibPath =
		Environment.getExternalStorageDirectory().getPath()
			+ FileManager.appDir;
}
