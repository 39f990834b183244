// Stand-in for the Testin crash-report SDK: keeps config, user info, breadcrumbs and reported exceptions in memory and sends nothing.
package com.testin.agent;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TestinAgent {
	private static final String TAG = "TestinAgent";

	private static String appKey;
	private static String appChannel;
	private static TestinAgentConfig config;
	private static String userInfo;
	private static TestinUncaughtExceptionHandler handler;
	private static boolean crashHandlerInstalled;
	private static final List<String> breadcrumbs = new ArrayList<String>();
	// exceptions uploaded by the app and uncaught ones, in the order they came
	private static final List<Throwable> exceptions = new ArrayList<Throwable>();

	public static void init(Context ctx, String key, String channel) {
		appKey = key;
		appChannel = channel;
		installCrashHandler();
	}

	public static void init(TestinAgentConfig cfg) {
		config = cfg;
		appKey = cfg.appKey;
		appChannel = cfg.appChannel;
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
		if (config != null && config.debugModel) {
			Log.d(TAG, "uploadException " + tag + " [" + appKey + "/" + appChannel + "]", e);
		}
	}

	public static synchronized void leaveBreadcrumb(String breadcrumb) {
		breadcrumbs.add(breadcrumb);
	}

	public static String getUserInfo() {
		return userInfo;
	}

	public static synchronized List<String> getBreadcrumbs() {
		return new ArrayList<String>(breadcrumbs);
	}

	public static synchronized List<Throwable> getExceptions() {
		return new ArrayList<Throwable>(exceptions);
	}

	/**
	 * Once per process: an uncaught exception is kept, handed to the registered handler, then to
	 * the default handler that was there before.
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
				synchronized (TestinAgent.class) {
					exceptions.add(e);
				}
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
