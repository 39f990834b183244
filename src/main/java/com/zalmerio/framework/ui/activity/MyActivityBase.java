/*
 * Base activity that saves the screen size into APP_DATA when created and consumes the back key to
 * send the app to the background instead of closing. It handles the CHECK_UPGRADE task by building
 * an upgrade prompt. The prompt's upgrade button starts UpdateService with APP_DATA.APK_URL, which
 * init sets from the task's result map just before the dialog is shown, and APP_DATA.APK_SAVE. For
 * request codes 0 and 5001 to 5004, onActivityResult handles the result itself; only other codes
 * reach the framework's own handling.
 */
package com.zalmerio.framework.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.zalmerio.framework.R;
import com.zalmerio.framework.app.APP_DATA;
import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.media.MyImageUtils;
import com.zalmerio.framework.media.MyPictureHelper;
import com.zalmerio.framework.service.ServiceTaskDefineBase;
import com.dalvono.tsxt_parent.service.UpdateService;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.utils.MyFileHelper;
import com.zalmerio.framework.utils.MyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyActivityBase extends Activity implements IActivity {

	private boolean DEBUG = MyLogger.DEBUG;
	private String TAG = ".MyActivityBase";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 屏幕信息
		APP_DATA.SCREEN_WIDTH = MyUtils.getScreenWidth(this);
		// These are shared static fields, so every activity created from this base overwrites the
		// width and height that other classes read.
		APP_DATA.SCREEN_HEIGHT = MyUtils.getScreenHeight(this);
		MyLogger.d(DEBUG, TAG, MyUtils.getSystemInfo());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLogger.e(DEBUG, TAG, "onResume");
	}

	/***
	 * 弹出升级更新提示界面
	 */
	protected void showUpgradeDialog(String upgradeContent,
			final boolean bForceUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.app_name));
		// A forced update adds label_update2 after a blank line; the negative button then reads
		// btn_quit and finishes this activity, and back or a touch outside does not close it.
		builder.setMessage(upgradeContent
				+ (bForceUpdate ? "\n\n" + getString(R.string.label_update2)
						: ""));
		builder.setCancelable(!bForceUpdate);
		// APK_URL is read when the button is pressed, not when the dialog is built.
		builder.setPositiveButton(getString(R.string.btn_upgrade),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startUpdateService(APP_DATA.APK_URL, APP_DATA.APK_SAVE);
					}
				});

		builder.setNegativeButton(
				bForceUpdate ? getString(R.string.btn_quit)
						: getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (bForceUpdate) {
							finish();
						}
					}
				});

		AlertDialog confirmDialog = builder.create();
		confirmDialog.show();
	}

	/***
	 * 启动升级更新服务
	 */
	protected void startUpdateService(String apkUrl, String apkSave) {
		// The download address and save path travel as the string extras apkURL and apkSave; the
		// service is started rather than bound, so it can keep running after this activity
		// finishes.
		Intent intent = new Intent();
		intent.setClass(this, UpdateService.class);
		intent.putExtra("apkURL", apkUrl);
		intent.putExtra("apkSave", apkSave);
		startService(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Both key-down and key-up of back are consumed, so the framework never sees the back key
		// and this activity is not finished by it; only key-down moves the app to the background.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				MyUIHelper.quitToBackground(this);
				return true;
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void init(int taskId, Object args) {
		switch (taskId) {
		case ServiceTaskDefineBase.CHECK_UPGRADE: {// 检查升级
			// args must be a map holding an Integer under Result; this cast and the unboxing sit
			// outside the try, so a wrong or missing value throws out of init.
			Map<String, Object> param = (Map<String, Object>) args;

			int result = (Integer) param.get("Result");

			if (result == 0) {
				try {
					// The pipe is escaped because split takes a regex. For VersionCode 12 and
					// Content "A| |B", the message is 版本12： followed by the lines A and B, since
					// blank pieces are skipped; a missing key shows as the text null.
					String versionCode = "" + param.get("VersionCode");
					String msgContent = "版本" + versionCode + "：";

					String[] content = ("" + param.get("Content"))
							.split("\\|");
					for (String tempStr : content) {
						if (!MyUtils.isBlank(tempStr)) {
							msgContent += "\n" + tempStr;
						}
					}

					APP_DATA.APK_URL = "" + param.get("Url");

					// 1 makes the dialog blocking and any other value makes it optional; a missing
					// ForceUpgrade throws inside the try, so no dialog appears, the error is only
					// logged, and APK_URL has already changed.
					int forceUpgrade = (Integer) param.get("ForceUpgrade");
					if (forceUpgrade == 1) {
						showUpgradeDialog(msgContent, true);
					} else {
						showUpgradeDialog(msgContent, false);
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void refresh(int taskId, Object args) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEBUG) {
			Log.d(TAG, "onActivityResult(requestCode)");
		}

		switch (requestCode) {
		// Codes 0 and 5001 to 5004 end in this switch and are never passed to
		// super.onActivityResult.
		case 0:
			break;
		case 5001: {// 拍照
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("Type", 5001);
			if (MyImageUtils.imageUriFromCamera != null) {
				// 压缩图片 先保存下
				String tempFile = "" + MyImageUtils.imageUriFromCamera;
				tempFile = tempFile.replace("file://", "");

				String srcFile = tempFile.replace("_temp.jpg", ".jpg");

				Bitmap bitmap = MyPictureHelper.getPicFromLocal(tempFile,
						1920, 1920);
				MyPictureHelper.saveBitmap(srcFile, bitmap,
						Bitmap.CompressFormat.JPEG, 100);
				MyFileHelper.deleteFile(tempFile);

				args.put("Data", srcFile);

			}
		}
			break;
		case 5002: {// 选择单张图片
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("Type", 5002);
			if (data != null) {
				if (data.getData() != null) {// Return from system picker
					// Get the Uri of the selected file
					Uri uri = data.getData();
					args.put("Data", uri);
				}
			}
		}
			break;
		case 5003: {// 选择多张图片
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("Type", 5003);
			if (data != null) {
				// The multi-picture picker returns its paths as the string list extra PicList.
				if (data.getStringArrayListExtra("PicList") != null) {
					List<String> picList = data
							.getStringArrayListExtra("PicList");
					args.put("Data", picList);
				}
			}
		}
			break;
		case 5004: {// 图片裁剪
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("Type", 5004);
			// 如果有保存URI
			if (MyImageUtils.cropImageUri != null) {
				args.put("Uri", MyImageUtils.cropImageUri);
			}
		}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

}
