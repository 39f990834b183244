/*
 * Covers the home screen: the reminder list with paging and pushed notices, the reminder and
 * banner pages, the sign-in reward panel, switching the current child, and one network picture
 * loaded into two views. Notices are pushed through the test chat server by push, extra reminders
 * are seeded with servers.addReminder, and the list is paged by the synthetic drags from dragUp.
 * waitFrag and text are also imported by other tests.
 */
package com.dalvono.tsxt_parent;

import static com.dalvono.tsxt_parent.LoginTest.rowText;
import static com.dalvono.tsxt_parent.LoginTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.ixvalia.common.models.FaXianInfo;
import com.sun.net.httpserver.HttpServer;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Home: reminders paging, pushed notices and their pages, banner, sign-in candy, head pictures; switch child. */
public class HomeTest extends AppTestBase {
	/**
	 * Polls the fragment manager's current ID until it equals fragId, with a 10000 ms limit.
	 */
	static void waitFrag(int fragId) {
		idleUntil(() -> MyFragmentManager.getInstance().getCurFragID() == fragId, 10000);
	}

	static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** A slow finger drag from the bottom of the view to its top (a list follows, then comes to rest). */
	static void dragUp(View v) {
		// Starts 2 pixels above the bottom and moves in 40 steps of (height - 4) / 40, 100 ms
		// apart, ending 2 pixels below the top; a 1000-pixel view gives steps of 24.9 pixels. UP
		// comes at 5000 ms, a second after the last move, so the list comes to rest instead of
		// flinging.
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() - 2;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 40; i++) {
			y -= (v.getHeight() - 4) / 40f;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void pushedNoticeShowsOnHome() throws Exception {
		MainActivity main = loginToHome();
		ListView list = (ListView) main.findViewById(R.id.alertListView);
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// More than three rows must be loaded before the pushes, so the pushed reminder's position
		// can be checked.
		idleUntil(() -> list.getAdapter().getCount() > 3, 10000);
		// a reminder (trunk type 0) becomes the first row; a school notice (trunk type 1) a badge on 家长中心
		push("N90", 0, "明天停水");
		// A pushed reminder takes adapter position 2, the first position after the header and
		// placeholder rows.
		idleUntil(() -> "明天停水".equals(rowText(list, 2, R.id.title)), 10000);
		push("N91", 1, "放假");
		idleUntil(() -> ((FaXianInfo) grid.getAdapter().getItem(0)).getNewMsgCnt() == 1, 10000);
		// The badge is read from a view freshly built by the adapter for position 0, not from the
		// grid's own child.
		assertEquals("1", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.badge)).getText());

		// a home whose grid could not be built (no current child stored): a school notice leaves it empty
		MyUtils.getSharedPreference(main).edit().remove("CurChildInfo").commit();
		// Rebuilding the home without CurChildInfo gives the home whose grid stays empty.
		MyFragmentManager.getInstance().changeFragment(main, new MainFragment(), 0);
		waitFrag(TSXT_Define.FRAGID_MAIN);
		ListView list2 = (ListView) main.findViewById(R.id.alertListView);
		push("N92", 1, "开学");
		push("N93", 0, "明天停电");
		// A count of 4 means one reminder row besides header, placeholder and footer: only the
		// trunk type 0 push added a row, at position 2.
		idleUntil(() -> list2.getAdapter().getCount() == 4, 10000);
		assertEquals("明天停电", rowText(list2, 2, R.id.title));
		assertEquals(0, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	/** The school pushes a notice of trunk type 0 (reminder) or 1 (school notice) to the parent. */
	private void push(String id, int trunkType, String title) throws Exception {
		// Type 101 carries the notice as JSON to the parent's login; categoryId is trunkType + 1,
		// and the category name is chosen by trunk type.
		servers.chat().push(LOGIN_ID, 101, new JSONObject().put("noticeId", id).put("trunkType", trunkType)
				.put("categoryId", trunkType + 1).put("categoryName", trunkType == 0 ? "温馨提示" : "通知公告")
				.put("title", title).put("sendTime", "2030-01-01 08:00:00").toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void remindersLoadMoreAtTheEndOfTheList() {
		for (int i = 10; i < 20; i++) {
			// Ten extra reminders, numbered 10 to 19, seeded before login.
			servers.addReminder("提醒" + i, i);
		}
		MainActivity main = loginToHome();
		ListView list = (ListView) main.findViewById(R.id.alertListView);
		// header, placeholder, a page of ten, footer
		idleUntil(() -> list.getAdapter().getCount() == 13, 10000);
		// the user drags the list up until its last row shows, where it asks for the next page
		for (int n = 0; n < 30 && list.getLastVisiblePosition() < list.getCount() - 1; n++) {
			// Up to 30 drags, stopping once the last row is visible.
			dragUp(list);
		}
		// 16 rows means the next page added three reminders; positions 12 to 14 are that page, so
		// 12 and 14 are its first and last.
		idleUntil(() -> list.getAdapter().getCount() == 16, 10000);
		assertEquals("提醒17", rowText(list, 12, R.id.title));
		assertEquals("提醒19", rowText(list, 14, R.id.title));
	}

	@Test
	public void reminderAndBannerOpenTheirPages() {
		MainActivity main = loginToHome();
		ListView list = (ListView) main.findViewById(R.id.alertListView);
		// Six rows are the header, placeholder and footer plus three reminders; performItemClick
		// is given the visible child, whose index is the position minus the first visible
		// position.
		idleUntil(() -> list.getAdapter().getCount() == 6, 10000);
		assertEquals("本周食谱", rowText(list, 4, R.id.title));
		list.performItemClick(list.getChildAt(4 - list.getFirstVisiblePosition()), 4, 4);
		waitFrag(TSXT_Define.FRAGID_WEBVIEW);
		WebView web = (WebView) main.findViewById(R.id.webView);
		// The reminder opens the web screen on its picture URL under the test server.
		assertEquals(servers.baseUrl() + "files/menu.jpg", shadowOf(web).getLastLoadedUrl());
		assertEquals("温馨提示", text(main, R.id.webTitle));

		main.findViewById(R.id.btn_close).performClick();
		waitFrag(TSXT_Define.FRAGID_MAIN);
		// The banner is shown only after returning home; its first page opens an advert URL.
		idleUntil(() -> shown(main, R.id.banner), 10000);
		ViewPager banner = (ViewPager) main.findViewById(R.id.bannerViewPager);
		banner.getChildAt(0).performClick();
		waitFrag(TSXT_Define.FRAGID_WEBVIEW);
		String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://www.app-service.example/advert/"));
	}

	@Test
	public void signInCandyIsClaimedFromThePanel() {
		MainActivity main = loginToHome();
		// The reward panel shows the greeting and reward text; claiming it raises the displayed
		// score to 127 and hides both the panel and the progress view.
		idleUntil(() -> shown(main, R.id.field_integral), 10000);
		assertEquals("恭喜王建国：", text(main, R.id.welcomeTipTxt));
		assertEquals("\t您已连续登录3天，\n\t系统送您7块糖块！", text(main, R.id.integralTxt));
		main.findViewById(R.id.btnGetIntegral).performClick();
		idleUntil(() -> "127".equals(text(main, R.id.myScore)), 10000);
		assertEquals("领取成功, 获得7块糖块", ShadowToast.getTextOfLatestToast());
		assertTrue(!shown(main, R.id.field_integral) && !shown(main, R.id.progress));
	}

	@Test
	public void switchingChildChangesTheHome() {
		MainActivity main = loginToHome();
		main.findViewById(R.id.btnSwitchChild).performClick();
		// Fragment id 42 lists two children; picking the second and confirming returns home with
		// that child's name on the switch button.
		waitFrag(42);
		ListView list = (ListView) main.findViewById(R.id.list);
		idleUntil(() -> list.getChildCount() == 2, 10000);
		assertEquals("王小明", rowText(list, 0, R.id.name));
		list.getChildAt(1).performClick();
		main.findViewById(R.id.btnOK).performClick();
		waitFrag(TSXT_Define.FRAGID_MAIN);
		assertEquals("王小红", text(main, R.id.btnSwitchChild));
		GridView grid = (GridView) main.findViewById(R.id.gridView);
		// the calendar and album modules are now the second child's
		assertTrue(((FaXianInfo) grid.getAdapter().getItem(2)).getModelParams().contains("201502"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.btnSwitchChild).getVisibility());
	}

	@Test
	public void twoViewsAskingForTheSameNewPictureBothShowIt() throws Exception {
		// the server answers once both downloads have started (the home's title bar and slide menu heads)
		CountDownLatch asked = new CountDownLatch(2);
		// Each request counts down, then waits up to five seconds for the other, so neither
		// download is answered until both reach the server and the two showNetImage calls overlap
		// on one URL and file.
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// Port 0 lets the system pick a free port, read back below to build the URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Two handler threads are needed: with one, the first request would hold the only thread
		// while waiting for the second.
		http.setExecutor(Executors.newFixedThreadPool(2));
		http.createContext("/", ex -> {
			asked.countDown();
			try {
				asked.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interrupted handler returns without sending a response.
				return;
			}
			ex.sendResponseHeaders(200, jpeg.size());
			ex.getResponseBody().write(jpeg.toByteArray());
			ex.close();
		});
		http.start();
		Context app = RuntimeEnvironment.getApplication();
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/head.jpg";
		String file = new File(app.getCacheDir(), "head.jpg").getPath();
		ImageView[] views = { new ImageView(app), new ImageView(app) };
		// Both views ask for the same URL and cache file, and each must end with a drawable.
		for (ImageView v : views) {
			MyImageViewHelper.showNetImage(app, v, url, file);
		}
		try {
			idleUntil(() -> views[0].getDrawable() != null && views[1].getDrawable() != null, 10000);
		} finally {
			// The server is stopped whether or not both pictures showed.
			http.stop(0);
		}
	}
}
