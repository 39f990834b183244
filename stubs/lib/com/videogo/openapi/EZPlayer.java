// Stand-in for the EZVIZ SDK's live-view player: reports the play steps of a known, online camera to the handler (or the error) and draws a still frame.
package com.videogo.openapi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.videogo.openapi.bean.EZCameraInfo;

public class EZPlayer {
	private static final int MSG_GET_CAMERA_INFO_SUCCESS = 100;
	private static final int MSG_REALPLAY_PLAY_SUCCESS = 102;
	private static final int MSG_REALPLAY_PLAY_FAIL = 103;
	private static final int[] MSG_PROGRESS = { MSG_GET_CAMERA_INFO_SUCCESS, 125, 126, 127 };
	private static final int ERROR_DEVICE_NOT_EXIST = 380121;
	private static final int ERROR_CAMERA_NOT_ONLINE = 400003;
	private static final int FRAME_WIDTH = 1280;
	private static final int FRAME_HEIGHT = 720;

	private final String cameraId;
	private Handler handler;
	private SurfaceHolder surfaceHolder;
	private boolean playing;

	EZPlayer(String cameraId) {
		this.cameraId = cameraId;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setSurfaceHold(SurfaceHolder holder) {
		surfaceHolder = holder;
	}

	/**
	 * Posts 100, 125, 126, 127 and then 102 (arg1/arg2 = frame width/height) for a known camera
	 * that is online; otherwise 103 with arg1 = 380121 (no such camera) or 400003 (not online).
	 */
	public synchronized boolean startRealPlay() {
		EZCameraInfo camera = EZOpenSDK.getCamera(cameraId);
		if (camera == null || camera.getOnlineStatus() != 1) {
			playing = false;
			handler.obtainMessage(MSG_REALPLAY_PLAY_FAIL,
					camera == null ? ERROR_DEVICE_NOT_EXIST : ERROR_CAMERA_NOT_ONLINE, 0).sendToTarget();
			return false;
		}
		playing = true;
		for (int what : MSG_PROGRESS) {
			handler.sendEmptyMessage(what);
		}
		handler.obtainMessage(MSG_REALPLAY_PLAY_SUCCESS, FRAME_WIDTH, FRAME_HEIGHT).sendToTarget();
		drawFrame(camera);
		return true;
	}

	/** Stops playing: play messages not yet handled are dropped. */
	public synchronized boolean stopRealPlay() {
		if (handler != null) {
			for (int what : MSG_PROGRESS) {
				handler.removeMessages(what);
			}
			handler.removeMessages(MSG_REALPLAY_PLAY_SUCCESS);
		}
		boolean wasPlaying = playing;
		playing = false;
		return wasPlaying;
	}

	// In place of video: one frame showing the camera's name, when the surface is ready.
	private void drawFrame(EZCameraInfo camera) {
		Canvas canvas = surfaceHolder == null ? null : surfaceHolder.lockCanvas();
		if (canvas == null) {
			return;
		}
		canvas.drawColor(Color.DKGRAY);
		Paint paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(32);
		canvas.drawText("" + camera.getCameraName(), 24, 48, paint);
		surfaceHolder.unlockCanvasAndPost(canvas);
	}
}
