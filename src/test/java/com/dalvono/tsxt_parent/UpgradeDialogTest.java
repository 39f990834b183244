/*
 * Exercises the upgrade dialog that activities show from init(2, result), once with a result the
 * server produces through the task service and once with a hand-built forced one. Buttons are
 * clicked through their views; helpers then wait for the dialog to close and check which
 * UpdateService intent, if any, was started. The message is a version line, then the Content items
 * split on '|' one per line, plus a forced-upgrade sentence when ForceUpgrade is 1.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.activity.WelcomeActivity;
import com.dalvono.tsxt_parent.service.UpdateService;
import com.ixvalia.common.Common_Define;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The upgrade dialog that init(2, …) shows: content lines, forced or not, and what its buttons do. */
public class UpgradeDialogTest extends AppTestBase {
	/** MyFragmentActivityBase: the server's optional update (task 2); cancel keeps the app, upgrade downloads; back leaves a forced one open. */
	@Test
	public void optionalUpdateFromServerOnMainActivity() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Without the running service, queued task 2 would never produce a dialog.
		startTaskService();
		queue(2, null);
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The server's "宝宝相册支持录音|修复已知问题" becomes two lines under the version line.
		assertEquals("版本2：\n宝宝相册支持录音\n修复已知问题", "" + shadowOf(dialog).getMessage());
		assertEquals("取消", click(dialog, DialogInterface.BUTTON_NEGATIVE));
		assertFalse(main.isFinishing());
		// Cancel starts no download service and leaves the activity running.
		assertNull(shadowOf(main).getNextStartedService());

		queue(2, null);
		// Waits for a new dialog object, since the cancelled one is still the latest until another
		// appears.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 10000);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertDownloadStarted(main, servers.baseUrl() + "files/tsxt_parent_1.1.apk");

		main.init(2, upgrade());
		// Back on the forced dialog does not dismiss it.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/** MyActivityBase: a forced update says so; back leaves it open, quit finishes the screen, upgrade downloads. */
	@Test
	public void forcedUpdateOnWelcomeActivity() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Consumes any service intent the welcome screen started during setup, so the next read
		// sees the upgrade's.
		shadowOf(welcome).getNextStartedService();
		welcome.init(2, upgrade());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// From "修复问题|| |新增相册" the empty and blank items give no line, and a blank line precedes
		// the forced notice.
		assertEquals("版本3：\n修复问题\n新增相册\n\n本次为强制升级,不升级将无法使用", "" + shadowOf(dialog).getMessage());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertDownloadStarted(welcome, "http://127.0.0.1/a.apk");
		assertFalse(welcome.isFinishing());

		// A new dialog is shown because the first one closed on upgrade.
		welcome.init(2, upgrade());
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("退出", click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE));
		assertTrue(welcome.isFinishing());
	}

	/**
	 * Forced result with version 3 and a local APK URL.
	 */
	private static Map<String, Object> upgrade() {
		Map<String, Object> r = new HashMap<String, Object>();
		r.put("Result", 0);
		r.put("VersionCode", 3);
		r.put("Content", "修复问题|| |新增相册");
		r.put("Url", "http://127.0.0.1/a.apk");
		r.put("ForceUpgrade", 1);
		return r;
	}

	private static String click(AlertDialog dialog, int which) {
		// The label is read before the click because the click dismisses the dialog.
		String text = "" + dialog.getButton(which).getText();
		dialog.getButton(which).performClick();
		idleUntil(() -> !dialog.isShowing(), 1000);
		return text;
	}

	private static void assertDownloadStarted(Activity activity, String url) {
		// getNextStartedService consumes the intent; if none was started it is null and the next
		// line throws.
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("apkURL"));
		assertEquals(Common_Define.APK_SAVE, intent.getStringExtra("apkSave"));
	}
}
