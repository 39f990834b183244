/*
 * Sends every caught exception both to the standard error trace and to the crash helper's
 * uploadException, so callers need only one call.
 */
package com.zalmerio.framework.base;

import com.zalmerio.framework.app.MyTestinCrashHelper;

/**
 * 异常处理: 打印堆栈并上报
 */
public class MyExceptionHelper {
	public static void printStackTrace(Throwable e) {
		e.printStackTrace();
		MyTestinCrashHelper.getInstance().uploadException(e);
	}
}
