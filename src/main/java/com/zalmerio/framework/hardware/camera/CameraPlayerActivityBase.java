/*
 * Shows a camera's live picture on a surface with a status line above it, and leaves the player
 * itself to the subclass through the abstract hooks. The lifecycle methods call those hooks, and
 * mainUIHandler turns the player's reports into status text or a resized surface. Because the
 * handler is bound to the main looper, the player may report from any thread and the views are
 * still changed on the main thread.
 */
package com.zalmerio.framework.hardware.camera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.videogo.openapi.bean.EZCameraInfo;
import com.zalmerio.framework.R;
import com.zalmerio.framework.base.MyLogger;

import java.util.Map;

/**
 * Live view of one camera (extras "DisplayTitle" and "com.videogo.EXTRA_CAMERA_INFO"). The
 * subclass runs the player service: the service is started with the screen and stopped with it,
 * play is set up and started on resume and stopped on pause. The service reports to mainUIHandler
 * with arg1 2/3/4 (init/start/stop done; arg2 6 = failed, obj the text), 5 (progress arg2 %),
 * 6 (playing; obj {RealRatio: height / width as text}) and 7 (play failed; obj the text or null).
 */
public abstract class CameraPlayerActivityBase extends Activity {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".CameraPlayerActivityBase";

	protected EZCameraInfo mCameraInfo = null;

	private SurfaceView surfaceView;
	private TextView statusView;

	protected Handler mainUIHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			MyLogger.d(DEBUG, TAG, "player message " + msg.arg1 + ", " + msg.arg2);
			switch (msg.arg1) {
			case 2:
			case 3:
			case 4:
				// A non-zero arg2 means the step failed and obj carries the message; a successful
				// stop shows the stopped text, while a successful init or start leaves the status
				// as it is.
				if (msg.arg2 != 0) {
					showStatus("" + msg.obj);
				} else if (msg.arg1 == 4) {
					showStatus(getString(R.string.camera_stopped));
				}
				break;
			case 5:
				showStatus(getString(R.string.camera_loading) + " " + msg.arg2 + "%");
				break;
			case 6: {
				// the picture keeps the video's proportions across the screen's width
				float ratio = Float.parseFloat("" + ((Map<String, Object>) msg.obj).get("RealRatio"));
				ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
				// E.g. RealRatio "0.5625" on a 1080-pixel-wide screen gives a height of 607
				// pixels, since the int cast truncates 607.5.
				params.height = (int) (getResources().getDisplayMetrics().widthPixels * ratio);
				surfaceView.setLayoutParams(params);
				// Hides the status once the picture shows; any later report goes through
				// showStatus, which makes it visible again.
				statusView.setVisibility(View.GONE);
				break;
			}
			case 7:
				// Falls back to the generic failure text when the player gives no message.
				showStatus(msg.obj != null ? "" + msg.obj : getString(R.string.camera_play_fail));
				break;
			}
		}
	};

	protected abstract void startCameraPlayerService();

	protected abstract void stopCameraPlayerService();

	/** Queues the player set-up (uses mainUIHandler and mCameraInfo). */
	protected abstract void initPlayer();

	protected abstract void startPlay(SurfaceHolder surfaceHolder);

	protected abstract void stopPlay();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_player_activity);
		// Stays null when the extra is missing; initPlayer in the subclass reads this field.
		mCameraInfo = getIntent().getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
		((TextView) findViewById(R.id.camera_title)).setText(getIntent().getStringExtra("DisplayTitle"));
		surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		statusView = (TextView) findViewById(R.id.camera_status);
		// Starting the service here rather than in onResume keeps it running across pause and
		// resume until onDestroy.
		startCameraPlayerService();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume starts again from the connecting text and asks for set-up before play,
		// because onPause stopped the previous play.
		showStatus(getString(R.string.camera_connecting));
		initPlayer();
		startPlay(surfaceView.getHolder());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops play whenever the screen leaves the foreground; the service keeps running.
		stopPlay();
	}

	@Override
	protected void onDestroy() {
		// The service is stopped before super.onDestroy, while the activity is still whole.
		stopCameraPlayerService();
		super.onDestroy();
	}

	/**
	 * Every report except playing goes through here, which also makes the status visible again
	 * after case 6 hid it.
	 */
	private void showStatus(String text) {
		statusView.setText(text);
		statusView.setVisibility(View.VISIBLE);
	}
}
