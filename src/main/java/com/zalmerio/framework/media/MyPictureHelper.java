/*
 * Loads pictures scaled down to a size limit and saves bitmaps to files; loading reads the
 * picture's bounds first, so the full-size image is never decoded.
 */
package com.zalmerio.framework.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalmerio.framework.base.MyExceptionHelper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Reads pictures from files at a reduced size and writes bitmaps to files.
 */
public class MyPictureHelper {

	/**
	 * Decodes the picture file, shrunk by a power of two until it fits maxWidth x maxHeight.
	 * Returns null when the file is no picture.
	 */
	public static Bitmap getPicFromLocal(String filePath, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only fills outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int sampleSize = 1;
		// E.g. a 4000x3000 file with a 1000x1000 limit: 2 gives 2000x1500, 4 gives 1000x750, so
		// sampleSize ends at 4.
		while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/** Writes bitmap to filePath (creating its directory); false if that fails. */
	public static boolean saveBitmap(String filePath, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		try {
			File file = new File(filePath);
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			// The returned flag is compress's own answer, so false means the bitmap wasn't written
			// in the given format.
			boolean ok = bitmap.compress(format, quality, out);
			out.close();
			return ok;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}
}
