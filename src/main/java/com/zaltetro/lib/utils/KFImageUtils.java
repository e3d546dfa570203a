/*
 * Makes small bitmaps of image files for previews, decoding only the bounds first and then the
 * pixels at a reduced sample size.
 */
package com.zaltetro.lib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class KFImageUtils {
	private static final int THUMBNAIL_SIZE = 100;

	/**
	 * Decodes the file sampled down by a power of two to about 100 pixels on its longer side.
	 * Returns null when the file can't be decoded.
	 */
	public static Bitmap loadImgThumbnail(String path, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int size = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// The factor doubles while half the side stays at least 100. A 400 px side gives 2, then
		// 4, and stops because 400/8 is 50, so the thumbnail is 100 px.
		while (size / (options.inSampleSize * 2) >= THUMBNAIL_SIZE)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
