/*
 * Tests of the reminder and notice screens, opened straight through open with new fragments after
 * login. The reminder test covers the detail view, the unread label, an empty reply being refused
 * and a reply with one picked picture. It then reads the server's notices table to find the stored
 * reply, its image and the reader. A reminder that is a page loads that page in the WebView. The
 * notice test opens one type, checks that its list holds only that type's notices, and on return
 * sees the unread counts change.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.ixvalia.common.ui.AlertFragment;
import com.ixvalia.common.ui.NoticeFragment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Reminders (list, detail, mark read, reply with a picture) and notices (types, a type's list, type read).
 * No menu of this app names the two screens (":Alert", ":Notice"), so the tests open them as such an item would.
 */
public class AlertNoticeTest extends FeatureTestBase {
	@Test
	public void reminderOpensMarksReadAndReplyWithPictureReachesServer() throws Exception {
		MainActivity main = loginToHome();
		open(main, new AlertFragment());
		View row = clickRow((AdapterView<?>) main.findViewById(R.id.alertListView), "明天请带水杯");
		assertEquals(View.VISIBLE, main.findViewById(R.id.field_detail).getVisibility());
		assertEquals("明天请带水杯", ((TextView) main.findViewById(R.id.detail_title)).getText().toString());
		// The row's unread label goes away after the detail has been opened.
		idleUntil(() -> find(row, "未读") == null, 10000);

		main.findViewById(R.id.btn_reply).performClick();
		main.findViewById(R.id.btn_reply_send).performClick();
		assertEquals("请输入回复内容", ShadowToast.getTextOfLatestToast());

		File photo = jpeg("reply.jpg", 0x3366cc);
		mediaStore(new String[] { photo.getPath(), "image/jpeg" });
		main.findViewById(R.id.btn_reply_picture).performClick();
		pick(main, "reply.jpg");
		// The reply area must confirm one picture before text is entered.
		waitText(main.findViewById(R.id.field_reply), "已选择1张图片");
		((TextView) main.findViewById(R.id.reply_content)).setText("收到, 会带水杯");
		main.findViewById(R.id.btn_reply_send).performClick();
		// The detail view showing again marks that the send has finished on screen.
		idleUntil(() -> main.findViewById(R.id.field_detail).getVisibility() == View.VISIBLE, 10000);

		// The server's record can lag behind the screen, so the test waits for a replies field
		// before reading the first reply.
		idleUntil(() -> notice("N1").has("replies"), 10000);
		JSONObject n1 = notice("N1");
		JSONObject reply = n1.getJSONArray("replies").getJSONObject(0);
		assertEquals("收到, 会带水杯", reply.getString("content"));
		assertEquals(1, reply.getJSONArray("images").length());
		// P001 is recorded as the first reader, which comes from opening the detail earlier.
		assertEquals("P001", n1.getJSONArray("readBy").getString(0));

		// a reminder that is a page opens that page
		main.findViewById(R.id.btn_detail_back).performClick();
		clickRow((AdapterView<?>) main.findViewById(R.id.alertListView), "本周食谱");
		// The page loaded is the server base followed by files/menu.jpg.
		assertEquals(servers.baseUrl() + "files/menu.jpg",
				shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void noticeTypeListsItsNoticesAndIsMarkedRead() {
		MainActivity main = loginToHome();
		open(main, new NoticeFragment());
		AdapterView<?> types = (AdapterView<?>) main.findViewById(R.id.typeListView);
		View type = clickRow(types, "通知公告");
		assertNotNull(find(type, "1条未读"));
		View list = main.findViewById(R.id.field_list);
		waitText(list, "放假通知");
		assertNotNull(find(list, "家长会通知"));
		assertNull("only the chosen type's notices", find(list, "明天请带水杯"));

		main.findViewById(R.id.btn_back).performClick();
		// Both texts are required because the whole type list is searched, not only the chosen
		// row.
		idleUntil(() -> find(main.findViewById(R.id.field_type), "1条未读") == null
				&& find(main.findViewById(R.id.field_type), "2条未读") != null, 10000);
		assertNotNull(find(types, "通知公告"));
	}

	/**
	 * Linear search of the server's notices table by noticeId. It returns null when nothing
	 * matches, and a row without that field never matches a real id.
	 */
	private JSONObject notice(String id) {
		JSONArray all = servers.table("notices");
		for (int i = 0; i < all.length(); i++) {
			if (all.optJSONObject(i).optString("noticeId").equals(id)) {
				return all.optJSONObject(i);
			}
		}
		return null;
	}
}
