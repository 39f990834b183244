/*
 * Wraps the TestinAgent crash-reporting library behind one shared instance, and each method first
 * checks the static ENABLE_TESTIN switch. While the switch is on, init must run before the others:
 * it stores the context that uploadException and the crash toast use, and it registers this
 * instance as the agent's uncaught-exception callback. While the switch is off, init returns at
 * once and exceptions are not reported; user info and breadcrumbs are only written to the debug
 * log.
 */
package com.zalmerio.framework.app;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.zalmerio.framework.base.MyLogger;
import com.testin.agent.TestinAgent;
import com.testin.agent.TestinAgentConfig;
import com.testin.agent.TestinUncaughtExceptionHandler;

/**
 * Testin实现的错误日志收集:错误捕捉 捕获错误信息上报
 */
public class MyTestinCrashHelper implements TestinUncaughtExceptionHandler {
	// 是否启用TestIn
	public static boolean ENABLE_TESTIN = false;

	private Context mContext;

	private static MyTestinCrashHelper INSTANCE = new MyTestinCrashHelper();

	// 把构造方法私有
	private MyTestinCrashHelper() {
	}

	// 获取唯一实例
	public static MyTestinCrashHelper getInstance() {
		return INSTANCE;
	}

	/**
	 * 程序初始化
	 * 
	 * @param context
	 * @param testinKey
	 * @param testinChannel
	 * @param enableDebug
	 */
	public void init(Context context, String testinKey, String testinChannel,
			boolean enableDebug) {
		// The switch is read on every call, so it has to be true before init runs; otherwise
		// mContext stays null and this instance is never registered with the agent.
		if (!ENABLE_TESTIN) {
			return;
		}
		mContext = context;
		TestinAgent.init(context, testinKey, testinChannel);
		// The agent is set up twice: first from the key and channel, then from a config with the
		// same key and channel, debug mode taken from enableDebug, NDK crash collection on and
		// reporting limited to Wi-Fi.
		TestinAgentConfig config = new TestinAgentConfig.Builder(context)
				.withAppKey(testinKey).withAppChannel(testinChannel)
				.withUserInfo("").withDebugModel(enableDebug)
				.withErrorActivity(true).withCollectNDKCrash(true)
				.withOpenCrash(true).withOpenEx(true).withReportOnlyWifi(true)
				.withReportOnBack(true).withQAMaster(false).withCloseOption(false)
				.build();
		TestinAgent.init(config);

		// Registering after both init calls makes the agent call testinUncaughtException when it
		// catches a crash.
		TestinAgent.setTestinUncaughtExceptionHandler(this);
	}

	/**
	 * 设置用户信息
	 * 
	 * @param userInfo
	 */
	public void setUserInfo(String userInfo) {
		if (ENABLE_TESTIN) {
			TestinAgent.setUserInfo(userInfo);
		} else {
			MyLogger.d(MyLogger.DEBUG, ".MyTestinCrashHelper", "setUserInfo=" + userInfo);
		}
	}

	/**
	 * 上报异常
	 * 
	 * @param exception
	 */
	public void uploadException(Throwable exception) {
		if (ENABLE_TESTIN) {
			TestinAgent.uploadException(mContext, MyLogger.TAG_APP, exception);
		}
	}

	/**
	 * 记录面包屑
	 * 
	 * @param bcrumb
	 */
	public void uploadBreadCrumb(String bcrumb) {
		if (ENABLE_TESTIN) {
			TestinAgent.leaveBreadcrumb(bcrumb);
		} else {
			MyLogger.d(MyLogger.DEBUG, ".MyTestinCrashHelper", "uploadBreadCrumb:" + bcrumb);
		}
	}

	/**
	 * 异常捕获后提供异常处理，在此显示提示信息
	 */
	@Override
	public void testinUncaughtException() {
		if (ENABLE_TESTIN) {
			// Toast.show needs a Looper on the calling thread, so the worker prepares one and then
			// loops to handle the toast's messages; loop() does not return on its own, so this
			// thread keeps running.
			new Thread() {
				public void run() {
					Looper.prepare();
					Toast.makeText(mContext,
							"很抱歉,程序出现异常,即将退出.", Toast.LENGTH_LONG)
							.show();
					Looper.loop();// 进入loop中的循环，查看消息队列
				}
			}.start();
		}
	}
}
