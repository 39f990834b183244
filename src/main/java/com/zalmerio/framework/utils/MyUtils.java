/*
 * Static helpers, each called on its own with a Context or plain values, that keep no state
 * between calls. They read two private preference stores, test strings for blankness and hash them
 * with MD5, build file names, and read the screen size and device build fields. They also search
 * the running-service list, turn a file or media uri into a path, and hand dialling, SMS and
 * clipboard work to the platform's activities and system services.
 */
package com.zalmerio.framework.utils;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.security.MessageDigest;

/**
 * 常用工具: 配置文件, 字符串, 屏幕, 系统信息, 电话短信剪贴板
 */
public class MyUtils {

	/** 共享配置文件 */
	public static SharedPreferences getSharedPreference(Context context) {
		// Both preference getters use MODE_PRIVATE and differ only in the store name, so a value
		// written through one is never seen through the other.
		return context.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/** 私有配置文件 */
	public static SharedPreferences getPrivatePreference(Context context) {
		return context.getSharedPreferences("private", Context.MODE_PRIVATE);
	}

	/** null, 空白或 "null" 文本(来自 "" + null) 都算空 */
	public static boolean isBlank(String str) {
		// Trimming comes first, so "  null  " also counts as blank; the comparison is
		// case-sensitive, so "NULL" does not.
		return str == null || str.trim().length() == 0
				|| str.trim().equals("null");
	}

	/** UTF-8 字符串的 MD5, 小写十六进制 */
	public static String getMd5Value(String str) {
		try {
			// UTF-8 is named explicitly so the digest does not depend on the platform charset; a
			// null str fails inside the try and comes out wrapped in a RuntimeException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns a negative byte such as -1 into 255, which formats as
				// "ff"; %02x keeps leading zeros, so the 16-byte digest always gives 32
				// characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 由时间, 序号和用户编号生成文件名(不含扩展名), 如 U01_20150307083005_0 */
	public static String makeDesFileName(String timeStr, int index,
			String userCode) {
		// Non-digits are stripped rather than the time being parsed, so any time format whose
		// digits run from year to second gives the same name; a null timeStr throws.
		return userCode + "_" + timeStr.replaceAll("[^0-9]", "") + "_" + index;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static String getSystemInfo() {
		return "Model=" + Build.MODEL + ", Brand=" + Build.BRAND
				+ ", Android=" + Build.VERSION.RELEASE + ", SDK="
				+ Build.VERSION.SDK_INT;
	}

	/** 服务(完整类名)是否在运行 */
	public static boolean isServiceWork(Context context, String serviceName) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are examined, and the match is on the exact fully qualified
		// class name, so a simple class name never matches.
		for (ActivityManager.RunningServiceInfo info : am
				.getRunningServices(100)) {
			if (info.service.getClassName().equals(serviceName)) {
				return true;
			}
		}
		return false;
	}

	/** file:// 或媒体库 content:// 地址转为文件路径 */
	public static String getRealPathByUri(Context context, Uri uri) {
		// A file uri needs no lookup, so its path is returned unchanged.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Any other scheme is queried for the DATA column; the result stays null when the provider
		// returns no cursor or a cursor with no rows.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null,
				null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			// The cursor is closed whenever one was returned, including when it had no first row.
			cursor.close();
		}
		return path;
	}

	public static void makePhoneCall(Context context, String phone) {
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
				+ phone)));
	}

	public static void callSMSUI(Context context, String phone) {
		context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri
				.parse("smsto:" + phone)));
	}

	public static void copyTextToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
