/*
 * Drives the settings and change-password screens after a real login, reusing the static helpers
 * of LoginTest and HomeTest. openFromMenu logs in, opens the menu with the title's left button,
 * taps an entry and waits for the given fragment id. The update tests check the offer dialog and
 * the intent that starts UpdateService with apkURL and apkSave. They then run the service
 * themselves and read its notification. The password test changes the password and proves the
 * change by logging out and back in.
 */
package com.dalvono.tsxt_parent;

import static com.dalvono.tsxt_parent.HomeTest.text;
import static com.dalvono.tsxt_parent.HomeTest.waitFrag;
import static com.dalvono.tsxt_parent.LoginTest.shown;
import static com.dalvono.tsxt_parent.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.service.UpdateService;
import com.ixvalia.common.Common_Define;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (clear cache, update, log out), change password. */
public class SettingTest extends AppTestBase {
	private MainActivity openFromMenu(int button, int fragId) {
		MainActivity main = loginToHome();
		main.findViewById(R.id.btn_titleLeft).performClick();
		main.findViewById(button).performClick();
		waitFrag(fragId);
		return main;
	}

	@Test
	public void clearCacheEmptiesTheCache() {
		MainActivity main = openFromMenu(R.id.btnSetting, TSXT_Define.FRAGID_SETTING);
		File cache = new File(Common_Define.USER_DATA_CACHE);
		// the home's advert pictures were downloaded there
		idleUntil(() -> cache.listFiles(File::isFile) != null && cache.listFiles(File::isFile).length > 0, 10000);
		main.findViewById(R.id.btnClearCache).performClick();
		idleUntil(() -> !shown(main, R.id.progress), 10000);
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		// Only plain files are counted, so subdirectories are not checked.
		assertEquals(0, cache.listFiles(File::isFile).length);
	}

	@Test
	public void checkForUpdateOffersTheNewVersionAndDownloadsIt() {
		MainActivity main = openFromMenu(R.id.btnSetting, TSXT_Define.FRAGID_SETTING);
		main.findViewById(R.id.btnCheckUpdate).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本2：\n宝宝相册支持录音\n修复已知问题", shadowOf(dialog).getMessage().toString());
		// The positive button is what starts the download service.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> shadowOf(main).peekNextStartedService() != null, 5000);
		Intent start = shadowOf(main).getNextStartedService();
		assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
		// The download URL is built on the test servers' base URL.
		assertEquals(servers.baseUrl() + "files/tsxt_parent_1.1.apk", start.getStringExtra("apkURL"));

		// The service is built and started by hand with flags 0 and start id 1, from the intent
		// the app sent.
		UpdateService updater = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls the first active notification's text; the "" + keeps a null text from throwing.
		idleUntil(() -> "下载完成,点击安装".equals("" + nm.getActiveNotifications()[0].getNotification().extras
				.getCharSequence(Notification.EXTRA_TEXT)), 10000);
		assertTrue(new File(start.getStringExtra("apkSave")).length() > 0);
		// Once finished, the service must have stopped itself.
		assertTrue(shadowOf(updater).isStoppedBySelf());
	}

	/** A 30 MB update shows its progress right; the last step before the end is 91%. */
	@Test
	public void bigUpdateShowsItsProgress() throws Exception {
		// 30 << 20 is 31457280 bytes.
		int size = 30 << 20;
		File apk = File.createTempFile("update", ".apk");
		Context app = RuntimeEnvironment.getApplication();
		// servers.store serves the zero-filled bytes and returns their URL, which becomes apkURL.
		Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)
				.putExtra("apkURL", servers.store(new byte[size], "big.apk"))
				.putExtra("apkSave", apk.getPath())).create().startCommand(0, 1);
		// the main looper stays paused, so the end does not yet replace the progress shown
		for (int i = 0; i < 200 && apk.length() < size; i++) {
			Thread.sleep(100);
		}
		apk.delete();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Inflates the notification's content view to read what it actually displays.
		View shown = nm.getActiveNotifications()[0].getNotification().contentView.apply(app, null);
		assertTrue(("" + ((TextView) shown.findViewById(R.id.percent)).getText()).endsWith(" 91%"));
		assertEquals(91, ((ProgressBar) shown.findViewById(R.id.progress)).getProgress());
	}

	@Test
	public void logOutReturnsToTheLoginScreen() {
		MainActivity main = openFromMenu(R.id.btnSetting, TSXT_Define.FRAGID_SETTING);
		main.findViewById(R.id.btnLogout).performClick();
		idleUntil(() -> shown(main, R.id.login_panel), 10000);
		// Logging out keeps the account id filled in but clears the password.
		assertEquals(LOGIN_ID, text(main, R.id.login_id));
		assertEquals("", text(main, R.id.login_password));
		assertTrue(!shown(main, R.id.progress));
	}

	@Test
	public void changedPasswordIsTheOneThatLogsIn() {
		MainActivity main = openFromMenu(R.id.btnChangePassword, 19);
		type(main, R.id.oldPassword, PASSWORD);
		type(main, R.id.newPassword, "abc123");
		// Unequal new passwords are refused without any request, so no wait follows.
		type(main, R.id.newPassword2, "abc124");
		main.findViewById(R.id.btnOK).performClick();
		assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
		// The new passwords now match but the old one is wrong, which only the reply can tell,
		// hence the wait.
		type(main, R.id.oldPassword, "000000");
		type(main, R.id.newPassword2, "abc123");
		main.findViewById(R.id.btnOK).performClick();
		idleUntil(() -> !shown(main, R.id.progress), 10000);
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		type(main, R.id.oldPassword, PASSWORD);
		main.findViewById(R.id.btnOK).performClick();
		// A successful change returns to the main fragment.
		waitFrag(TSXT_Define.FRAGID_MAIN);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.btn_titleLeft).performClick();
		main.findViewById(R.id.btnSetting).performClick();
		waitFrag(TSXT_Define.FRAGID_SETTING);
		main.findViewById(R.id.btnLogout).performClick();
		idleUntil(() -> shown(main, R.id.login_panel), 10000);
		// The old password is now refused, and only the new one gets past the login panel.
		type(main, R.id.login_password, PASSWORD);
		main.findViewById(R.id.btn_login).performClick();
		idleUntil(() -> !shown(main, R.id.progress), 10000);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		type(main, R.id.login_password, "abc123");
		main.findViewById(R.id.btn_login).performClick();
		idleUntil(() -> !shown(main, R.id.login_panel), 10000);
		waitFrag(TSXT_Define.FRAGID_MAIN);
	}
}
