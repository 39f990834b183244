/*
 * Turns an image url into a source for an ImageView. Built-in and numbered resources are set at
 * once, and cached files are decoded on the calling thread. Anything else is downloaded and
 * decoded on a new background thread, then handed to the main thread. The view's tag holds the url
 * it last asked for, so only the newest request may set the bitmap. Cache files are written by
 * renaming a finished temporary file, so a file exists at the cache path only after its download
 * has finished.
 */
package com.zalmerio.framework.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zalmerio.framework.R;
import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.media.MyPictureHelper;
import com.zalmerio.framework.utils.MyFileHelper;
import com.zalmerio.framework.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shows pictures in ImageViews. An url is "Local:<name>" (built-in head picture: boy, girl, man,
 * system), "Local:<number>" (a drawable id), or a web address whose picture is kept in a cache
 * file: shown from the file when it exists, else downloaded into it first.
 */
public class MyImageViewHelper {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".MyImageViewHelper";
	private static final int MAX_SIZE = 1024;

	/**
	 * A head picture; cacheDir is the directory its file is kept in under the url's file name.
	 * Without url the default head (man) is shown.
	 */
	public static void showHeadImage(ImageView imageView, String url, String cacheDir) {
		if (MyUtils.isBlank(url)) {
			url = "Local:man";
		}
		// Local urls are passed through as their own cache name; otherwise the last path segment,
		// slash included, is appended, e.g. a url ending in /u7.png with cacheDir /cache/head
		// gives /cache/head/u7.png.
		String cacheFile = url.startsWith("Local:") ? url : cacheDir + url.substring(url.lastIndexOf("/"));
		showImage(imageView, url, cacheFile);
	}

	public static void showCircleHeadImage(MyCircleImageView imageView, String url, String cacheDir) {
		// Loading is the same as showHeadImage; the circle comes from MyCircleImageView's own
		// drawing.
		showHeadImage(imageView, url, cacheDir);
	}

	public static void showNetImage(Context context, ImageView imageView, String url, String cacheFile) {
		showImage(imageView, url, cacheFile);
	}

	/** Full-screen picture: the shown drawable at once, the picture itself once it is at hand. */
	public static void showFullPicture(Context context, Drawable drawable, String url, String cacheFile) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		ImageView imageView = new ImageView(context);
		imageView.setImageDrawable(drawable);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(imageView);
		dialog.show();
		// Runs after show, so the passed drawable stays visible until the cached or downloaded
		// picture replaces it; a tap anywhere on the picture closes the dialog.
		showImage(imageView, url, cacheFile);
	}

	private static void showImage(final ImageView imageView, final String url, final String cacheFile) {
		// a later call for the same view wins over a download still running for it
		imageView.setTag(url);
		if (url.startsWith("Local:")) {
			// substring(6) drops the six characters of "Local:".
			imageView.setImageResource(getLocalResId(url.substring(6)));
		} else if (new File(cacheFile).exists()) {
			imageView.setImageBitmap(MyPictureHelper.getPicFromLocal(cacheFile, MAX_SIZE, MAX_SIZE));
		} else {
			// Each uncached request starts its own thread with nothing shared, so two views asking
			// for the same url download it twice; the per-thread temporary names in download keep
			// those writes apart.
			new Thread() {
				@Override
				public void run() {
					// When download returns false nothing is posted and the view keeps what it
					// already showed.
					if (download(url, cacheFile)) {
						final Bitmap bitmap = MyPictureHelper.getPicFromLocal(cacheFile, MAX_SIZE, MAX_SIZE);
						// Decoding happens on the worker thread; only setting the bitmap is posted
						// to the main looper, where views may be touched.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								if (url.equals(imageView.getTag())) {
									imageView.setImageBitmap(bitmap);
								}
							}
						});
					}
				}
			}.start();
		}
	}

	private static int getLocalResId(String name) {
		if (name.equals("boy")) {
			return R.drawable.icon_touxiang_boy;
		} else if (name.equals("girl")) {
			return R.drawable.icon_touxiang_girl;
		} else if (name.equals("man")) {
			return R.drawable.icon_touxiang_man;
		} else if (name.equals("system")) {
			return R.drawable.icon_touxiang_system;
		}
		// Any other name must be a decimal drawable id; text that is not a number throws
		// NumberFormatException.
		return Integer.parseInt(name);
	}

	// downloads url into file (through a temporary file of its own, so a broken download leaves no
	// file and another download of the same file does not take it away)
	private static boolean download(String url, String file) {
		// Example: file /cache/head/u7.png on thread 12 downloads into /cache/head/u7.png.12.tmp.
		File tempFile = new File(file + "." + Thread.currentThread().getId() + ".tmp");
		try {
			tempFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(tempFile);
			MyFileHelper.copy(new URL(url).openStream(), out);
			out.close();
			MyLogger.d(DEBUG, TAG, "downloaded " + url);
			// A failed rename reports false, so the caller shows nothing.
			return tempFile.renameTo(new File(file));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			tempFile.delete();
			return false;
		}
	}
}
