// Stand-in for the Testin crash-report SDK: sends nothing; keeps the config, user info, breadcrumbs and reported exceptions in memory and passes uncaught exceptions to the app's handler.
package com.testin.agent;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TestinAgent {
	private static final String TAG = "TestinAgent";

	private static boolean debug;
	private static String userInfo;
	private static TestinUncaughtExceptionHandler handler;
	private static boolean crashHandlerInstalled;
	private static final List<String> breadcrumbs = new ArrayList<String>();
	private static final List<Throwable> exceptions = new ArrayList<Throwable>();

	public static void init(Context ctx, String key, String channel) {
		installCrashHandler();
	}

	public static void init(TestinAgentConfig cfg) {
		debug = cfg.debugModel;
		userInfo = cfg.userInfo;
		if (cfg.openCrash) {
			installCrashHandler();
		}
	}

	public static void setTestinUncaughtExceptionHandler(TestinUncaughtExceptionHandler h) {
		handler = h;
	}

	public static void setUserInfo(String info) {
		userInfo = info;
	}

	public static synchronized void uploadException(Context ctx, String tag, Throwable e) {
		exceptions.add(e);
		if (debug) {
			Log.d(TAG, "uploadException " + tag + " [" + userInfo + "]", e);
		}
	}

	public static synchronized void leaveBreadcrumb(String breadcrumb) {
		breadcrumbs.add(breadcrumb);
		if (debug) {
			Log.d(TAG, "breadcrumb " + breadcrumb);
		}
	}

	/**
	 * Once per process: an uncaught exception is handed to the registered handler, then to the
	 * default handler that was there before.
	 */
	private static synchronized void installCrashHandler() {
		if (crashHandlerInstalled) {
			return;
		}
		crashHandlerInstalled = true;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				if (handler != null) {
					handler.testinUncaughtException();
				}
				if (previous != null) {
					previous.uncaughtException(thread, e);
				}
			}
		});
	}
}
