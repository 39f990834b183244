/*
 * Shares mutable process-wide values through static fields; the sizes stay 0 until something sets
 * them.
 */
package com.zalmerio.framework.app;

/**
 * 应用运行时数据: 屏幕尺寸, 升级包地址
 */
public class APP_DATA {
	public static int SCREEN_WIDTH = 0;
	public static int SCREEN_HEIGHT = 0;
	// 升级包下载地址 / 本地保存路径
	public static String APK_URL = "";
	public static String APK_SAVE = "";
}
