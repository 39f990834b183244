/*
 * Static file helpers for storage state, copying files and streams, deleting, and classifying a
 * path by its extension. copyFile opens both streams and relies on copy, which closes the input
 * itself and leaves the output to the caller.
 */
package com.zalmerio.framework.utils;

import android.os.Environment;

import com.zalmerio.framework.base.MyExceptionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * 文件工具
 */
public class MyFileHelper {

	public static boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/** 复制文件, 目标目录不存在时创建; 目标已存在且不覆盖时不复制 */
	public static boolean copyFile(String srcPath, String desPath,
			boolean overwrite) {
		File desFile = new File(desPath);
		// Returns false both when an existing target is kept and when the copy fails, so the two
		// outcomes look the same to callers.
		if (desFile.exists() && !overwrite) {
			return false;
		}
		try {
			// A bare file name has no parent, so no directory is made.
			if (desFile.getParentFile() != null) {
				desFile.getParentFile().mkdirs();
			}
			InputStream in = new FileInputStream(srcPath);
			OutputStream out = new FileOutputStream(desFile);
			copy(in, out);
			out.close();
			return true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			return false;
		}
	}

	/** 复制流的全部内容, 然后关闭输入流 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** 按扩展名判断文件类型: 4 图片, 2 音频, 1 视频, 0 其他 */
	public static int getFileType(String path) {
		// Without a dot, lastIndexOf gives -1 and the whole path becomes the extension; "a/b.JPG"
		// gives "jpg" and type 4.
		String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase(
				Locale.US);
		// matches needs the whole extension to equal one alternative, so "jpgx" is type 0.
		if (ext.matches("jpg|jpeg|png|gif|bmp|webp")) {
			return 4;
		} else if (ext.matches("mp3|amr|aac|wav|m4a|ogg|wma")) {
			return 2;
		} else if (ext.matches("mp4|3gp|avi|mov|mkv|flv|wmv|rmvb|rm")) {
			return 1;
		}
		return 0;
	}
}
