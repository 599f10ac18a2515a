/*
 * Queries the Android MediaStore for images and videos and groups the rows into EditorItem albums
 * through AlbumBuilder. listMedia runs a single query for types 0, 2 and 3. For type 1 it queries
 * images and videos separately, optionally keeps only albums whose path equals the given
 * directory, and folds each video album into an image album with the same path. queryMediaForType
 * builds a WHERE clause of file-extension LIKE patterns, optionally narrowed by bucket name and
 * path prefix, and orders rows from a user preference. It closes its cursor in finally.
 * foundDuplicate and bucketMode are static state shared by every call.
 */
package com.pelvarel.videoconverter.imagecache;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelvarel.videoconverter.UserPreferences;
import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.tool.AlbumBuilder;
import com.pelvarel.videoconverter.tool.EditorItem;

import java.util.ArrayList;
import java.util.List;

import org.stagex.danmaku.helper.SystemUtility;

/**
 * 按类型查询媒体列表：0 图片，1 图片和视频按目录合并，2 视频，3 所有支持格式的视频
 */
public class MediaLoader {
	/**
	 * 合并时当前视频目录是否已存在于列表中
	 */
	private static boolean foundDuplicate = false;
	/**
	 * 查询的媒体数据库
	 */
	static Cursor cursor = null;
	static Cursor previousCursor = null;
	/**
	 * 查询模式 bucketMode
	 */
	static int bucketMode = 1;

	/**
	 * Lists media with no bucket or directory filter.
	 */
	public static List<EditorItem> listMedia(Context context, int type) {
		return MediaLoader.listMedia(context, type, null, null);
	}

	/**
	 * 查询方法
	 */
	public static List<EditorItem> listMedia(Context context, int type, String dircName, String dirc) {
		// An unrecognised type, such as 5, matches no case and returns this empty list.
		List<EditorItem> mediaList = new ArrayList<EditorItem>();
		switch (type) {
		case 0: // 图片
		case 2: // 视频
		case 3: // 所有支持格式的视频
			mediaList = queryMediaForType(context, type, dircName, dirc);
			break;
		case 1: // 图片和视频按目录合并
			List<EditorItem> imageList = queryMediaForType(context, 0, dircName, dirc);
			if (imageList == null) return null; // a failed query fails the merged listing too
			// The exact path filter runs only when a directory is given and more than one
			// album came back; a single album is kept as is.
			if (dirc != null && imageList.size() > 1) {
				List<EditorItem> tempImageList = new ArrayList<EditorItem>();
				for (EditorItem item : imageList) {
					if (item != null && item.path != null) {
						if (item.path.equals(dirc)) {
							tempImageList.add(item);
						}
					}
				}
				imageList = tempImageList;
			}

			// Type 2 matches only .mp4, .3gp and .m4v, so other video formats never join the
			// merged listing.
			List<EditorItem> videoList = queryMediaForType(context, 2, dircName, dirc);
			if (videoList == null) return null;
			if (dirc != null && videoList.size() > 1) {
				List<EditorItem> tempVideoList = new ArrayList<EditorItem>();
				for (EditorItem item : videoList) {
					if (item != null && item.path != null) {
						if (item.path.equals(dirc)) {
							tempVideoList.add(item);
						}
					}
				}
				videoList = tempVideoList;
			}

			// Image albums go in first. Each video album then either joins the first album in
			// mediaList with an equal path, appending its clips and setting type 1, or is appended
			// itself. For example, image and video albums both at /DCIM/Camera become one type 1
			// album with the image clips followed by the video clips. Because mediaList grows as
			// video albums are appended, a later video album can also merge into an earlier
			// appended one.
			mediaList.addAll(imageList);
			for (EditorItem videoEditorItem : videoList) {
				// Reset for each video album because the flag is a shared static.
				foundDuplicate = false;
				for (EditorItem mediaEditorItem : mediaList) {
					// Every album already in mediaList needs a non-null path, since equals
					// is called on it.
					if (mediaEditorItem.path.equals(videoEditorItem.path)) {
						mediaEditorItem.clips.addAll(videoEditorItem.clips);
						foundDuplicate = true;
						mediaEditorItem.type = 1;
						break;
					}
				}
				if (!foundDuplicate) {

					mediaList.add(videoEditorItem);
				}
			}
			break;
		}
		return mediaList;
	}

	/**
	 * 判断播放格式是否支持
	 */
	public static boolean isSupportedVideo(String name) {
		if (name == null || name.equals("")) {
			return false;
		}
		// The last dot is used, so "clip.part.mp4" gives ".mp4", dot included, for SystemUtility
		// to check; a name without a dot is unsupported.
		int pos = name.lastIndexOf(".");
		if (pos != -1) {
			String ext = name.substring(pos);
			if (SystemUtility.isSupVideoFormatPont(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 查询数据库的查询语句，四种查询类型
	 */
	private static List<EditorItem> queryMediaForType(Context context, int type, String dircName, String dirc) {
		List<EditorItem> mediaList = null;
		Uri contentUri = null;
		String data;
		String where = "";
		String[] whereArgs = null;
		// Sort setting 0 orders by date, 1 by size, and any other value keeps this date default;
		// type 3 ignores the setting and always orders by date.
		String orderBy = "date_modified desc";
		int sortSetting = UserPreferences.getEditorChooseSortType(context);
		if (type == 3) {
			orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";
		} else { // other type
			if (sortSetting == 0) {
				orderBy = "date_modified desc";
			} else if (sortSetting == 1) {
				orderBy = "_size desc";
			}
		}
		String dataString = "_data";
		String bucketCpName = "bucket_display_name";
		// bucketMode 0 filters on the albums column instead of bucket_display_name, and the same
		// mode is passed to AlbumBuilder for grouping.
		if(bucketMode==0){
			bucketCpName="albums";
		}
		switch (type) {
		case 0:
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Without dircName only the extension patterns apply, joined by or. With it, the
			// bucket name binds to the first ? and dirc plus % to the second, which makes dirc a
			// path prefix.
			if (dircName == null) {
				where = dataString + " LIKE  '%.jpg' or " + dataString + " LIKE  '%.jpeg' or " + dataString + " LIKE  '%.png' or " + dataString
						+ " LIKE  '%.bmp'";
			} else {
				where = bucketCpName + "=? and _data LIKE ? and (_data LIKE  '%.jpg' or _data LIKE  '%.jpeg' or _data LIKE  '%.png' or _data LIKE  '%.bmp')";
				whereArgs = new String[] { dircName, dirc + "%" };
			}
			data = "image";
			break;
		case 1:
		case 2:
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			if (dircName == null) {
				where = dataString + " LIKE  '%.mp4' or " + dataString + " LIKE  '%.3gp' or " + dataString + " LIKE  '%.m4v'";
			} else {
				where = bucketCpName + "=? and _data LIKE ? and (_data LIKE  '%.mp4' or _data LIKE  '%.3gp' or _data LIKE  '%.m4v')";
				whereArgs = new String[] { dircName, dirc + "%" };
			}
			data = "video";
			break;
		case 3:
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			if (dircName == null) {
				where = dataString + " LIKE  '%.3gp' or " + dataString + " LIKE  '%.avi' or " + dataString + " LIKE  '%.mov' or " + dataString
						+ " LIKE  '%.flv' or " + dataString + " LIKE  '%.rmvb' or " + dataString + " LIKE  '%.mkv' or " + dataString
						+ " LIKE  '%.rm' or " + dataString + " LIKE  '%.asf' or " + dataString + " LIKE  '%.asx' or " + dataString + " LIKE  '%.m4v' or "
						+ dataString + " LIKE  '%.mpg' or " + dataString + " LIKE  '%.vob' or " + dataString + " LIKE  '%.wmv'";
			} else {
				where = bucketCpName + "=? and _data LIKE ? and (_data LIKE  '%.3gp' or _data LIKE  '%.avi' or _data LIKE  '%.mov' "
						+ "or _data LIKE  '%.flv' or _data LIKE  '%.rmvb' or _data LIKE  '%.mkv' or _data LIKE  '%.rm' or _data LIKE  '%.asf' "
						+ "or _data LIKE  '%.asx' or _data LIKE  '%.m4v' or _data LIKE  '%.mpg' or _data LIKE  '%.vob' or _data LIKE  '%.wmv')";
				whereArgs = new String[] { dircName, dirc + "%" };
			}
			data = "video";
			break;
		default:
			data = "";
		}


		// This local shadows the static cursor field, which the method leaves untouched.
		Cursor cursor = null;
		try {
			long currentTime = System.currentTimeMillis();
			// A null projection returns every column, leaving AlbumBuilder to read the ones it
			// needs.
			cursor = context.getContentResolver().query(contentUri, null, where, whereArgs, orderBy);
			Logger.log("ClipThumbLoad", "queryMediaForType cursor == " + (System.currentTimeMillis()-currentTime));
			currentTime = System.currentTimeMillis();
			// Any exception from the query or album building is caught and leaves mediaList null,
			// which the type 1 branch of listMedia passes on as null.
			mediaList = AlbumBuilder.buildAlbums(bucketMode,cursor, data);
			Logger.log("ClipThumbLoad", "queryMediaForType albums == " + (System.currentTimeMillis()-currentTime));
			currentTime = System.currentTimeMillis();
			Logger.log("ClipThumbLoad", "queryMediaForType albums it == " + (System.currentTimeMillis()-currentTime));
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closing in finally releases the cursor even when album building throws.
			if(cursor!=null && !(cursor.isClosed())){
				cursor.close();
			}
		}
		return mediaList;
	}
}
