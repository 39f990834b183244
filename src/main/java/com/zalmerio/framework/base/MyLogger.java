/*
 * Lets each class switch its log output by the flag it passes, usually its own copy of DEBUG; e.g.
 * tag ".TaskServiceBase" logs under "App.TaskServiceBase".
 */
package com.zalmerio.framework.base;

import android.util.Log;

/**
 * 日志输出: 只有 debug 为 true 时输出, 标签为 TAG_APP + tag
 */
public class MyLogger {
	public static boolean DEBUG = true;
	public static String TAG_APP = "App";

	public static void d(boolean debug, String tag, String msg) {
		if (debug) {
			// Prefixing "" turns a null message into the text "null" instead of passing null to
			// Log.
			Log.d(TAG_APP + tag, "" + msg);
		}
	}

	public static void i(boolean debug, String tag, String msg) {
		if (debug) {
			Log.i(TAG_APP + tag, "" + msg);
		}
	}

	public static void e(boolean debug, String tag, String msg) {
		if (debug) {
			Log.e(TAG_APP + tag, "" + msg);
		}
	}
}
