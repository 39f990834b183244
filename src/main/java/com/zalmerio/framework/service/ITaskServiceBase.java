/*
 * Splits the app's task service into work methods, which run on the worker thread and return a
 * result or null, and on* methods, which TaskServiceBase calls on the main thread with the task id
 * in what and the result in obj; a null result means no on* call.
 */
package com.zalmerio.framework.service;

import android.os.Message;

import java.util.Map;

/**
 * 任务服务回调: 执行框架任务(2, 10-17), 并在主线程接收结果
 */
public interface ITaskServiceBase {
	Object CheckUpgrade(ServiceTask task);

	Object Login(Map<String, Object> params, boolean isFromService);

	Object DataInit(ServiceTask task);

	Object QuitLogin(ServiceTask task);

	Object GetValidateCode(ServiceTask task);

	Object ResetPassword(ServiceTask task);

	Object ChangePassword(ServiceTask task);

	Object ClearCache(ServiceTask task);

	Object AutoLogin(Map<String, Object> params);

	void onServiceReady(Message msg);

	void onCheckUpgrade(Message msg);

	void onLogin(Message msg);

	void onAutoLogin(Message msg);

	void onMediaControl(Message msg);

	void onCustomizeHandler(Message msg);
}
