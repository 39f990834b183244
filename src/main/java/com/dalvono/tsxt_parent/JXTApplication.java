/*
 * Sets up the parent app's process-wide settings when the application starts. After the base
 * onCreate and init run, the overrides here set the logger switch and tag, fill the storage and
 * service paths in Common_Define, and turn on crash reporting with its key and channel. The
 * storage paths depend on whether an SD card is present.
 */
package com.dalvono.tsxt_parent;

import android.os.Environment;

import com.zalmerio.framework.app.MyTestinCrashHelper;
import com.zalmerio.framework.application.IApplication;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.utils.MyFileHelper;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.TSXTApplication;

public class JXTApplication extends TSXTApplication implements IApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		init(this);
	}

	@Override
	public void initMyLogger() {
		MyLogger.DEBUG = false;
		MyLogger.TAG_APP = getString(R.string.app_simple_name);
	}

	@Override
	public void initAppPath() {

		// Internal files directory, which exists whether or not an SD card is mounted.
		Common_Define.APP_PATH = getApplicationContext().getFilesDir().getAbsolutePath();// 内部存储总目录

		// With a card, paths sit under external storage named after the app. Without one, they
		// fall back to the internal files directory, so the download path is never left unset.
		if (MyFileHelper.isSDCardExist()) {
			// 初始化SD卡缓存目录
			Common_Define.APP_PATH_SD = Environment.getExternalStorageDirectory().getPath() + "/"
					+ getString(R.string.app_simple_name);
			
			// 初始化下载目录
			Common_Define.APP_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath() + "/DCIM/"
					+ getString(R.string.app_simple_name);
		} else {
			// 初始化SD卡缓存目录
			Common_Define.APP_PATH_SD = getApplicationContext().getFilesDir().getAbsolutePath();
			
			// 初始化下载目录
			Common_Define.APP_DOWNLOAD_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/download";
		}
		// Depends on APP_PATH_SD, so it must come after the branch above.
		Common_Define.APK_SAVE = Common_Define.APP_PATH_SD + "/Update.apk";// 下载App存储起来的地址
		
		// 初始化服务地址
		Common_Define.SERVICE_API_PATH = Common_Define.SERVICE_PATH + "tsxt_p_api/v1/";
	}

	@Override
	public void initTestin() {
		MyTestinCrashHelper.ENABLE_TESTIN = true;
		MyTestinCrashHelper
				.getInstance()
				.init(getApplicationContext(), TSXT_Define.TESTIN_KEY, TSXT_Define.TESTIN_CHANNEL, false);
	}
}
