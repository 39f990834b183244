/*
 * Starts TaskService and then waits for the service to call init with SERVICE_READY. On that
 * signal it decides among the guide page, auto login and the login screen. Auto login queues
 * AUTOLOGIN, and its result arrives through init again. Every path ends by starting another
 * activity and finishing this one.
 */
package com.dalvono.tsxt_parent.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.activity.MyActivityBase;
import com.zalmerio.framework.ui.activity.MyActivityManager;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 启动界面: 启动任务服务, 服务就绪 (init 0) 后首次启动进引导页; 保存了登录且 AutoLogin 时自动登录
 * (任务 17), 成功进首页; 否则进登录界面。
 */
public class WelcomeActivity extends MyActivityBase {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".WelcomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_activity);
		MyActivityManager.getInstance().putToActivityList(this);
		// Nothing else happens until the service reports SERVICE_READY through init.
		startService(new Intent(this, TaskService.class));
	}

	@Override
	protected void onDestroy() {
		MyActivityManager.getInstance().removeActivityByName(TAG);
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(int taskId, Object args) {
		MyLogger.d(DEBUG, TAG, "init " + taskId);
		switch (taskId) {
		case ServiceTaskDefine.SERVICE_READY:
			onServiceReady();
			break;
		case ServiceTaskDefine.AUTOLOGIN: {
			Map<String, Object> result = (Map<String, Object>) args;
			// On failure a toast appears only when the result carries ErrMsg. In either case
			// MainActivity opens, with LoggedIn telling it whether to skip the login panel.
			boolean loggedIn = (Integer) result.get("Result") == 0;
			if (!loggedIn && result.get("ErrMsg") != null) {
				MyUIHelper.showShortToast(this, "" + result.get("ErrMsg"));
			}
			startMain(loggedIn);
		}
			break;
		default:
			super.init(taskId, args);
			break;
		}
	}

	private void onServiceReady() {
		SharedPreferences preference = MyUtils.getSharedPreference(this);
		// FirstLaunch is written as false before the guide opens, so the guide is shown only on
		// the very first start, and that start skips the login attempt.
		if (preference.getBoolean("FirstLaunch", true)) {
			preference.edit().putBoolean("FirstLaunch", false).commit();
			startActivity(new Intent(this, GuidePageActivity.class));
			finish();
			return;
		}
		try {
			if (preference.getBoolean("AutoLogin", false)) {
				// LoginID and Password come from the CurUserInfo stored at the last login. Missing
				// or unparsable data throws, and the catch falls through to the login screen.
				JSONObject curUserInfo = new JSONObject(preference.getString("CurUserInfo", ""));
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("LoginID", curUserInfo.getString("LoginID"));
				params.put("Password", curUserInfo.getString("Password"));
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				taskList.add(new ServiceTask(ServiceTaskDefine.AUTOLOGIN, params));
				TaskService.AddToTaskQuene(true, taskList);
				// Returning here leaves this activity open until init receives the AUTOLOGIN
				// result.
				return;
			}
		} catch (Exception e) {
			// 没有保存的登录信息
			MyExceptionHelper.printStackTrace(e);
		}
		startMain(false);
	}

	/** 进入主界面: loggedIn 为 true 时直接进首页, 否则显示登录界面 */
	private void startMain(boolean loggedIn) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("LoggedIn", loggedIn);
		startActivity(intent);
		// Finishing keeps this screen out of the back stack.
		finish();
	}
}
