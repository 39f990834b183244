/*
 * FragmentActivity base with the same screen-size, upgrade-dialog and update-service logic as
 * MyActivityBase, but it sends input to whichever fragment MyFragmentManager reports as current.
 * The back key goes to that fragment's onBackClick, or the app moves to the background if none is
 * found. refresh forwards task results to that fragment, and onActivityResult turns camera,
 * picker, crop, file and scan results into argument maps that reach it through its refresh. The
 * fragment is looked up when each result arrives, so results go to the fragment that is current
 * then, not the one that made the request.
 */
package com.zalmerio.framework.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyFileHelper;
import com.zalmerio.framework.utils.MyUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFragmentActivityBase extends FragmentActivity implements
		IActivity {
	private boolean DEBUG = MyLogger.DEBUG;
	private String TAG = ".MyFragmentActivityBase";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// An exception from super.onCreate or from the screen queries is only printed, and
		// creation carries on.
		try {
			super.onCreate(savedInstanceState);

			// 屏幕信息
			APP_DATA.SCREEN_WIDTH = MyUtils.getScreenWidth(this);
			APP_DATA.SCREEN_HEIGHT = MyUtils.getScreenHeight(this);
			MyLogger.d(DEBUG, TAG, MyUtils.getSystemInfo());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/***
	 * 弹出升级更新提示界面
	 */
	protected void showUpgradeDialog(String upgradeContent,
			final boolean bForceUpdate) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.app_name));
		builder.setMessage(upgradeContent
				+ (bForceUpdate ? "\n\n" + getString(R.string.label_update2)
						: ""));
		// A forced update makes the dialog non-cancelable and its negative button finishes this
		// activity; otherwise that button reads btn_cancel and only dismisses.
		builder.setCancelable(!bForceUpdate);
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
		// The address and save path go to the service as the string extras apkURL and apkSave;
		// startService keeps it independent of this activity's lifetime.
		Intent intent = new Intent();
		intent.setClass(this, UpdateService.class);
		intent.putExtra("apkURL", apkUrl);
		intent.putExtra("apkSave", apkSave);
		startService(intent);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// The lookup result is cast to IFragment, so the current fragment must implement
				// it; a null result falls through to quitToBackground, and the press is consumed
				// either way.
				int curFragID = MyFragmentManager.getInstance().getCurFragID();
				MyLogger.i(DEBUG, TAG, "KEYCODE_BACK, ACTION_DOWN, fragID="
						+ curFragID);

				// 如果fragment有处理onBackClick的方法，先由fragment处理 若无
				// 则退出到后台
				IFragment fragment = (IFragment) MyFragmentManager.getInstance()
						.getFragmentByFragID(curFragID);
				if (fragment != null) {
					fragment.onBackClick();
				} else {
					MyUIHelper.quitToBackground(this);
				}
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
			// As in MyActivityBase, a non-map args or a missing Result throws out of init, because
			// this cast and the unboxing are outside the try.
			Map<String, Object> param = (Map<String, Object>) args;

			int result = (Integer) param.get("Result");

			if (result == 0) {
				try {
					String versionCode = "" + param.get("VersionCode");
					String msgContent = "版本" + versionCode + "：";

					// The message is built from "A| |B" with VersionCode 12 as 版本12： followed by
					// lines A and B; a missing key shows as the text null.
					String[] content = ("" + param.get("Content"))
							.split("\\|");
					for (String tempStr : content) {
						if (!MyUtils.isBlank(tempStr)) {
							msgContent += "\n" + tempStr;
						}
					}

					APP_DATA.APK_URL = "" + param.get("Url");

					// A missing ForceUpgrade throws inside the try after APK_URL is already set,
					// so no dialog appears and the error is only logged.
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
		// The fragment is looked up on every call, so a result that arrives after navigation goes
		// to the newly current fragment; if none is found it is only logged.
		int curFragID = MyFragmentManager.getInstance().getCurFragID();
		IFragment fragment = (IFragment) MyFragmentManager.getInstance()
				.getFragmentByFragID(curFragID);
		if (fragment != null) {
			fragment.refresh(taskId, args);
		} else {
			MyLogger.e(DEBUG, TAG, "frag " + curFragID + " not found");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLogger.e(DEBUG, TAG, "onActivityResult(" + requestCode
				+ "), resultCode=" + resultCode);

		// Read once before the switch; each branch below delivers to the fragment with this id.
		int curFragID = MyFragmentManager.getInstance().getCurFragID();

		switch (requestCode) {
		case 0:
			break;
		case 5001: {// 拍照
			if (resultCode != RESULT_CANCELED) {
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("Type", 5001);
				if (MyImageUtils.imageUriFromCamera != null) {
					// 压缩图片 先保存下
					String tempFile = MyImageUtils.imageUriFromCamera.toString();
					tempFile = tempFile.replace("file://", "");

					String srcFile = tempFile.replace("_temp.jpg", ".jpg");

					Bitmap bitmap = MyPictureHelper.getPicFromLocal(tempFile,
							1920, 1920);
					MyPictureHelper.saveBitmap(srcFile, bitmap,
							Bitmap.CompressFormat.JPEG, 100);
					MyFileHelper.deleteFile(tempFile);

					args.put("Data", srcFile);

				}
				IFragment fragment = (IFragment) MyFragmentManager
						.getInstance().getFragmentByFragID(curFragID);
				if (fragment != null) {
					// Every photo-type result uses the GET_PHOTO task id; the fragment tells them
					// apart by the Type entry.
					fragment.refresh(ServiceTaskDefineBase.GET_PHOTO, args);
				}
			}
		}
			break;
		case 5002: {// 选择单张图片
			// This case does not check resultCode: a pick that returns no data still reaches the
			// fragment, with only Type 5002.
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("Type", 5002);
			if (data != null) {
				if (data.getData() != null) {// Return from system picker
					// Get the Uri of the selected file
					Uri uri = data.getData();
					args.put("Data", uri);
				}
			}

			IFragment fragment = (IFragment) MyFragmentManager.getInstance()
					.getFragmentByFragID(curFragID);
			if (fragment != null) {
				fragment.refresh(ServiceTaskDefineBase.GET_PHOTO, args);
			}
		}
			break;
		case 5004: {// 图片裁剪
			// Cancelling a crop deletes the last image. On RESULT_OK the crop uri is turned into a
			// file path before delivery.
			if (resultCode == RESULT_CANCELED) {// 当取消的时候，删除照片；
				MyImageUtils.deleteLastImage(this);
			} else if (resultCode == RESULT_OK) {// 当取得裁剪后的图片。
				Map<String, Object> args = new HashMap<String, Object>();
				args.put("Type", 5004);
				// 当取得裁剪后的图片。
				if (MyImageUtils.cropImageUri != null) {
					args.put("Data",
							MyUtils.getRealPathByUri(this,
									MyImageUtils.cropImageUri));
				}
				IFragment fragment = (IFragment) MyFragmentManager
						.getInstance().getFragmentByFragID(curFragID);
				if (fragment != null) {
					fragment.refresh(ServiceTaskDefineBase.GET_PHOTO, args);
				}
			}
		}
			// A crop with a result code other than RESULT_OK or RESULT_CANCELED reaches here
			// without any fragment call.
			break;
		case 6001:
		case 6002:
		case 6003: {// 选择文件
			Map<String, Object> args = new HashMap<String, Object>();
			// The request code itself, 6001, 6002 or 6003, becomes Type, so the fragment can tell
			// which file request answered; the selector returns paths as the string list extra
			// FileList.
			args.put("Type", requestCode);
			if (data != null) {
				if (data.getStringArrayListExtra("FileList") != null) {// Return
																		// from
																		// file
																		// selector
					List<String> fileList = data
							.getStringArrayListExtra("FileList");
					args.put("Data", fileList);
				}
			}

			IFragment fragment = (IFragment) MyFragmentManager.getInstance()
					.getFragmentByFragID(curFragID);
			if (fragment != null) {
				fragment.refresh(ServiceTaskDefineBase.GET_PHOTO, args);
			}
		}
			break;
		default: {
			// Any other request code with RESULT_OK is read as a scan result from the
			// ScanCodeResult extra; a null data or bundle throws into the catch and is only
			// logged. An absent extra becomes the text null through concatenation before the blank
			// and -1 checks.
			if (resultCode == RESULT_OK) {
				try {
					Bundle bundle = data.getExtras();
					String scanResult = "" + bundle.get("ScanCodeResult");
					if (!MyUtils.isBlank(scanResult) && !scanResult.equals("-1")) {
						IFragment fragment = (IFragment) MyFragmentManager
								.getInstance().getFragmentByFragID(curFragID);
						if (fragment != null) {
							fragment.refresh(ServiceTaskDefineBase.SCAN_CODE, scanResult);
						}
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
				// Successful results also go to the default handling, which hands a fragment's own
				// request back to that fragment.
				super.onActivityResult(requestCode, resultCode, data);
			} else if (resultCode == RESULT_CANCELED) {
				// Cancelled results with other codes are passed on to the default handling too.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
			// Unlisted requests that return a custom result code get neither a scan delivery nor
			// the super call.
			break;
		}
	}
}
