/*
 * Base Application whose init runs the framework set-up on the given IApplication in this order:
 * logger, app paths, the upgrade package save path, then initTestin.
 */
package com.ixvalia.common;

import android.app.Application;

import com.zalmerio.framework.app.APP_DATA;
import com.zalmerio.framework.application.IApplication;

/** Application base of the school apps: the app runs its own set-up steps through init. */
public class TSXTApplication extends Application {

	protected void init(IApplication app) {
		app.initMyLogger();
		app.initAppPath();
		// 升级包的保存路径交给框架的升级对话框
		APP_DATA.APK_SAVE = Common_Define.APK_SAVE;
		app.initTestin();
	}
}
