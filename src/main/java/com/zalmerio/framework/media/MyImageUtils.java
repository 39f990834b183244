/*
 * Starts the system camera and crop screens for a result and remembers in static fields where each
 * will write its image, because the result arrives later in another callback. Each open call
 * overwrites its field, so only the latest request's location is kept, and deleteLastImage clears
 * the camera field after removing the files.
 */
package com.zalmerio.framework.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.zalmerio.framework.utils.MyUtils;

import java.io.File;

/**
 * Taking a photo (request code 5001) and cropping a picture (5004) with the system apps. The
 * activity's onActivityResult reads the photo from imageUriFromCamera and the crop from
 * cropImageUri.
 */
public class MyImageUtils {
	public static Uri imageUriFromCamera = null;
	public static Uri cropImageUri = null;

	/** Opens the camera app; it writes the photo to filePath. */
	public static void openCameraImage(Activity activity, String filePath) {
		File file = new File(filePath);
		// Creates missing parent directories so the camera app has a place to write the photo.
		file.getParentFile().mkdirs();
		imageUriFromCamera = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
		activity.startActivityForResult(intent, 5001);
	}

	/**
	 * Opens the crop app on srcUri for a square picture, written to desFile (blank: a new file in
	 * the app's external cache directory).
	 */
	public static void cropImage(Activity activity, Uri srcUri, String desFile) {
		if (MyUtils.isBlank(desFile)) {
			// Naming the file by the current milliseconds gives each crop its own file.
			desFile = new File(activity.getExternalCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg")
					.getPath();
		}
		cropImageUri = Uri.fromFile(new File(desFile));
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(srcUri, "image/*");
		intent.putExtra("crop", "true");
		// Aspect 1:1 with an output of 300 by 300 pixels; scale lets the crop app resize the
		// selection to that size.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		// With return-data false the crop comes back only as the file at cropImageUri, not as a
		// bitmap inside the result intent.
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);
		activity.startActivityForResult(intent, 5004);
	}

	/**
	 * Deletes the last photo taken with openCameraImage (the camera's file and the copy the
	 * activity saved without "_temp").
	 */
	public static void deleteLastImage(Context context) {
		if (imageUriFromCamera == null) {
			return;
		}
		String tempFile = imageUriFromCamera.getPath();
		new File(tempFile).delete();
		// E.g. a photo at /x/a_temp.jpg also removes /x/a.jpg; for a path without "_temp.jpg" both
		// deletes target the same file.
		new File(tempFile.replace("_temp.jpg", ".jpg")).delete();
		imageUriFromCamera = null;
	}
}
