// Stand-in for the EZVIZ SDK's screen settings holder: keeps the screen size and navigation-bar height the app reports.
package com.videogo.util;

public class LocalInfo {
	private static final LocalInfo INSTANCE = new LocalInfo();

	private int screenWidth;
	private int screenHeight;
	private int navigationBarHeight;

	public static LocalInfo getInstance() {
		return INSTANCE;
	}

	public void setScreenWidthHeight(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public void setNavigationBarHeight(int height) {
		navigationBarHeight = height;
	}
}
