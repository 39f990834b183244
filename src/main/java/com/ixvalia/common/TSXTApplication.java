package com.ixvalia.common;

import android.app.Application;

import com.zalmerio.framework.application.IApplication;

/** Application base of the school apps: the app runs its own set-up steps through init. */
public class TSXTApplication extends Application {

	protected void init(IApplication app) {
		app.initMyLogger();
		app.initAppPath();
		app.initTestin();
	}
}
