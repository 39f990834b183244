// Stand-in for the camera scan screen (ZXing capture): decodes the picture file named by the intent extra "ImagePath" instead of a camera frame.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Intent extra "ImagePath" (String): path of the picture to scan in place of the camera.
 * Finishes at once with RESULT_OK and the extra "ScanCodeResult" (the decoded text), or
 * RESULT_CANCELED when there is no picture or no code in it.
 */
public class CaptureActivityBase extends Activity {
	protected String TAG = ".CaptureActivityBase";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = decode(getIntent().getStringExtra("ImagePath"));
		if (text != null) {
			setResult(RESULT_OK, new Intent().putExtra("ScanCodeResult", text));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private String decode(String path) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			Log.d(TAG, "no picture to scan: " + path);
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))))
					.getText();
		} catch (ReaderException e) {
			Log.d(TAG, "no code found in " + path);
			return null;
		}
	}
}
