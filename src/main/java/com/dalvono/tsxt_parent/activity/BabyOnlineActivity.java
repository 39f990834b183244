/*
 * Plays a camera stream by passing the base class's lifecycle hooks to a background service. The
 * service is started only if it is not already running. Work is queued as CameraPlayerTask objects
 * in the service's static task list, with type codes 2 (initialize player), 3 (start playing on a
 * surface) and 4 (stop). Parameters travel in a string-keyed map.
 */
package com.dalvono.tsxt_parent.activity;

import android.content.Intent;
import android.view.SurfaceHolder;

import com.zalmerio.framework.hardware.camera.CameraPlayerActivityBase;
import com.zalmerio.framework.hardware.camera.CameraPlayerTask;
import com.zalmerio.framework.hardware.camera.MyCameraMgr;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.service.BabyOnlineService;

import java.util.HashMap;
import java.util.Map;

public class BabyOnlineActivity extends CameraPlayerActivityBase {

	@Override
	protected void startCameraPlayerService() {
		// 启动播放服务
		if (MyUtils.isServiceWork(this, "com.dalvono.tsxt_parent.service.BabyOnlineService") == false) {
			// setPackage limits the action intent to this app. The start is skipped when
			// isServiceWork reports the service is already running.
			startService(new Intent("com.dalvono.tsxt_parent.service.BabyOnlineService").setPackage(getPackageName()));
		}
	}

	@Override
	protected void stopCameraPlayerService() {
		// 关闭播放服务
		stopService(new Intent("com.dalvono.tsxt_parent.service.BabyOnlineService").setPackage(getPackageName()));
	}

	@Override
	protected void initPlayer() {
		// Gathers what the player needs: a UI handler for callbacks, the camera access token, the
		// camera info and the screen size in pixels.
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("UIHandler", mainUIHandler); // 回调地址
		parameter.put("AccessToken", MyCameraMgr.getInstance(getApplication()).getAccessToken()); // AccessToken
		parameter.put("CameraInfo", mCameraInfo); // 摄像头信息
		parameter.put("ScreenWidth", MyUtils.getScreenWidth(this)); // 屏幕宽度
		parameter.put("ScreenHeight", MyUtils.getScreenHeight(this)); // 屏幕高度
		// 任务类型 2：初始化播放器
		BabyOnlineService.putToTaskList(new CameraPlayerTask(2, parameter));

	}

	@Override
	protected void startPlay(SurfaceHolder surfaceHolder) {
		Map<String, Object> parameter = new HashMap<String, Object>();
		parameter.put("CameraInfo", mCameraInfo); // 摄像头信息
		// The holder lets playback draw into this activity's surface.
		parameter.put("SurfaceHolder", surfaceHolder);
		// 任务类型 3：开始播放
		BabyOnlineService.putToTaskList(new CameraPlayerTask(3, parameter));
	}

	@Override
	protected void stopPlay() {
		// 任务类型 4：停止播放
		BabyOnlineService.putToTaskList(new CameraPlayerTask(4, null));
	}
}
