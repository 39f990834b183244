/*
 * Drives live camera playback through EZOpenSDK from a background service fed by a static task
 * queue. Callers add CameraPlayerTask objects with putToTaskList. A thread started in onCreate
 * polls the queue about once a second and runs the head task with executeTask: id 2 initialises, 3
 * starts play and 4 stops. It then removes that task and posts a result to resultHandler, which
 * forwards it to the UI Handler given with task 2. Player events reach playHandler and become
 * progress, success or failure messages to that same UI handler. mStatus tracks play state across
 * these paths, and task 2 is expected first because it sets mainUIHandler, mEZOpenSDK and
 * mLocalInfo.
 */
package com.dalvono.tsxt_parent.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.SurfaceHolder;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.hardware.camera.CameraPlayerTask;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.EzvizAPI;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.ui.util.VerifySmsCodeUtil;
import com.videogo.util.ConnectionDetector;
import com.videogo.util.LocalInfo;
import com.videogo.util.Utils;
import com.dalvono.tsxt_parent.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BabyOnlineService extends Service implements
		VerifySmsCodeUtil.OnVerifyListener {
	private static final String TAG = ".BabyOnlineService";
	private static final boolean DEBUG = MyLogger.DEBUG;

	/**
	 * The list is static so putToTaskList can add tasks without a service instance. Locking on the
	 * list guards both adding and the poll loop.
	 */
	private static List<CameraPlayerTask> taskList = new ArrayList<CameraPlayerTask>();

	/**
	 * This is set only by playInit. Every message meant for the UI is skipped while it is null.
	 */
	private Handler mainUIHandler = null;
	private EZOpenSDK mEZOpenSDK = null;

	private EZCameraInfo mCameraInfo = null;

	private SurfaceHolder mSurfaceHolder = null;

	private LocalInfo mLocalInfo = null;
	private EZPlayer mEZPlayer = null;
	private EZDeviceInfo mDeviceInfo = null;

	/**
	 * 0 means initialised, 1 starting, 2 stopped and 3 playing. executeTask treats 0 and 2 as
	 * states from which play may start.
	 */
	private int mStatus = 0;

	private long mStreamFlow = 0;
	private long mTotalStreamFlow = 0;
	
	/**
	 * This is the poll loop's condition. Clearing it in onDestroy ends the thread once its current
	 * sleep finishes.
	 */
	private boolean serviceIsRun = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and works only as a started service.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		MyLogger.d(DEBUG, TAG, "onCreate");

		serviceIsRun = true;
		startThreads();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		MyLogger.d(DEBUG, TAG, "onDestroy");

		serviceIsRun = false;
		if (mEZPlayer != null) {
			EZOpenSDK.getInstance().releasePlayer(mEZPlayer);
		}
	}

	private void playInit(Map<String, Object> params) {
		MyLogger.d(DEBUG, TAG, "playInit");

		// The expected keys are "UIHandler", "ScreenWidth" and "ScreenHeight". A missing width or
		// height fails on unboxing, and executeTask's catch turns that into a play-fail result.
		mainUIHandler = (Handler) params.get("UIHandler");
		mEZOpenSDK = EZOpenSDK.getInstance();
		mLocalInfo = LocalInfo.getInstance();
		mLocalInfo.setScreenWidthHeight((Integer) params.get("ScreenWidth"),
				(Integer) params.get("ScreenHeight"));
		mLocalInfo.setNavigationBarHeight(0);

		mStatus = 0;
	}

	private void playStart() {
		MyLogger.d(DEBUG, TAG, "playStart");

		mStatus = 1;

		// The old player is released before a new one is created, so at most one EZPlayer is held
		// at a time.
		if (mEZPlayer != null) {
			EZOpenSDK.getInstance().releasePlayer(mEZPlayer);
		}
		mEZPlayer = EZOpenSDK.getInstance().createPlayer(this,
				mCameraInfo.getCameraId());
		if (mEZPlayer != null) {
			// Device info is fetched once and reused. If the fetch fails, the start is abandoned
			// and reported as a play failure.
			if (mDeviceInfo == null) {
				try {
					mDeviceInfo = mEZOpenSDK.getDeviceInfoBySerial(mCameraInfo.getDeviceSerial());
				} catch (BaseException e) {
					MyExceptionHelper.printStackTrace(e);
					handlePlayFail(e.getErrorCode());
					return;
				}
			}

			// The outcome of startRealPlay is not returned here; player events come back as
			// messages to playHandler.
			mEZPlayer.setHandler(playHandler);
			mEZPlayer.setSurfaceHold(mSurfaceHolder);
			mEZPlayer.startRealPlay();
		}
	}

	private void playStop() {
		MyLogger.d(DEBUG, TAG, "playStop");

		// mStatus becomes 2 even when no player exists, which lets a later task 3 start play
		// again.
		mStatus = 2;

		if (mEZPlayer != null) {
			mEZPlayer.stopRealPlay();
		}
	}

	private void handleGetCameraInfoSuccess() {
		MyLogger.d(DEBUG, TAG, "handleGetCameraInfoSuccess");
	}

	private void handlePlaySuccess(Message msg) {
		MyLogger.d(DEBUG, TAG, "handlePlaySuccess");

		mStatus = 3;

		float realRatio = 0.5625f;
		// The ratio is arg2 divided by arg1. For example, arg1 1280 and arg2 720 give 0.5625,
		// which is also the default used when arg1 is 0 to avoid dividing by zero.
		if (msg.arg1 != 0) {
			realRatio = (float) msg.arg2 / msg.arg1;
		} else {
			realRatio = 0.5625f;
		}

		if (mainUIHandler != null) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("LocalInfo", mLocalInfo); 
			param.put("RealRatio", "" + realRatio); 

			Message result = mainUIHandler.obtainMessage();
			// On the UI handler, arg1 5 is a progress step, 6 is success with LocalInfo and the
			// ratio as a string in obj, and 7 is failure with text in obj.
			result.arg1 = 6;
			result.arg2 = 0;
			result.obj = param;
			mainUIHandler.sendMessage(result);
		}
	}

	private void handlePlayFail(int errorCode) {
		MyLogger.e(DEBUG, TAG, "handlePlayFail, errorCode" + errorCode);

		// Stopping first sets mStatus to 2, so a retry through onVerify or a new task 3 can start
		// play again.
		playStop();

		// txt can stay null, for code 400011 and the dialog cases, and is still sent with arg1 7.
		// Cases that return early send nothing to the UI.
		String txt = null;
		switch (errorCode) {
		case 380121:
		case 340404:
		case 2003:
			txt = getString(R.string.haikang_realplay_fail_device_not_exist);
			break;
		case 400011:
			txt = null;
			break;
		case 330005:
		case 330426:
		case 340410:
		case 340005:
		case 380045:
			txt = getString(R.string.haikang_remoteplayback_over_link);
			break;
		case 380128:
		case 10003:
		case 20004:
		case 340412:
		case 10002:
		case 380253:
			// token验证失败
			EzvizAPI.getInstance().gotoLoginPage();
			// This returns without posting a failure message to the UI.
			return;

			// 以下是验证失败
		case 10011:
			// 输入验证码
			VerifySmsCodeUtil.openSmsVerifyDialog(1, this, this);
			break;
		case 20005:
			// 输入动态口令
			VerifySmsCodeUtil.openSmsVerifyDialog(2, this, this);
			break;
		case 330001:
		case 330002:
			// These two codes end quietly: play is stopped and the UI is not told.
			return;
		case 400003:
			txt = getString(R.string.haikang_camera_not_online);
			break;
		case 340409:
		case 330409:
			txt = getString(R.string.haikang_realplay_set_fail_status);
			break;
		case 2009:
			txt = getString(R.string.haikang_realplay_fail_connect_device);
			break;
		default:
			// Any other code gets a generic tip built from the error code.
			txt = Utils.getErrorTip(this,
					R.string.haikang_realplay_play_fail, errorCode);
			break;
		}

		if (mainUIHandler != null) {
			Message result = mainUIHandler.obtainMessage();
			result.arg1 = 7;
			result.arg2 = 0;
			result.obj = txt;
			mainUIHandler.sendMessage(result);
		}
	}

	@Override
	public void onVerify(int type, int result) {
		// Only a result of 0 restarts play. Any other result leaves the stopped state that
		// handlePlayFail set.
		if (result == 0) {
			playStart();
		}
	}

	@SuppressLint("HandlerLeak")
	Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.arg1) {
				case 2:
				case 3:
				case 4: {
					if (mainUIHandler != null) {
						Message result = mainUIHandler.obtainMessage();
						result.arg1 = msg.arg1;
						result.arg2 = msg.arg2;
						result.obj = msg.obj;
						mainUIHandler.sendMessage(result);
					}

					break;
				}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	Handler playHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Codes 100, 125, 126 and 127 become progress messages with arg2 set to 20, 40, 60 and
			// 80. Code 102 reports success, and code 103 reports failure with the error code in
			// arg1.
			switch (msg.what) {
			case 102: {
				handlePlaySuccess(msg);
				break;
			}
			case 103: {
				handlePlayFail(msg.arg1);
				break;
			}

			case 100: {
				if (mainUIHandler != null) {
					Message result = mainUIHandler.obtainMessage();
					result.arg1 = 5;
					result.arg2 = 20;
					mainUIHandler.sendMessage(result);
				}

				handleGetCameraInfoSuccess();

				break;
			}

			case 125: {
				if (mainUIHandler != null) {
					Message result = mainUIHandler.obtainMessage();
					result.arg1 = 5;
					result.arg2 = 40;
					mainUIHandler.sendMessage(result);
				}
				break;
			}

			case 126: {
				if (mainUIHandler != null) {
					Message result = mainUIHandler.obtainMessage();
					result.arg1 = 5;
					result.arg2 = 60;
					mainUIHandler.sendMessage(result);
				}

				break;
			}

			case 127: {
				if (mainUIHandler != null) {
					Message result = mainUIHandler.obtainMessage();
					result.arg1 = 5;
					result.arg2 = 80;
					mainUIHandler.sendMessage(result);
				}
				break;
			}

			default:
				break;
			}
		}
	};

	public static void putToTaskList(CameraPlayerTask task) {
		// This locks the same list as the poll loop, so an add waits while a task is being
		// executed.
		synchronized (taskList) {
			taskList.add(task);
		}
	}
	
	private void startThreads() {
		new Thread(new Runnable(){

			@Override
			public void run() {
				while (serviceIsRun) {
					synchronized (taskList) {
						// Only the head task is taken on each pass. It stays in the list until
						// executeTask removes it, so tasks run in the order they were added.
						if (taskList.size() > 0) {
							CameraPlayerTask nextTask = taskList.get(0);
							// executeTask runs while the lock is held, so putToTaskList blocks
							// until this task's SDK calls finish.
							executeTask(nextTask);
						}
					}		
				
					try {
						// The one-second sleep limits execution to at most one task per second.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					
						e.printStackTrace();
					}
				}				
			}			
		}).start();
	}
	
	public void executeTask(CameraPlayerTask task) {
		Message msg = new Message();
		// The result carries the task id in arg1. arg2 stays 0 on success, or is 6 with error text
		// in obj on failure; task 4 and unknown ids always report 0.
		msg.arg1 = task.getId();

		MyLogger.d(DEBUG, TAG, "executeTask, taskID=" + task.getId());
		MyLogger.d(DEBUG, TAG, "mStatus="+ mStatus);
		
		try {
			switch (task.getId()) {
			case 2: {
				playInit(task.getParams());

				msg.arg2 = 0;
				break;
			}
			case 3: {
				// A start request while play is already starting or running is treated as done,
				// and no second player is created.
				if (mStatus == 1 || mStatus == 3) {
					msg.arg2 = 0;
					break;
				}

				Map<String, Object> params = task.getParams();
				mCameraInfo = (EZCameraInfo) params.get("CameraInfo");
				mSurfaceHolder = (SurfaceHolder) params.get("SurfaceHolder");

				// Only online status 1 allows a start. Otherwise play is stopped, unless it
				// already is, and a fixed offline text is returned.
				if (mCameraInfo.getOnlineStatus() == 1) {
					if (!ConnectionDetector.isNetworkAvailable(this)) {
						msg.arg2 = 6;
						msg.obj = getString(R.string.haikang_realplay_play_fail_becauseof_network);
						break;
					}

					if (mStatus == 0 || mStatus == 2) {
						playStart();
					}
				} else {
					if (mStatus != 2) {
						playStop();
					}
					msg.arg2 = 6;
					msg.obj = "设备不在线";
				}

				break;
			}
			case 4: {
				playStop();
				break;
			}

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a task 3 without CameraInfo, is reported as a generic play
			// failure instead of killing the poll thread.
			msg.arg2 = 6;
			msg.obj = getString(R.string.haikang_realplay_play_fail);
		}

		// The task is removed and the result sent whether the task succeeded or failed.
		taskList.remove(task);
		resultHandler.sendMessage(msg);
	}

}
