/*
 * Drives MainActivity after login by tapping tabs, list rows and grid cells, then checks which
 * fragment appears, what the page area shows and which URL its WebView last loaded. Each test sets
 * the main field from loginToHome() first, because tap, tapRow, loadedUrl and backWhileLinkLoads
 * all read it. waitFrag and idleUntil let fragment changes and list layout finish before anything
 * is asserted. Web checks read what Robolectric's ShadowWebView recorded, so no page is really
 * fetched.
 */
package com.dalvono.tsxt_parent;

import static com.dalvono.tsxt_parent.HomeTest.text;
import static com.dalvono.tsxt_parent.HomeTest.waitFrag;
import static com.dalvono.tsxt_parent.LoginTest.rowText;
import static com.dalvono.tsxt_parent.LoginTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.fragment.ZiYuanKuFragment1;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Tabs and their pages, parent centre page, score history. */
public class TabsTest extends AppTestBase {
	/**
	 * Null until a test assigns it; every helper dereferences it, so calling one earlier throws
	 * NullPointerException.
	 */
	private MainActivity main;

	private void tap(int id) {
		main.findViewById(id).performClick();
	}

	/** Taps row pos of the list (laid out first) and returns the URL the page area then holds. */
	private void tapRow(int listId, int pos) {
		AdapterView<?> list = (AdapterView<?>) main.findViewById(listId);
		// Rows exist as child views only after layout, so this waits up to 10 seconds for more
		// than pos children; otherwise getChildAt could return null.
		idleUntil(() -> list.getChildCount() > pos, 10000);
		// getChildAt counts only visible children, so pos is shifted by the first visible
		// position: pos 1 with row 0 first visible uses child 1. The same pos is passed as both
		// position and id.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
	}

	private String loadedUrl() {
		// Null if the WebView has loaded nothing yet.
		return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void communityAndLibraryOpenTheirPages() {
		main = loginToHome();
		tap(R.id.btn_community);
		waitFrag(43);
		tapRow(R.id.listView, 0);
		assertTrue(shown(main, R.id.field_webView));
		assertEquals("家园共育", text(main, R.id.webTitle));
		// Only the prefix up to the first '&' is fixed; the URL is also the failure message, so a
		// mismatch shows what was loaded.
		assertTrue(loadedUrl(), loadedUrl().startsWith("http://www.app-service.example/Service/List?columnId=54&"));
		// Runs before closing, so back is tried while the page is still open.
		backWhileLinkLoads();
		tap(R.id.btn_close);
		// Closing the page swaps the web area back for the list.
		assertTrue(!shown(main, R.id.field_webView) && shown(main, R.id.field_list));

		tap(R.id.btn_ziyuanku);
		waitFrag(45);
		tapRow(R.id.listView, 1);
		assertEquals("亲子小游戏", text(main, R.id.webTitle));
		assertTrue(loadedUrl(), loadedUrl().startsWith("http://www.app-service.example/Service/List?columnId=50&"));
		backWhileLinkLoads();
	}

	/** A link followed in the page, back tapped while the new page has no title yet: one page back. */
	private void backWhileLinkLoads() {
		ShadowWebView web = shadowOf((WebView) main.findViewById(R.id.webView));
		// History ends with the loaded page followed by an entry with a null URL, which stands for
		// the followed link whose page has no title yet.
		web.pushEntryToHistory(loadedUrl());
		web.pushEntryToHistory(null);
		tap(R.id.btn_back);
		// Exactly one goBack call, with the page area still shown, means back stepped within web
		// history instead of closing the page.
		assertEquals(1, web.getGoBackInvocations());
		assertTrue(shown(main, R.id.field_webView));
	}

	@Test
	public void discoveryServicesAndMeRouteTheirItems() {
		main = loginToHome();
		tap(R.id.btn_school);
		waitFrag(11);
		// The discovery list has four rows; row 2 opens fragment 47.
		assertEquals(4, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
		tapRow(R.id.listView, 2);
		waitFrag(47);
		assertEquals("王小明的成长档案", text(main, R.id.title));
		tap(R.id.btn_close);
		waitFrag(11);

		tap(R.id.btn_fuwu);
		waitFrag(8);
		tapRow(R.id.listView, 0);
		assertTrue(shown(main, R.id.field_webView));
		assertEquals("http://www.shop-service.example/buy/sms_index?user_code=P001&student_code=201501&type=parent",
				loadedUrl());
		tap(R.id.btn_close);

		tap(R.id.btn_wode);
		waitFrag(12);
		assertEquals("王建国", text(main, R.id.name));
		assertEquals("120", text(main, R.id.myScore));
		tap(R.id.btnScore);
		waitFrag(9);
		ListView history = (ListView) main.findViewById(R.id.listView1);
		// header, the seed's three candy records (newest first), footer
		idleUntil(() -> history.getAdapter().getCount() == 5, 10000);
		assertEquals("连续签到3天领糖果", rowText(history, 1, R.id.content));
	}

	@Test
	public void homeModulesOpenParentCentreAndSandboxPages() {
		main = loginToHome();
		tapRow(R.id.gridView, 0);
		waitFrag(6);
		String url = loadedUrl();
		// Only the text up to "pwd=" and the trailing studentCode are fixed, so the password value
		// is not asserted.
		assertTrue(url, url.startsWith("https://www.school-portal.example/KindergartensManage/ParentIndex?schoolCode=SCH01"
				+ "&parentCode=P001&pwd="));
		assertTrue(url, url.endsWith("&studentCode=201501"));
		tap(R.id.btn_close);
		// Closing the page returns to the main fragment before the next grid cell is tapped.
		waitFrag(TSXT_Define.FRAGID_MAIN);

		tapRow(R.id.gridView, 4);
		waitFrag(44);
		assertEquals("http://www.partner-site.example/SandboxGameApp/Parentsindex?schoolCode=SCH01&studentCode=201501",
				loadedUrl());

		// the resource page on the school portal (its ids go over https)
		MyFragmentManager.getInstance().changeFragment(main, new ZiYuanKuFragment1(), 0);
		// The resource fragment is opened directly, not by a tap, and its id 45 is awaited before
		// its URL is read.
		waitFrag(45);
		assertEquals("https://www.school-portal.example/KindergartensManage/appPublicResource?schoolCode=SCH01"
				+ "&parentCode=P001&studentCode=201501", loadedUrl());
	}
}
