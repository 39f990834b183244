/*
 * Runs account tasks through the task service against the test servers of ServiceTestBase and
 * checks result maps, the kept preferences and database tables. run takes the task id and
 * key/value pairs and returns the result map; queue and await are used where sending and waiting
 * are separate. Most tests log in first because later tasks read the user kept in preferences by
 * login.
 */
package com.dalvono.tsxt_parent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.ixvalia.common.Common_Define;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** At service level: log in, auto-login, data init, passwords, update check, cache, log out. */
public class AccountServiceTest extends ServiceTestBase {
	@Test
	public void loginKeepsUserChildrenAndJoinsChat() throws Exception {
		Map<String, Object> r = login(LOGIN_ID, PASSWORD);
		assertEquals(0, r.get("Result"));
		// The seeded parent has two children.
		assertEquals(2, r.get("ChildCount"));
		JSONObject user = pref("CurUserInfo");
		assertEquals("P001", user.getString("UserCode"));
		assertEquals(PASSWORD, user.getString("Password"));
		assertEquals(120, user.getInt("Integral"));
		// ChildArray is kept as a JSON array string; the "" default would make JSONArray throw, so
		// the key must exist.
		JSONArray children = new JSONArray(prefs().getString("ChildArray", ""));
		assertTrue(children.getJSONObject(0).getBoolean("EnableBabyOnline"));
		assertFalse(children.getJSONObject(1).getBoolean("EnableBabyOnline"));
		assertEquals("201501", pref("CurChildInfo").getString("ChildCode"));
		// column(table, where, name) returns one column as a list; an empty where means every row.
		assertEquals(2, column("StudentTable", "", "UserCode").size());
		assertEquals("[C101, C102]", column("GroupTable", "", "GroupID").toString());
		assertTrue(data().isConnected());
		assertTrue(prefs().getBoolean("AutoLogin", false));
	}

	@Test
	public void wrongPasswordIsRefused() {
		Map<String, Object> r = login(LOGIN_ID, "000000");
		assertEquals(6, r.get("Result"));
		assertEquals("密码错误", r.get("ErrMsg"));
		// A refused login leaves no user kept in preferences.
		assertFalse(prefs().contains("CurUserInfo"));
	}

	private static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network is what makes the login below report no network.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	@Test
	public void noNetworkIsReported() {
		noNetwork();
		Map<String, Object> r = login(LOGIN_ID, PASSWORD);
		assertEquals(6, r.get("Result"));
		assertEquals("无可用网络", r.get("ErrMsg"));
	}

	@Test
	public void autoLoginLogsInAgainWithTheKeptPassword() throws Exception {
		login();
		// Chat is logged out so task 17 has to reconnect using the LoginID and Password kept by
		// login.
		data().ChatLogout();
		JSONObject user = pref("CurUserInfo");
		Map<String, Object> r = run(17, "LoginID", user.getString("LoginID"), "Password", user.getString("Password"));
		assertEquals(0, r.get("Result"));
		assertTrue(data().isConnected());
	}

	@Test
	public void autoLoginWithoutNetworkOpensTheKeptData() throws Exception {
		login();
		// Task 11 first fills the database that the offline auto-login later opens.
		run(11);
		service.destroy();
		data().ChatLogout();
		Field f = ParentsDataMgr.class.getDeclaredField("dataMgr");
		f.setAccessible(true);
		// Clears the static holder through reflection so the next access builds a new manager.
		f.set(null, null); // as in a new process
		startTaskService();
		// The network goes after the service restarts, so task 17 cannot reach the server yet
		// still returns 0 from kept data.
		noNetwork();
		JSONObject user = pref("CurUserInfo");
		Map<String, Object> r = run(17, "LoginID", user.getString("LoginID"), "Password", user.getString("Password"));
		assertEquals(0, r.get("Result"));
		r = run(112, "NoticeCategoryID", "1:SCH01:0:0", "StartIndex", 1);
		assertEquals(3, list(r).size());
	}

	@Test
	public void dataInitLoadsTeachersAndNotices() {
		login();
		assertEquals(0, run(11).get("Result"));
		// Teacher codes in row order; T002 appears in two rows.
		assertEquals("[T001, T002, T002, T003]", column("ContactTable1", "", "UserCode").toString());
		assertEquals(5, column("NoticeTable", "", "ID").size());
	}

	@Test
	public void resetPasswordBySmsCode() {
		// Task 13 asks for the SMS code; the test server exposes it through validateCode.
		assertEquals(0, run(13, "Mobile", LOGIN_ID).get("Result"));
		Map<String, Object> r = run(14, "Mobile", LOGIN_ID, "ValidateCode", "x", "Password", "654321");
		assertEquals("验证码错误", r.get("ErrMsg"));
		r = run(14, "Mobile", LOGIN_ID, "ValidateCode", servers.validateCode(LOGIN_ID), "Password", "654321");
		assertEquals(0, r.get("Result"));
		// After the reset the old password is refused.
		assertEquals(6, login(LOGIN_ID, PASSWORD).get("Result"));
		assertEquals(0, login(LOGIN_ID, "654321").get("Result"));
	}

	@Test
	public void changePassword() throws Exception {
		login();
		Map<String, Object> r = run(15, "OldPassword", "111111", "NewPassword", "abc123");
		assertEquals("原密码错误", r.get("ErrMsg"));
		assertEquals(0, run(15, "OldPassword", PASSWORD, "NewPassword", "abc123").get("Result"));
		// The kept user's password follows the change.
		assertEquals("abc123", pref("CurUserInfo").getString("Password"));
		assertEquals(0, login(LOGIN_ID, "abc123").get("Result"));
	}

	@Test
	public void checkForUpdateFindsNewerVersion() {
		// No login is needed for the update check.
		Map<String, Object> r = run(2);
		assertEquals(0, r.get("Result"));
		assertEquals(2, r.get("VersionCode"));
		assertEquals("宝宝相册支持录音|修复已知问题", r.get("Content"));
		assertTrue(("" + r.get("Url")).endsWith("tsxt_parent_1.1.apk"));
		assertEquals(0, r.get("ForceUpgrade"));
	}

	@Test
	public void clearCacheEmptiesCacheOnly() throws Exception {
		login();
		File cached = new File(Common_Define.USER_DATA_CACHE_XIANGCE, "a.jpg");
		assertTrue(cached.createNewFile());
		// An empty map, not null, is queued as task 16's parameters.
		queue(16, new HashMap<String, Object>());
		assertEquals(0, await(16).get("Result"));
		assertFalse(cached.exists());
		// The cache directory stays, and the database path kept in preferences still exists.
		assertTrue(new File(Common_Define.USER_DATA_CACHE_XIANGCE).isDirectory());
		assertTrue(new File(prefs().getString("Database", "")).exists());
	}

	@Test
	public void logoutEndsSessionAndChat() {
		login();
		assertEquals(0, run(12).get("Result"));
		assertFalse(prefs().getBoolean("AutoLogin", true));
		assertFalse(data().isConnected());
		// After logout, task 191 fails with Result 6.
		assertEquals(6, run(191).get("Result"));
	}
}
