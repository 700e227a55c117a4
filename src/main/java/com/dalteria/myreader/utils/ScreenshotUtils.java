/*
 * Thin wrappers over Android's ThumbnailUtils, making a small video thumbnail or cutting a bitmap
 * down to a given size.
 */
package com.dalteria.myreader.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;

public class ScreenshotUtils {
	
	/**
	 * 生成视频缩略图, MICRO_KIND: 96 x 96
	 */
    public static Bitmap createVideoThumbnail(String filePath) {
        // ThumbnailUtils returns null when no frame can be read from the video.
        return ThumbnailUtils.createVideoThumbnail(filePath, Thumbnails.MICRO_KIND);
    }
    
    public static Bitmap extractThumbnail(Bitmap bitmap, int width, int height){
    	// Scales and centre-crops to exactly width by height.
    	return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }
}
