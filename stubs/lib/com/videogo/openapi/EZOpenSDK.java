// Stand-in for the EZVIZ open SDK (camera cloud): knows the cameras whose EZCameraInfo it was given, makes players, answers device lookups.
package com.videogo.openapi;

import android.content.Context;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class EZOpenSDK {
	private static final EZOpenSDK INSTANCE = new EZOpenSDK();

	// the cameras this cloud knows, by camera id (the latest EZCameraInfo given for an id wins)
	private static final Map<String, EZCameraInfo> cameras = new HashMap<String, EZCameraInfo>();

	public static EZOpenSDK getInstance() {
		return INSTANCE;
	}

	/** Called by EZCameraInfo when it gets a camera id. */
	public static void putCamera(EZCameraInfo camera) {
		synchronized (cameras) {
			cameras.put(camera.getCameraId(), camera);
		}
	}

	static EZCameraInfo getCamera(String cameraId) {
		synchronized (cameras) {
			return cameras.get(cameraId);
		}
	}

	public EZPlayer createPlayer(Context context, String cameraId) {
		return new EZPlayer(cameraId);
	}

	public void releasePlayer(EZPlayer player) {
		player.stopRealPlay();
	}

	public EZDeviceInfo getDeviceInfoBySerial(String deviceSerial) throws BaseException {
		synchronized (cameras) {
			for (EZCameraInfo camera : cameras.values()) {
				if (deviceSerial != null && deviceSerial.equals(camera.getDeviceSerial())) {
					return new EZDeviceInfo();
				}
			}
		}
		throw new BaseException("device not exist: " + deviceSerial, 380121);
	}
}
