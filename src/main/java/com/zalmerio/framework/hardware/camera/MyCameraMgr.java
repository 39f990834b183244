/*
 * Keeps one shared instance, created lazily by the synchronized getInstance so that concurrent
 * first calls still get the same object.
 */
package com.zalmerio.framework.hardware.camera;

import android.app.Application;

/**
 * Holds the app's access token for the camera cloud, one per application. The camera cloud asks
 * for none, so the token stays empty.
 */
public class MyCameraMgr {
	private static MyCameraMgr instance = null;

	private String accessToken = "";

	public static synchronized MyCameraMgr getInstance(Application application) {
		if (instance == null) {
			instance = new MyCameraMgr();
		}
		return instance;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
