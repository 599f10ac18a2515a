/*
 * Reads image and video dimensions and rotation, and turns a stored orientation into a rotation
 * for views. Images are read through EXIF, with a bounds-only bitmap decode as fallback, and
 * videos are read through MediaMetadataRetriever. Rotation uses one sign convention throughout:
 * EXIF ROTATE_90 and a 90-degree video track both become -90, ROTATE_270 and 270 become 90, and
 * setViewRotation negates that value for View.setRotation. The methods keep no state between
 * calls.
 */
package com.pelvarel.videoconverter.graphics;

import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelvarel.videoconverter.tool.Logger;
import com.pelvarel.videoconverter.util.NameValidator;

import java.io.IOException;

/**
 * 提供视频图片尺寸获取和视图旋转的工具类
 */
public class GraphicUtil {

    /**
     * Inverse of exifToDegree for the three rotations it produces: -90 gives ROTATE_90, 180 gives
     * ROTATE_180 and 90 gives ROTATE_270. Any other value, 0 included, yields
     * ORIENTATION_UNDEFINED rather than ORIENTATION_NORMAL.
     */
    public static int degreeToExif(int degree) {
        int exifOrientation = ExifInterface.ORIENTATION_UNDEFINED;
        if (degree == -90){
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
        }

        else if (degree == 180){
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
        }

        else if (degree == 90){
            exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
        }
        Logger.debug("GraphicUtil", "degreeToExif degree:" + degree + " exifOrientation:" + exifOrientation);
        return exifOrientation;
    }

    /**
     * Maps an EXIF orientation to the signed degree used here, so ROTATE_90 becomes -90 and
     * ROTATE_270 becomes 90. Mirrored and transposed orientations, NORMAL and UNDEFINED all give
     * 0.
     */
    private static int exifToDegree(int exifOrientation) {
        int rotation = 0;
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
            rotation = -90;
        }else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
            rotation = 180;
        }else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
            rotation = 90;
        }
        Logger.debug("GraphicUtil", "exifToDegrees exifOrientation:" + exifOrientation + " rotation:" + rotation);
        return rotation;
    }

    /**
     * Returns {width, height, rotation}. If the EXIF data lacks a width or height, the bitmap
     * header is decoded instead, and if that still reports 0 the size falls back to 100 by 100. If
     * the ExifInterface constructor throws IOException, the array comes back as {0, 0, 0}.
     */
    public static int[] getImageSize(String filePath) {
        int[] imageSize = new int[3];
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
           
            imageSize[0] = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            imageSize[1] = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            imageSize[2] = exifToDegree(orientation);
            
            if (imageSize[0] == 0 || imageSize[1] == 0) {
                
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating pixel
                // memory.
                bitmapOptions.inJustDecodeBounds = true;
                
                BitmapFactory.decodeFile(filePath, bitmapOptions);
                imageSize[0] = bitmapOptions.outWidth;
                imageSize[1] = bitmapOptions.outHeight;
                if (imageSize[0] == 0 || imageSize[1] == 0) {
                    
                    imageSize[0] = 100;
                    imageSize[1] = 100;
                }
            }
            Logger.debug("GraphicUtil", "getImageInfo imageWidth:" + imageSize[0] + " imageHeiht:" + imageSize[1]);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageSize;
    }

    public static int getExifDegree(String filePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degree = exifToDegree(orientation);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return degree;
    }

    /**
     * Rotates the view by the negated degree, so an EXIF ROTATE_90 image, read as -90, gets
     * setRotation(90). A rotation of 0 or a null view leaves the view untouched, so an earlier
     * rotation is not reset to 0.
     */
    public static void setViewRotation(float rotation, ImageView imageView) {
        if (rotation != 0 && imageView != null) {
            imageView.setRotation(-rotation);
        }
    }
    

    /**
     * 得到视频的宽高,时长和旋转角度
     * @return 0.width,1.height, 2.rotation,3.duration 4.hasAudio  0无声音，1有声音
     */
    @SuppressLint("InlinedApi") 
    public static int[] getVideoInfo(String path) {

        // info[0] starts at -1 so that a null path or a non-numeric width can be told apart from a
        // real width. The other slots default to 0, which is also what hasAudio keeps when its key
        // is missing.
        int[] info = new int[6];
        info[0] = -1;
        if(path == null){
            return info;
        }        
        MediaMetadataRetriever retr = null;
        try {
            retr = new MediaMetadataRetriever();
            retr.setDataSource(path);

            String width = retr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (NameValidator.isNumeric(width)) {
                info[0] = Integer.valueOf(width);
            }

            String height = retr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (NameValidator.isNumeric(height)) {
                info[1] = Integer.valueOf(height);
            }

            String rotation = retr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (NameValidator.isNumeric(rotation)) {
                info[2] = Integer.valueOf(rotation);
                // Brings the track rotation into the same convention as exifToDegree: 90 becomes
                // -90 and 270 becomes 90, while 0 and 180 are kept.
                switch (info[2]) {
                case 90:
                    info[2] = -90;
                    break;
                case 270:
                    info[2] = 90;
                    break;
                }
            }
            
            String hasAudio = retr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
            // The key may be numeric or the text "yes" in any case; any other text leaves info[4]
            // at 0.
            if (!TextUtils.isEmpty(hasAudio)) {
                if (NameValidator.isNumeric(hasAudio)) {
                    info[4] = Integer.valueOf(hasAudio);
                }else if(hasAudio.equalsIgnoreCase("yes")){
                    info[4] = 1;
                }
            }
            
            String duration = retr
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds, as MediaMetadataRetriever reports it.
            if (NameValidator.isNumeric(duration)) {
                info[3] = Integer.valueOf(duration);
            }
        } catch (Exception e) {
            // Any failure, such as a path the retriever cannot open, is only logged, and fields
            // read before it keep their values.
            Logger.error("getVideoRealWidthHeight",
                    "MediaMetadataRetriever exception " + e);
        } finally {
            // release runs in finally so the retriever is freed on both the normal path and the
            // failing path.
            if (retr != null) {
                try { retr.release(); } catch (IOException e) { }
            }
        }
        return info;
    }
}
