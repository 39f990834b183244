/*
 * Hosts the home fragment together with the login and password-recovery panels. onCreate either
 * calls onLoginSuccess straight away or shows the login panel, depending on the LoggedIn extra.
 * Each button checks its fields and queues one task through addTask, then shows a progress view.
 * Results come back through init (login, task 22) and refresh (quit, validate code, reset). Those
 * handlers hide the progress view and act on Result 0, or show ErrMsg otherwise. While the login
 * panel is visible, dispatchKeyEvent takes over the back key.
 */
package com.dalvono.tsxt_parent.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.activity.MyActivityManager;
import com.zalmerio.framework.ui.activity.MyFragmentActivityBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 主界面: 界面 (fragment) 的容器, 以及登录和找回密码两个面板。登录 (任务 10) 成功后初始化数据
 * (任务 11) 并进首页; 被踢下线 (init 22) 或退出登录 (任务 12 的结果) 回到登录面板。
 */
public class MainActivity extends MyFragmentActivityBase implements View.OnClickListener {
	private static final boolean DEBUG = MyLogger.DEBUG;
	/**
	 * onDestroy removes this activity from MyActivityManager by this name.
	 */
	private static final String TAG = ".MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// Registered here and removed in onDestroy, so the activity manager lists this activity
		// only while it exists.
		MyActivityManager.getInstance().putToActivityList(this);

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_forget).setOnClickListener(this);
		findViewById(R.id.btn_forget_back).setOnClickListener(this);
		findViewById(R.id.btn_get_code).setOnClickListener(this);
		findViewById(R.id.btn_reset).setOnClickListener(this);

		// WelcomeActivity.startMain sets LoggedIn to true after a successful auto login, so the
		// home page opens without showing the login panel.
		if (getIntent().getBooleanExtra("LoggedIn", false)) {
			onLoginSuccess();
		} else {
			showLoginView();
		}
	}

	@Override
	protected void onDestroy() {
		MyActivityManager.getInstance().removeActivityByName(TAG);
		super.onDestroy();
	}

	private String textOf(int id) {
		// Concatenating with "" turns the CharSequence into a String, and trim makes an entry of
		// only spaces count as blank in the checks below.
		return ("" + ((TextView) findViewById(id)).getText()).trim();
	}

	private void addTask(int taskId, Map<String, Object> params) {
		// Every request from this screen is a list holding exactly one ServiceTask.
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(taskId, params));
		TaskService.AddToTaskQuene(true, taskList);
	}

	/** 显示登录面板, 账号栏填上次登录的账号 */
	private void showLoginView() {
		// Hiding progress here keeps a pending spinner from staying over the panel when the user
		// is sent back to login by task 22 or by a quit.
		MyUIHelper.hideProgressView(this);
		findViewById(R.id.forget_panel).setVisibility(View.GONE);
		findViewById(R.id.login_panel).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.login_password)).setText("");
		// The password field is cleared on every call, but the account field is only refilled when
		// CurUserInfo parses and holds LoginID; on any exception it keeps its current text.
		try {
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(this).getString("CurUserInfo", ""));
			((TextView) findViewById(R.id.login_id)).setText(curUserInfo.getString("LoginID"));
		} catch (Exception e) {
			// 从未登录过
		}
	}

	/** 登录成功: 初始化数据, 显示新的首页 */
	private void onLoginSuccess() {
		findViewById(R.id.login_panel).setVisibility(View.GONE);
		// INIT_DATA is queued before the home fragment is built, so the data work starts as soon
		// as login succeeds.
		addTask(ServiceTaskDefine.INIT_DATA, null);
		// Removing the old MainFragment by name first means a re-login gets a fresh home page
		// rather than reusing the previous one.
		MyFragmentManager.getInstance().removeFragmentByName(".MainFragment");
		MyFragmentManager.getInstance().changeFragment(this, new MainFragment(), 0);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden for every button, including those that only switch panels.
		MyUIHelper.hideKeyBoard(this);
		switch (v.getId()) {
		case R.id.btn_login: {
			String loginID = textOf(R.id.login_id);
			String password = textOf(R.id.login_password);
			// The account is checked before the password, so with both empty only the account
			// toast is shown.
			if (MyUtils.isBlank(loginID)) {
				MyUIHelper.showShortToast(this, "请输入账号");
			} else if (MyUtils.isBlank(password)) {
				MyUIHelper.showShortToast(this, "请输入密码");
			} else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("LoginID", loginID);
				params.put("Password", password);
				addTask(ServiceTaskDefine.LOGIN, params);
				// The progress view stays up until init receives the LOGIN result and hides it.
				MyUIHelper.showProgressView(this, "登录中...", getResources().getColor(android.R.color.white));
			}
		}
			break;
		// Opening recovery copies the account field into the mobile field, whatever the account
		// field holds.
		case R.id.btn_forget:
			((TextView) findViewById(R.id.forget_mobile)).setText(textOf(R.id.login_id));
			findViewById(R.id.forget_panel).setVisibility(View.VISIBLE);
			break;
		case R.id.btn_forget_back:
			// Going back only hides the panel; the mobile, code and password fields keep their
			// text for the next visit.
			findViewById(R.id.forget_panel).setVisibility(View.GONE);
			break;
		case R.id.btn_get_code: {
			String mobile = textOf(R.id.forget_mobile);
			if (MyUtils.isBlank(mobile)) {
				MyUIHelper.showShortToast(this, "请输入手机号");
			} else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("Mobile", mobile);
				addTask(ServiceTaskDefine.GET_VALIDATE_CODE, params);
				MyUIHelper.showProgressView(this, getString(R.string.msg_processing),
						getResources().getColor(android.R.color.white));
			}
		}
			break;
		case R.id.btn_reset: {
			String mobile = textOf(R.id.forget_mobile);
			String code = textOf(R.id.forget_code);
			String password = textOf(R.id.forget_password);
			// All three fields are required together; one shared toast covers any blank field.
			if (MyUtils.isBlank(mobile) || MyUtils.isBlank(code) || MyUtils.isBlank(password)) {
				MyUIHelper.showShortToast(this, "请填写手机号、验证码和新密码");
			} else {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("Mobile", mobile);
				params.put("ValidateCode", code);
				params.put("Password", password);
				addTask(ServiceTaskDefine.RESET_PASSWORD, params);
				MyUIHelper.showProgressView(this, getString(R.string.msg_processing),
						getResources().getColor(android.R.color.white));
			}
		}
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init(int taskId, Object args) {
		MyLogger.d(DEBUG, TAG, "init " + taskId);
		switch (taskId) {
		case ServiceTaskDefine.LOGIN: {
			MyUIHelper.hideProgressView(this);
			Map<String, Object> result = (Map<String, Object>) args;
			// Result 0 means success; any other value shows the server's ErrMsg and leaves the
			// login panel up for another try.
			if ((Integer) result.get("Result") == 0) {
				onLoginSuccess();
			} else {
				MyUIHelper.showShortToast(this, "" + result.get("ErrMsg"));
			}
		}
			break;
		// Task 22 carries no result map; it shows the toast and returns to the login panel, which
		// clears the password.
		case 22:
			MyUIHelper.showShortToast(this, "您的账号已在其他设备登录, 请重新登录");
			showLoginView();
			break;
		default:
			// Task ids not handled here go to the base activity.
			super.init(taskId, args);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		// QUIT_LOGIN always returns to the login panel; its result map is not read.
		if (taskId == ServiceTaskDefine.QUIT_LOGIN) {
			showLoginView();
		} else if (taskId == ServiceTaskDefine.GET_VALIDATE_CODE || taskId == ServiceTaskDefine.RESET_PASSWORD) {
			MyUIHelper.hideProgressView(this);
			Map<String, Object> result = (Map<String, Object>) args;
			// One success flag serves both recovery tasks; only the success message and follow-up
			// differ.
			boolean ok = (Integer) result.get("Result") == 0;
			if (!ok) {
				MyUIHelper.showShortToast(this, "" + result.get("ErrMsg"));
			} else if (taskId == ServiceTaskDefine.GET_VALIDATE_CODE) {
				MyUIHelper.showShortToast(this, "验证码已发送");
			} else {
				MyUIHelper.showShortToast(this, "密码已重置, 请用新密码登录");
				((TextView) findViewById(R.id.login_id)).setText(textOf(R.id.forget_mobile));
				findViewById(R.id.forget_panel).setVisibility(View.GONE);
			}
		} else {
			super.refresh(taskId, args);
		}
	}

	/**
	 * Back is intercepted only while the login panel is visible; otherwise it goes to the default
	 * handling. Both the down and up events are consumed, but only ACTION_DOWN acts, so one press
	 * does one step. The steps run in order: hide progress, then close recovery, then move to
	 * background.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 登录面板显示时, 返回键先关找回密码面板, 否则退到后台
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& findViewById(R.id.login_panel).getVisibility() == View.VISIBLE) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
					MyUIHelper.hideProgressView(this);
				} else if (findViewById(R.id.forget_panel).getVisibility() == View.VISIBLE) {
					findViewById(R.id.forget_panel).setVisibility(View.GONE);
				} else {
					MyUIHelper.quitToBackground(this);
				}
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
