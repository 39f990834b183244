/*
 * Runs queued jobs one at a time on a single worker thread and hands their results to the main
 * thread. AddToTaskQuene may be called from any thread at any time, and jobs added before a
 * service exists wait in the static queue. initTaskService stores the callback, starts the worker
 * and announces readiness; runTask then maps each id to a callback method or to
 * excuteCustomizeTask, and post delivers a non-null result to the on* method matching its kind.
 * onDestroy stops the worker and leaves unrun jobs in the queue.
 */
package com.zalmerio.framework.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 任务服务基类: 静态任务队列, 单个工作线程依次执行任务, 结果在主线程交给回调
 */
public abstract class TaskServiceBase extends Service {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".TaskServiceBase";

	// 所有任务共用的队列, 服务创建前加入的任务在服务创建后执行
	private static final LinkedList<ServiceTask> taskQuene = new LinkedList<ServiceTask>();
	// 队列最前面的高优先级任务数; 后加的高优先级任务排在它们之后, 保持先后顺序 (如连续收到的消息)
	private static int highCount = 0;

	private ITaskServiceBase callback;
	private Handler mainHandler;
	private Thread worker;
	/**
	 * volatile so the worker sees onDestroy's false without taking the queue lock.
	 */
	private volatile boolean running = false;

	/**
	 * 加入任务; 高优先级的任务按列表顺序放到普通任务之前, 已排队的高优先级任务之后
	 */
	public static void AddToTaskQuene(boolean highPriority,
			List<ServiceTask> tasks) {
		synchronized (taskQuene) {
			if (highPriority) {
				// Clamped to the queue size so addAll never gets an index past the end. E.g. queue
				// [H1, N1] with highCount 1; adding [H2, H3] gives [H1, H2, H3, N1] and highCount
				// 3.
				highCount = Math.min(highCount, taskQuene.size());
				taskQuene.addAll(highCount, tasks);
				highCount += tasks.size();
			} else {
				taskQuene.addAll(tasks);
			}
			// Wakes the worker, which waits on this same lock.
			taskQuene.notifyAll();
		}
	}

	protected void initTaskService(ITaskServiceBase callback) {
		this.callback = callback;
		// Results are posted through a handler on the main looper, so every on* callback runs on
		// the main thread.
		mainHandler = new Handler(Looper.getMainLooper());
		running = true;
		worker = new Thread("TaskServiceWorker") {
			@Override
			public void run() {
				workLoop();
			}
		};
		worker.start();
		// Announces readiness with kind 0 and what SERVICE_READY, whether or not the worker has
		// run anything yet.
		post(0, ServiceTaskDefineBase.SERVICE_READY, null);
	}

	/**
	 * Hook for subclasses; the default null means an id no level knows produces no callback.
	 */
	public Object excuteCustomizeTask(ServiceTask task) {
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null lets the service be started but not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (worker != null) {
			// The interrupt wakes a worker blocked in wait; a task already running carries on, and
			// the loop then sees running is false.
			worker.interrupt();
		}
		super.onDestroy();
	}

	private void workLoop() {
		while (running) {
			ServiceTask task;
			synchronized (taskQuene) {
				// Waits in a loop because a wake-up can come while the queue is still empty.
				while (running && taskQuene.isEmpty()) {
					try {
						taskQuene.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				task = taskQuene.removeFirst();
				// Every removal lowers the high count, because high-priority tasks always sit at
				// the front; max stops it going below zero once normal tasks are taken.
				highCount = Math.max(0, highCount - 1);
			}
			try {
				runTask(task);
			} catch (Exception e) {
				// A task that throws is logged and reported, no result is posted for it, and the
				// worker goes on to the next task.
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}

	/**
	 * 按任务编号分发; kind 决定结果交给哪个回调
	 */
	private void runTask(ServiceTask task) {
		MyLogger.d(DEBUG, TAG, "runTask, id=" + task.getId());
		Object result;
		// Kind 5 is the default and goes to onCustomizeHandler; only upgrade, login, auto-login
		// and media get callbacks of their own.
		int kind = 5;
		switch (task.getId()) {
		case ServiceTaskDefineBase.CHECK_UPGRADE:
			result = callback.CheckUpgrade(task);
			kind = 1;
			break;
		case ServiceTaskDefineBase.LOGIN:
			result = callback.Login(task.getParams(), false);
			kind = 2;
			break;
		case ServiceTaskDefineBase.AUTOLOGIN:
			result = callback.AutoLogin(task.getParams());
			kind = 3;
			break;
		case ServiceTaskDefineBase.MEDIA_PLAY:
		case ServiceTaskDefineBase.MEDIA_PAUSE:
		case ServiceTaskDefineBase.MEDIA_STOP:
			result = mediaControl(task);
			kind = 4;
			break;
		case ServiceTaskDefineBase.INIT_DATA:
			result = callback.DataInit(task);
			break;
		case ServiceTaskDefineBase.QUIT_LOGIN:
			result = callback.QuitLogin(task);
			break;
		case ServiceTaskDefineBase.GET_VALIDATE_CODE:
			result = callback.GetValidateCode(task);
			break;
		case ServiceTaskDefineBase.RESET_PASSWORD:
			result = callback.ResetPassword(task);
			break;
		case ServiceTaskDefineBase.CHANGE_PASSWORD:
			result = callback.ChangePassword(task);
			break;
		case ServiceTaskDefineBase.CLEAR_CACHE:
			result = callback.ClearCache(task);
			break;
		default:
			result = excuteCustomizeTask(task);
			break;
		}
		// A null result posts nothing, so a task that needs a callback must return an object.
		if (result != null) {
			post(kind, task.getId(), result);
		}
	}

	private void post(final int kind, int what, Object obj) {
		// Built once on the worker thread: what carries the task id and obj the result.
		final Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (kind) {
				case 0:
					callback.onServiceReady(msg);
					break;
				case 1:
					callback.onCheckUpgrade(msg);
					break;
				case 2:
					callback.onLogin(msg);
					break;
				case 3:
					callback.onAutoLogin(msg);
					break;
				case 4:
					callback.onMediaControl(msg);
					break;
				default:
					callback.onCustomizeHandler(msg);
					break;
				}
			}
		});
	}

	/**
	 * 6 播放: Location 文件存在时播放本地文件, 否则播放 Url; 7 暂停; 8 停止并释放传入的
	 * MediaPlayer. 结果为参数副本加 Result 与 MediaPlayer
	 */
	private Object mediaControl(ServiceTask task) {
		Map<String, Object> params = task.getParams();
		// Copies the parameters so the result carries them back, with their listeners and Url,
		// without changing the caller's map; Result starts at 6 and becomes 0 only after every
		// step has passed.
		Map<String, Object> result = new HashMap<String, Object>(params);
		result.put("Result", 6);
		try {
			if (task.getId() == ServiceTaskDefineBase.MEDIA_PLAY) {
				// E.g. a Location of "/sdcard/a.mp3" that exists plays that file; a missing file,
				// or a null Location read as the text "null", falls back to Url.
				String location = "" + params.get("Location");
				MediaPlayer mp = new MediaPlayer();
				// Stored before set-up so the catch below can find and release the player if a
				// later step throws.
				result.put("MediaPlayer", mp);
				mp.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener) params
						.get("BufferingUpdateListener"));
				mp.setOnErrorListener((MediaPlayer.OnErrorListener) params
						.get("ErrorListener"));
				mp.setOnInfoListener((MediaPlayer.OnInfoListener) params
						.get("InfoListener"));
				mp.setOnCompletionListener((MediaPlayer.OnCompletionListener) params
						.get("CompleteListener"));
				mp.setDataSource(new File(location).exists() ? location : ""
						+ params.get("Url"));
				// prepare blocks the worker until the source is ready, so every queued task behind
				// it waits.
				mp.prepare();
				mp.start();
			} else {
				MediaPlayer mp = (MediaPlayer) params.get("MediaPlayer");
				if (task.getId() == ServiceTaskDefineBase.MEDIA_PAUSE) {
					mp.pause();
				} else {
					try {
						// release runs even if stop throws, so the player is freed in both cases.
						mp.stop();
					} finally {
						mp.release();
					}
				}
			}
			result.put("Result", 0);
		} catch (Exception e) {
			// On a failed play the new player is taken out of the result and released, so the
			// caller never gets a half-set-up player; a failed pause or stop keeps Result 6 and
			// adds no ErrMsg.
			if (task.getId() == ServiceTaskDefineBase.MEDIA_PLAY) {
				((MediaPlayer) result.remove("MediaPlayer")).release();
				result.put("ErrMsg", "播放失败");
			}
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}
}
