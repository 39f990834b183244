/*
 * Covers contacts, notices and chat at service level: tasks go through the task service, and the
 * test servers carry notices and chat messages in both directions. Peer stands in for another chat
 * user: constructed with a chat login and user code, it sends typed messages, reads what arrives
 * and fetches message details. Results that arrive later, such as send status (34), incoming chat
 * (29), group messages (31) or pushed notices (100), are collected with await after a queue or an
 * outside send. Chat text bytes on both sides use the framing that text() builds.
 */
package com.dalvono.tsxt_parent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.ixvalia.common.models.ContactInfo;
import com.ixvalia.common.models.NoticeInfo;
import com.ixvalia.common.models.NoticeTypeInfo;
import com.zalmerio.chat.ChatDataMgr;
import com.zalmerio.chat.ChatDetailInfo;
import com.zalmerio.framework.model.PictureInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** At service level: contacts, reminders, reply, pushed notice, chat out and in, class group. */
public class NoticeChatServiceTest extends ServiceTestBase {
	/**
	 * The teacher's chat login, used with user code T001.
	 */
	private static final String TEACHER = "13900000001";

	/**
	 * A 4-byte header whose first byte is 1 and the rest 0, then the UTF-8 bytes: "ab" gives
	 * 1,0,0,0,97,98.
	 */
	private static byte[] text(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8), d = new byte[b.length + 4];
		d[0] = 1;
		System.arraycopy(b, 0, d, 4, b.length);
		return d;
	}

	/**
	 * A send-chat task; tests use type 1 for T001 and 10 for the class C101.
	 */
	private static Map<String, Object> chatTask(String code, String name, int type, String content) {
		return map("ChatUserCode", code, "ChatUserName", name, "ChatUserType", type, "ChatUserHeadImageUrl", "",
				"TargetUserArray", "", "SendUserName", "王小明的爸爸", "MsgType", 1, "Content", content);
	}

	@Test
	public void contactsRefreshListsHeadTeacherFirst() {
		login();
		assertEquals(0, run(200).get("Result"));
		List<ContactInfo> l = list(run(201, "ChildCode", "201501"));
		assertEquals("李芳", l.get(0).getName());
		// The head teacher comes first and is marked 班主任.
		assertEquals("班主任", l.get(0).getWork());
		assertEquals("陈静", l.get(1).getName());
		assertEquals(2, l.size());
	}

	@Test
	public void reminderListPagesByTen() {
		login();
		// Eight added to the seeded ones make eleven in this category, as the paging below shows.
		for (int i = 0; i < 8; i++) {
			assertEquals(0, run(115, "Title", "提示" + i, "Content", "内容", "NoticeCategoryID", "1:SCH01:0:0",
					"TargetList", Arrays.asList("P001")).get("Result"));
		}
		String cat = "1:SCH01:0:0";
		assertEquals(10, list(run(112, "NoticeCategoryID", cat, "StartIndex", 0)).size());
		Map<String, Object> r = run(112, "NoticeCategoryID", cat, "StartIndex", 10);
		// Offset 10 is echoed and leaves one item, the seeded 本周食谱, after the added ones.
		assertEquals(10, r.get("StartIndex"));
		List<NoticeInfo> page = list(r);
		assertEquals(1, page.size());
		assertEquals("本周食谱", page.get(0).getTitle());
		r = run(112, "NoticeCategoryID", cat, "StartIndex", 11);
		// Offset 11 is past the end: Result 5, offset echoed.
		assertEquals(5, r.get("Result"));
		assertEquals(11, r.get("StartIndex"));
	}

	@Test
	public void replyIsSentInTheBackground() throws Exception {
		login();
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "reply.jpg");
		// Three bytes give the reply a picture file to send.
		Files.write(pic.toPath(), new byte[] { 1, 2, 3 });
		PictureInfo p = new PictureInfo();
		p.setFilePath(pic.getPath());
		Map<String, Object> r = run(117, "NoticeID", "N1", "NoticeTitle", "明天请带水杯", "ReplyContent", "好的",
				"ImageList", Arrays.asList(p));
		assertEquals(0, r.get("Result"));
		// Task 117 answers at once; the reply's outcome arrives as 118.
		assertEquals("回复成功", await(118).get("ErrMsg"));
		run(117, "NoticeID", "N404", "NoticeTitle", "t", "ReplyContent", "c");
		// An unknown notice id fails, reported in the same 118 result.
		assertEquals("该通知不存在", await(118).get("ErrMsg"));
	}

	@Test
	public void pushedNoticeIsKeptAndShown() throws Exception {
		login();
		JSONObject n = new JSONObject().put("noticeId", "N99").put("trunkType", 0).put("categoryId", 1)
				.put("categoryName", "温馨提示").put("type", 1).put("title", "明天停水").put("content", "请备水")
				.put("sendUserName", "李芳").put("sendTime", "2030-01-01 08:00:00").put("status", 0);
		// Pushes the notice to the parent's chat login as message type 101.
		servers.chat().push(LOGIN_ID, 101, n.toString().getBytes(StandardCharsets.UTF_8));
		Map<String, Object> r = await(100);
		assertEquals("明天停水", ((NoticeInfo) r.get("NoticeInfo")).getTitle());
		NoticeTypeInfo type = (NoticeTypeInfo) r.get("NoticeTypeInfo");
		assertEquals(0, type.getTrunkType());
		// The notice arrives as task 100 with its category, counted as one new message.
		assertEquals(1, type.getNewMsgCnt());
		NoticeInfo first = (NoticeInfo) list(run(112, "NoticeCategoryID", "1:SCH01:0:0", "StartIndex", 1)).get(0);
		assertEquals("N99", first.getID());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one system notification is posted.
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void noticeKeptWhileOfflineComesWithQuery28() throws Exception {
		JSONObject n = new JSONObject().put("noticeId", "N98").put("trunkType", 1).put("categoryId", 2)
				.put("categoryName", "通知公告").put("title", "放假").put("sendTime", "2030-01-01 08:00:00");
		// Pushed before login, so it waits on the server until query 28 after login fetches it.
		servers.chat().push(LOGIN_ID, 101, n.toString().getBytes(StandardCharsets.UTF_8));
		login();
		queue(28, null);
		Map<String, Object> r = await(100);
		assertEquals(1, ((NoticeTypeInfo) r.get("NoticeTypeInfo")).getTrunkType());
		assertEquals("[放假]", column("NoticeTable", "ID='N98'", "Title").toString());
	}

	@Test
	public void sentNoticesAreListed() {
		login();
		run(115, "Title", "家长留言", "Content", "谢谢老师", "NoticeCategoryID", "1:SCH01:0:0", "TargetList",
				Arrays.asList("T001"));
		// Task 116 lists only the parent's own sent notice.
		List<NoticeInfo> l = list(run(116));
		assertEquals("家长留言", l.get(0).getTitle());
		assertEquals(1, l.size());
	}

	@Test
	public void chatMessageGoesOutToTheTeacher() throws Exception {
		login();
		run(200);
		Peer teacher = new Peer(TEACHER, "T001");
		queue(33, chatTask("T001", "李芳", 1, "老师您好"));
		Map<String, Object> r = await(33);
		// Task 33 returns the message at status 0; 34 reports status 1 once it is sent.
		assertEquals(0, ((ChatDetailInfo) r.get("ChatDetailInfo")).getStatus());
		r = await(34);
		assertEquals(1, r.get("Status"));
		JSONObject msg = teacher.read();
		assertEquals(LOGIN_ID, msg.getString("from"));
		assertEquals(0, msg.getInt("type"));
		// The teacher receives exactly the bytes text() frames.
		assertTrue(Arrays.equals(text("老师您好"), teacher.detail(msg)));
		List<ChatDetailInfo> history = list(run(37, "ChatUserCode", "T001", "LoadMode", 0, "LastMsgID", 0));
		assertEquals(1, history.get(0).getStatus());
		// The kept history row has status 1 and flag 1.
		assertEquals(1, history.get(0).getFlag());
	}

	@Test
	public void kickedOutByNewerLoginThenSendingFails() throws Exception {
		login();
		// Logging in again with the parent's own ids makes the server drop this session; task 22's
		// result is null.
		new Peer(LOGIN_ID, "P001");
		assertNull(await(22));
		assertFalse(data().isConnected());
		queue(33, chatTask("T001", "李芳", 1, "在吗"));
		Map<String, Object> r = await(34);
		// Sending on the dropped session fails with Status 2.
		assertEquals(2, r.get("Status"));
		assertEquals("消息发送失败", r.get("ErrMsg"));
	}

	@Test
	public void chatMessageFromOnlineTeacherIsKept() throws Exception {
		login();
		run(200);
		new Peer(TEACHER, "T001").send(LOGIN_ID, 0, text("请按时接孩子"));
		Map<String, Object> r = await(29);
		assertEquals("T001", r.get("ChatUserCode"));
		assertEquals("请按时接孩子", ((ChatDetailInfo) r.get("ChatDetailInfo")).getMsgContent());
		// One unread message in total; conversation list task 35 shows it under the teacher's
		// name.
		assertEquals(1, r.get("TotalNewMsgCnt"));
		queue(35, map());
		JSONObject row = (JSONObject) list(await(35)).get(0);
		assertEquals("李芳", row.getString("ChatUserName"));
		assertEquals(1, row.getInt("NewMsgCnt"));
	}

	/**
	 * Reads ChatDataMgr's private socket field from data(); any reflection failure becomes an
	 * AssertionError.
	 */
	private Object chatSocket() {
		try {
			Field f = ChatDataMgr.class.getDeclaredField("socket");
			f.setAccessible(true);
			return f.get(data());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void chatReconnectsAfterTheConnectionDrops() throws Exception {
		login();
		run(200);
		Socket lost = (Socket) chatSocket();
		// Closing the socket drops the connection; reconnection is shown by a connected manager
		// holding a different socket object.
		lost.close();
		idleUntil(() -> data().isConnected() && chatSocket() != lost, 10000);
		new Peer(TEACHER, "T001").send(LOGIN_ID, 0, text("网络好了"));
		assertEquals("网络好了", ((ChatDetailInfo) await(29).get("ChatDetailInfo")).getMsgContent());
	}

	@Test
	public void chatMessageWhileOfflineIsDeliveredAfterLogin() throws Exception {
		// Sent before login, so the server keeps it and delivers it after login and task 11.
		new Peer(TEACHER, "T001").send(LOGIN_ID, 0, text("明天带水杯"));
		login();
		run(11);
		Map<String, Object> r = await(29);
		assertEquals("T001", r.get("ChatUserCode"));
		assertEquals("明天带水杯", ((ChatDetailInfo) r.get("ChatDetailInfo")).getMsgContent());
	}

	@Test
	public void classGroupMessagesInAndOut() throws Exception {
		login();
		Peer teacher = new Peer(TEACHER, "T001");
		JSONObject in = new JSONObject().put("SendUserID", TEACHER).put("MsgType", 1).put("MsgContent", "明天春游")
				.put("MsgTime", "2030-01-01 08:00:00").put("RecvUserID", "C101").put("SendUserName", "李芳");
		// Group message to class C101, type 337, with a JSON body.
		teacher.send("C101", 337, in.toString().getBytes(StandardCharsets.UTF_8));
		Map<String, Object> r = await(31);
		JSONObject row = (JSONObject) r.get("ChatInfo");
		assertEquals("C101", row.getString("ChatUserCode"));
		// The conversation row has type 10 for the class.
		assertEquals(10, row.getInt("ChatUserType"));
		assertEquals("明天春游", row.getString("LastMsgContent"));
		queue(33, chatTask("C101", "大一班", 10, "收到"));
		// The reply sent with type 10 reaches the teacher as a type-337 JSON message naming C101
		// and the sender.
		assertEquals(0, await(34).get("Result"));
		JSONObject msg = teacher.read();
		assertEquals(337, msg.getInt("type"));
		JSONObject out = new JSONObject(new String(teacher.detail(msg), StandardCharsets.UTF_8));
		assertEquals("C101", out.getString("RecvUserID"));
		assertEquals("收到", out.getString("MsgContent"));
		assertEquals("王小明的爸爸", out.getString("SendUserName"));
	}
}
