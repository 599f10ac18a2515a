/*
 * Builds the paths the app stores files under and creates many of them on demand: an app root with
 * tmp, workspace and image-cache folders, a DCIM output folder, hidden database and export
 * folders, and FFVideo preview and tmp folders. Each path starts from getPreferredStorageRoot,
 * which picks the primary external storage or the SD card path from getStoragePath, or from a root
 * that a sdcardFlag selects. It also names output and trimmed files, numbering trimmed ones from
 * the names already in the DCIM output folder. appName is mutable: getAppRootDir may rename it,
 * which changes every path built from it afterwards, while constants such as hiddenAppDir and
 * dcimAppDirSlash keep the name they had when the class loaded.
 */
package com.pelvarel.videoconverter.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.pelvarel.videoconverter.VideoEditorApplication;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.util.DateUtil;
import com.pelvarel.videoconverter.util.DeviceInfo;
import com.pelvarel.videoconverter.util.FileHashUtil;
import com.pelvarel.videoconverter.util.FileUtil;
import com.pelvarel.videoconverter.util.StorageUtil;
import com.obsavel.videoeditor.activity.Tools;
import hl.productor.fxlib.EffectLib;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileManager {

	/**
	 * Read at call time by every method that builds a path from it; getAppRootDir appends suffixes
	 * to it when the folder cannot be created.
	 */
	public static String appName = "Video Converter";
	
	/**
	 * This constant and those that follow are computed once at class load, so later changes to
	 * appName do not reach them.
	 */
	public static final String hiddenAppDir = "."+appName;
	public static final String appDir = File.separator + appName;

	public static final String appDirWithSep = appDir + File.separator;
	
	public static final String hiddenDirWithSep = File.separator + "."
			+ appName;

	public static final String hiddenDirSlash = hiddenDirWithSep + File.separator;

	public static final String dcimAppDir = "DCIM" + File.separator + appName;
	
	public static final String dcimAppDirSlash = "DCIM" + File.separator
			+ appName + File.separator;

	public static final String dcimCameraDir = "DCIM" + File.separator
			+ "V Camera" + File.separator;

	public static final String tmpDirName = "tmp" + File.separator;
	
	/**
	 * SD card lookup result, filled on the first getStoragePath call and reused for the life of
	 * the process.
	 */
	static Map<String, File> externalVolumes =null;
	
	public static final String textPicDir ="textPic"+File.separator;

	/**
	 * Shared result list that listFilesByName replaces on every call.
	 */
	private static List<String> fileNames  = new ArrayList<String>();

	/**
	 * Prefers the externalSdCard entry of StorageUtil's map, then Tools.getExternalSdCardPath,
	 * then the primary external storage directory.
	 */
	public static String getStoragePath() {
		if (externalVolumes == null) {
			externalVolumes = StorageUtil.getExternalLocations();
		}
		File f = externalVolumes.get("externalSdCard");
		String path = null;
		if (null == f) {
			path = Tools.getExternalSdCardPath();
			if (path == null) {
				path = getExternalStorageDir();
			}
		} else
			path = f.getAbsolutePath();
		return path;
	}
	/**
	 * 获取外部存储器根目录
	 * 
	 * @return
	 */
	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	public static String[] getStorageVolumePaths(Context context) {
		StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE); 
        Method mMethodGetPaths;
        String[] pathss = null;
        try {
            // Reflective call to StorageManager.getVolumePaths. When it fails or lists no volume,
            // the primary storage alone is returned.
            mMethodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
            pathss =(String[]) mMethodGetPaths.invoke(mStorageManager);
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathss != null && pathss.length > 0 ? pathss : new String[]{getExternalStorageDir()};
	}
	
	/**
	 * 判断外部存储器是否已挂载（包括只读）
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** 获得下载图片缓存目录
	 * @return
	 */
	public static String getImageCacheDir() {
		// Each call goes through getAppRootDir and creates this folder under the app root;
		// getWorkspaceDir and getTmpDir follow the same pattern.
		String baseDir = getAppRootDir();
		String dirPath = null;
		if (null != baseDir) {
			dirPath = baseDir + "imagecache" + File.separator;
			FileUtil.createDir(dirPath);
		}
		return dirPath;
	}

	public static String getWorkspaceDir() {
		String baseDir = getAppRootDir();
		String dirPath = null;
		if (null != baseDir) {
			dirPath = baseDir + "workspace" + File.separator;
			FileUtil.createDir(dirPath);
		}
		return dirPath;
	}

	public static File getDcimDir() {
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Returns null when the public DCIM folder neither exists nor can be created.
		return dir.exists() || dir.mkdirs() ? dir : null;
	}

	/**
	 * 获得视频输出之前的临时文件目录
	 * 
	 * @return 
	 */
	public static String getTmpDir() {
		String baseDir = getAppRootDir();
		String dirPath = null;
		if (null != baseDir) {
			dirPath = baseDir + tmpDirName;
			FileUtil.createDir(dirPath);
		}
		return dirPath;
	}

	/**
	 * app根目录 app基础目录+/名称名
	 * 
	 * @return
	 */
	public static String getAppRootDir() {
		// Tries <root>/<appName>/ first. Each failed createDir appends "_" and the next number to
		// appName cumulatively, so the names tried run "Video Converter", "Video Converter_2",
		// "Video Converter_2_3" and so on. Once seq reaches 10, the loop stops and returns the
		// latest path without trying to create it, and the renamed appName stays in effect for
		// later calls.
		String mstorePath = getPreferredStorageRoot() + File.separator + appName
				+ File.separator;
		int seq=1;
		while(!FileUtil.createDir(mstorePath)){
			seq++;
			appName=appName+"_"+seq;
			mstorePath = getPreferredStorageRoot() + File.separator + appName
					+ File.separator;
			if(seq>=10){
				break;
			}
		}
		return mstorePath;
	}

	/**
	 * 获取首选的存储路径根目录
	 * 
	 * @return
	 */
	public static String getPreferredStorageRoot() {
		// When external storage is not mounted, the isStoredOnSdCard choice is bypassed and
		// getStoragePath is used.
		String path = null;
		boolean isMounted = isExternalStorageMounted();
		if (isMounted) {
			if (!VideoEditorApplication.isStoredOnSdCard())
				path = getExternalStorageDir();
			else
				path = getStoragePath();
		} else {
			path = getStoragePath();
		}
		return path;
	}

	public static String getDcimOutputDir() {
		// Uses dcimAppDirSlash, fixed at class load, so renames of appName do not move this
		// folder; it is the same folder that getDcimDirFor(3) names.
		String dcimDir = getPreferredStorageRoot() + File.separator
				+ dcimAppDirSlash;
		FileUtil.createDir(dcimDir);
		return dcimDir;
	}

	/**生成默认命名的文件名称
	 * @param formatName
	 * @return
	 */
	public static String getOutputFileName(Context context, String formatName,String fileName) {
		// A null context returns "". A non-empty fileName gives fileName plus ".mp4" and ignores
		// formatName. Otherwise a template is chosen by language tag: the zh-CN and zh-TW
		// templates include the video sequence number and the date, and all other tags use
		// "Video_<date>_by_vidcompact". formatName is then appended as given, with no separator
		// added.
		String destFileName = "";
		String temp = "";
		if (context == null) {

		} else {
			// Loaded before the sequence and the language tag are read.
			DeviceInfo.load(context);
			int videoSeq = DeviceInfo.getVideoSequence(context);
			
			if(!TextUtils.isEmpty(fileName)){
				destFileName = fileName+".mp4";
			}else{
				if (DeviceInfo.getLanguageTag(context).equals("zh-CN")) {
					temp = String
							.format("视频转换器视频第%d部_%s", videoSeq,
									DateUtil.format(DateUtil.now(), false));
					destFileName = temp + formatName;
				} else if(DeviceInfo.getLanguageTag(context).equals("zh-TW")){
					temp = String
							.format("视频转换器視頻第%d部_%s", videoSeq,
									DateUtil.format(DateUtil.now(), false));
					destFileName = temp + formatName;
				}else {
					temp = String
							.format("Video"+"_%s_by_vidcompact",
									DateUtil.format(DateUtil.now(), false));
					destFileName = temp + formatName;
				}
				Logger.debug("FileManager",
						"FileManager.getFileNameByCurrentLuanguge fileName = "
								+ destFileName);
			}
		}
		return destFileName;
	}

	/**
	 * 
	 * @param context
	 * @param formatName
	 * @return
	 */
	public static String getTrimFileName(Context context, String formatName,String path,int type) {
		
		// Returns "" for a null context. Example: path "/sdcard/clip.mp4" with type 0 gives prefix
		// "clip" and marker "_s". If the DCIM output folder holds "clip_s.mp4" and "clip_s03.mp4",
		// the next index is 4 and the result is "clip_s04" plus formatName. Type 1 uses "_audio",
		// and any other type adds no marker.
		String fileName = "";
		if (context == null) {

		} else {
			String  oldPreFixName = "";
			// The prefix is the file name without its directory part and needs a dot that is not
			// the last character. Otherwise it stays "".
			if(path!=null&&path.length()>0){
			    path = path.substring(path.lastIndexOf(File.separator) + 1);
			    int index = path.lastIndexOf('.');
			    if(index>-1&&index<(path.length()-1))
			    oldPreFixName = path.substring(0, index);
			}
			
			String  lastPreFixName = "";
			if(type==0){
				lastPreFixName="_s";
			}else if(type==1){
				lastPreFixName ="_audio";
			}
			int videoSeq =getNextIndex(listFilesByName(oldPreFixName+lastPreFixName),type);
			
			// Index 1 gets no number, 2 to 9 are zero-padded to two digits, and 10 or more are
			// written as is. getNextIndex never returns less than 1, so the last branch only sees
			// 10 and up.
			if (videoSeq==1) {
				fileName = oldPreFixName+lastPreFixName+formatName;
			} else if(videoSeq>1&&videoSeq<10) {
				fileName = oldPreFixName+lastPreFixName+"0"+videoSeq+formatName;
			} else{
				fileName = oldPreFixName+lastPreFixName+videoSeq+formatName;
			}
			
		
			Logger.debug("FileManager",
						"getTrimFileName = "
								+ fileName);
			
		}
		return fileName;
	}
	
	/**
	 * 在DCIM输出目录下查找文件名包含keyword的文件
	 * 
	 * @param keyword
	 * @return
	 */
	public static List<String> listFilesByName(String keyword) {

		// Looks in getDcimDirFor(3), the folder getDcimOutputDir writes to. The filter adds each
		// name that has a dot and contains keyword as a substring, so "clip_s" also matches
		// "myclip_s.mp4", and an empty keyword matches every such name. If the folder is missing,
		// no name is added.
		fileNames= new ArrayList<>();

		File dir = new File(getDcimDirFor(3));
		dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				String filename = file.getName();
				if (filename.indexOf('.') != -1) {
					if (filename.contains(keyword)) {
						fileNames.add(filename);
						return true;
					}
				}
				return false;
			}
		});

		return fileNames;
	}
	
	/**
	 * 取得trim的下一个最大值
	 * 
	 * @param paths
	 * @param type
	 * @return
	 */
	public static int getNextIndex(List<String> paths,int type) {
		// Parses the digits between the marker ("_s" or "_audio") and the last dot: "clip_s03.mp4"
		// yields 3, so 4 is returned. A name with nothing between them ("clip_s.mp4") is the
		// first output, index 1. Names with non-numeric text are skipped.
		if (paths == null || paths.size() == 0) {
			return 1;
		}

		// maxIndex starts at 0, so the result is 1 when every name is skipped.
		int maxIndex = 0;
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			int start = 0;
			int markerLength = 2;
			if(type==0){
				 // lastIndexOf takes the marker nearest the extension, so an earlier "_s" inside
				 // the prefix is not mistaken for it.
				 start = path.lastIndexOf("_s");
			}else if(type==1){
				 start = path.lastIndexOf("_audio");
				 markerLength = 6;
			}
			
		
			int end = path.lastIndexOf(".");
			// Skips names without the marker and names whose last dot lies inside or before it.
			if (start < 0 || end < (start + markerLength)) {
				continue;
			}
			try {
				int index = end == start + markerLength ? 1 : Integer.valueOf(path.substring(start + markerLength, end));
				if (maxIndex < index) {
					maxIndex = index;
				}
			} catch (Exception e) {
			}
		}
		return maxIndex + 1;
	}
	
	/**
	 * 异步线程清理临时目录
	 */
	public static void clearTmpDirsAsync(){
		// Returns at once. The thread deletes the app-root tmp folder, then the FFVideo Preview
		// and Tmp folders under the preferred root; getTmpDir creates its folder just before it is
		// deleted.
		new Thread(new Runnable() {

			@Override
			public void run() {
				FileUtil.deleteDir(FileManager.getTmpDir());
				FileManager.clearTmpDirs();

			}
		}).start();
	}
	
	
	/**
	 * 清理已生成的临时文件
	 */
	public static void clearTmpDirs() {
		// Runs on the calling thread, and flag 3 selects the preferred storage root.
		FileUtil.deleteDir(FileManager.getPreviewDir(3));
		FileUtil.deleteDir(FileManager.getTmpDirFor(3));
	}
	
	/**
	 * 
	 * 获取预览目录
	 * 
	 * @return 预览目录
	 */
	public static String getPreviewDir(int sdcardFlag) {
		String previewDir = getFFVideoDir(sdcardFlag) + "Preview"
				+ File.separator;
		return previewDir;
	}
	
	/**
	 * 
	 * 获取临时目录
	 * 
	 * @return 临时目录
	 */
	public static String getTmpDirFor(int sdcardFlag) {
		String tmpDir = getFFVideoDir(sdcardFlag) + "Tmp" + File.separator;
		return tmpDir;
	}
	
	/**
	 * sdcardFlag 1 selects the primary external storage, 2 the path from getStoragePath, and any
	 * other value the preferred root. Unlike the DCIM methods, this path uses appName as it stands
	 * at call time, and nothing here creates the folder.
	 */
	public static String getFFVideoDir(int sdcardFlag) {
		String mstorePath = null;
		if (1 == sdcardFlag) {
			mstorePath = getExternalStorageDir();
		} else if (2 == sdcardFlag) {
			mstorePath = getStoragePath();
		} else {
			mstorePath = getPreferredStorageRoot();

		}

		String saveDir = mstorePath + File.separator + appName
				+ File.separator + "FFVideo" + File.separator;
		return saveDir;
	}

	/**
	 * Uses the same root choice as getFFVideoDir, but the folder part is dcimAppDirSlash, fixed at
	 * class load; getDcimCacheDir builds the identical path.
	 */
	public static String getDcimDirFor(int sdcardFlag) {
		String mstorePath = null;
		if (1 == sdcardFlag) {
			mstorePath = getExternalStorageDir();
		} else if (2 == sdcardFlag) {
			mstorePath = getStoragePath();
		} else {
			mstorePath = getPreferredStorageRoot();
		}
		String mSaveDir = mstorePath + File.separator + dcimAppDirSlash;
		return mSaveDir;
	}

	/**
	 * 
	 * 根据不同的flag标记获取DCIM下的应用目录
	 * 
	 * @param sdcardFlag
	 * @return
	 */
	public static String getDcimCacheDir(int sdcardFlag) {
		String mstorePath = null;
		if (1 == sdcardFlag) {
			mstorePath = getExternalStorageDir();
		} else if (2 == sdcardFlag) {
			mstorePath = getStoragePath();
		} else {
			mstorePath = getPreferredStorageRoot();
		}
		String cacheDir = mstorePath + File.separator + dcimAppDirSlash;
		return cacheDir;
	}

	public static String getCacheDir() {
		// A relative path with no storage root in front of it.
		String cacheDir = appName + File.separator + "cache";
		return cacheDir;
	}

	/**
	 * 获取ffmpeg库文件路径
	 * 
	 * @return
	 */
	public static String getFfmpegLibPath(int cpuType) {
		PackageManager pm = VideoEditorApplication.getInstance()
				.getPackageManager();
		String filepath = null;
		try {
			filepath = pm.getApplicationInfo(VideoEditorApplication
					.getInstance().getPackageName(), 0).dataDir
					+ File.separator + "files";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The path points into the files folder of the app's private data directory; cpuType 1
		// selects the v6 library and every other value selects the x86 one.
		if (cpuType == 1) {
			// armv6
			return filepath + File.separator + "libffmpegv6.so";
		} else {
			// x86
			return filepath + File.separator + "libffmpegx86.so";
		}

	}
	
	/**系统内置MP3的目录
	 */
	public static final String preloadMusicDir = FileUtil.getRootDir()+"/music/preload/";

	/**获得系统内置MP3的目录
	 * @return
	 */
	public static String getPreloadMusicDir() {
		// Built on each call, unlike preloadMusicDir, and joined with File.separator instead of
		// literal slashes.
		String preloadMusicDir = FileUtil.getRootDir()+File.separator+"music"+File.separator+"preload"+File.separator;
		return preloadMusicDir;
	}
	
	public static String getDatabaseDir() {
		// Lives in the hidden folder named at class load and is created on each call.
		String saveDir = getPreferredStorageRoot() + File.separator + hiddenAppDir + File.separator + "workspace" + File.separator + "databases" + File.separator;
		FileUtil.createDir(saveDir);
		return saveDir;
	}

	public static File getUserDbFile(Context context){
		// Resolved through the context in the app's internal database folder, not under the
		// storage root.
		return context.getDatabasePath("VideoShowUserDB.db");
	}
	
	public static String getSelfExportDir() {
		String saveDir = getPreferredStorageRoot() + File.separator + hiddenAppDir + File.separator + "selfexport" + File.separator;
		FileUtil.createDir(saveDir);
		return saveDir;
	}
	
	/**原图片生成截取目录,md5
	 * @return
	 */
	public static String getImageCachePath(String path) {
		// The cache name joins, with dots, the string FileHashUtil.getMd5 returns for path, the
		// EffectLib version and the source extension, so a different library version gives a
		// different cache file. The hashing time is logged.
		String baseDir = getPreferredStorageRoot() + File.separator + hiddenAppDir + File.separator + "imagecache" + File.separator;
		FileUtil.createDir(baseDir);

		DateUtil.startTiming();
		int version = EffectLib.getVersion(true);
		String newName = FileHashUtil.getMd5(path, null) + "." + version	+ "." + FileUtil.getFileExtension(path);
		Logger.debug(null, "Optimize imgcache getImageCachePath md5 file time:"
				+  DateUtil.getElapsedTime());
		return baseDir + newName;
	}

}
