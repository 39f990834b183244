/*
 * Drives MainActivity's login screen under Robolectric against the test servers, and checks
 * toasts, panel visibility and the home screen that follows. The static helpers type, shown,
 * rowText and login are reused by other test classes. login fills both fields, clicks the button
 * and waits until the progress overlay is hidden. Each test starts from a fresh MainActivity with
 * the task service running, through loginScreen or loginToHome. The forgotten-password test reads
 * the issued code through servers.validateCode. The auto-login test resets the app and points it
 * at the servers again before a second launch.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.activity.WelcomeActivity;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in, auto-login, forgotten password, what home shows after login, kicked out by a newer login. */
public class LoginTest extends AppTestBase {
	/**
	 * Casts to TextView, so id must name a TextView or a subclass such as EditText, otherwise a
	 * ClassCastException is thrown.
	 */
	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Only VISIBLE counts, so INVISIBLE and GONE both give false; an id not found in the activity
	 * makes this throw a NullPointerException.
	 */
	static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The text of view id in list row pos (header rows count). */
	static String rowText(ListView lv, int pos, int id) {
		// Asks the adapter for a new row view with no recycled view, so the text is what the
		// adapter binds for pos even when that row is off screen.
		return ((TextView) lv.getAdapter().getView(pos, null, lv).findViewById(id)).getText().toString();
	}

	private MainActivity loginScreen() {
		// setup() runs create, start and resume before the task service starts, the same order the
		// welcome-screen tests use.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		startTaskService();
		return main;
	}

	/** Clicks log in and waits for the answer (the progress overlay goes away). */
	static void login(MainActivity main, String id, String password) {
		type(main, R.id.login_id, id);
		type(main, R.id.login_password, password);
		main.findViewById(R.id.btn_login).performClick();
		// Waiting for the overlay to hide covers both outcomes, accepted or refused, so callers
		// check the latest toast or the screen afterwards; the wait is bounded at 20000 ms.
		idleUntil(() -> !shown(main, R.id.progress), 20000);
	}

	@Test
	public void emptyFieldIsRefusedBeforeSending() {
		MainActivity main = loginScreen();
		// Only the id is filled, so the password check is the one that fires.
		type(main, R.id.login_id, LOGIN_ID);
		main.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// An id made of a single space is refused like an empty one.
		type(main, R.id.login_id, " ");
		type(main, R.id.login_password, PASSWORD);
		main.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
		// Neither refusal raised the progress overlay, and the login panel is still up.
		assertTrue(!shown(main, R.id.progress) && shown(main, R.id.login_panel));
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		MainActivity main = loginScreen();
		// Any password other than PASSWORD; the login panel must stay visible after the refusal.
		login(main, LOGIN_ID, "654321");
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(main, R.id.login_panel));
	}

	@Test
	public void seedParentReachesHomeWithGridBannerAndReminders() {
		MainActivity main = loginToHome();
		assertEquals(View.GONE, main.findViewById(R.id.login_panel).getVisibility());
		assertEquals(5, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
		assertEquals("王建国", ((TextView) main.findViewById(R.id.title)).getText().toString());
		assertEquals("王小明", ((TextView) main.findViewById(R.id.btnSwitchChild)).getText().toString());
		// The banner shows only after its data arrives, so it is awaited before its pager's
		// adapter is read.
		idleUntil(() -> shown(main, R.id.banner), 10000);
		ViewPager banner = (ViewPager) main.findViewById(R.id.bannerViewPager);
		assertEquals(2, banner.getAdapter().getCount());
		ListView reminders = (ListView) main.findViewById(R.id.alertListView);
		// the seed school's three reminders, newest first, after the list's header and placeholder rows
		idleUntil(() -> reminders.getAdapter().getCount() == 6, 10000);
		// With three reminders among six rows, index 2 is the first reminder after the two leading
		// rows, which makes it the newest one.
		assertEquals("明天请带水杯", rowText(reminders, 2, R.id.title));
	}

	@Test
	public void loginOnAnotherDeviceReturnsToLogin() throws Exception {
		MainActivity main = loginToHome();
		// A second login of the same account through Peer is what pushes this session back to the
		// login panel.
		new Peer(LOGIN_ID, "P001");
		idleUntil(() -> shown(main, R.id.login_panel), 10000);
		assertEquals("您的账号已在其他设备登录, 请重新登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() {
		MainActivity main = loginScreen();
		type(main, R.id.login_id, LOGIN_ID);
		main.findViewById(R.id.btn_forget).performClick();
		assertTrue(shown(main, R.id.forget_panel));
		main.findViewById(R.id.btn_get_code).performClick();
		idleUntil(() -> !shown(main, R.id.progress), 10000);
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		// The code the servers hold for this account; a non-null value proves one was issued.
		String code = servers.validateCode(LOGIN_ID);
		assertNotNull(code);

		// Picks a six-digit code that surely differs from the issued one, so this first reset must
		// be refused.
		type(main, R.id.forget_code, code.equals("000000") ? "111111" : "000000");
		type(main, R.id.forget_password, "abc123");
		main.findViewById(R.id.btn_reset).performClick();
		idleUntil(() -> !shown(main, R.id.progress), 10000);
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

		type(main, R.id.forget_code, code);
		main.findViewById(R.id.btn_reset).performClick();
		idleUntil(() -> !shown(main, R.id.progress), 10000);
		assertEquals("密码已重置, 请用新密码登录", ShadowToast.getTextOfLatestToast());
		assertTrue(!shown(main, R.id.forget_panel));

		// The old password is now refused, and only the new one reaches the main fragment.
		login(main, LOGIN_ID, PASSWORD);
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		login(main, LOGIN_ID, "abc123");
		idleUntil(() -> MyFragmentManager.getInstance().getCurFragID() == TSXT_Define.FRAGID_MAIN, 10000);
	}

	@Test
	public void nextStartLogsInByItself() throws Exception {
		Activity first = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		startTaskService();
		// First launch: the welcome screen must start its next activity before MainActivity is
		// built and the login runs, so that the next start has an account to log in with.
		idleUntil(() -> shadowOf(first).getNextStartedActivity() != null, 5000);
		login(Robolectric.buildActivity(MainActivity.class).setup().get(), LOGIN_ID, PASSWORD);
		// the app process ends (servers too) and starts again
		resetApp();
		// The reset drops the server address, so it is set again before the welcome screen is
		// built.
		pointAtServers();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		startTaskService();
		// peek leaves the intent queued, so getNextStartedActivity just below can still take it.
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 20000);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// MainActivity is built from the welcome screen's own intent, and its login panel must
		// stay hidden.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertTrue(!shown(main, R.id.login_panel));
		// The grid may not be inflated yet, so it is checked for null before the fragment id is
		// compared.
		idleUntil(() -> main.findViewById(R.id.gridView) != null
				&& MyFragmentManager.getInstance().getCurFragID() == TSXT_Define.FRAGID_MAIN, 10000);
		ListView reminders = (ListView) main.findViewById(R.id.alertListView);
		idleUntil(() -> reminders.getAdapter().getCount() == 6, 10000);
	}
}
