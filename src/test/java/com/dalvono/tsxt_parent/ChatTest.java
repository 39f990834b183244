/*
 * Exercises the parent app's chat against a second chat client: Peer connects as another user,
 * reads what the app sends and sends messages of its own, while the app is driven through its
 * contacts, chat list and conversation screens. A personal message body carries wireType in its
 * first byte and its content from byte 4; personal builds such bodies and the peer's detail
 * returns them for comparison. Class-group messages use type 337 with a JSON body instead. The
 * teacher field keeps the current peer so the @After hook can close its socket even when a test
 * fails partway.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.ixvalia.common.Common_Define;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.service.TaskServiceBase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Chat: contacts (call, message, copy) -> chat with a teacher (send and receive), class-group message, picture and voice received in order, voice plays. */
public class ChatTest extends FeatureTestBase {
	/**
	 * Set by teacherLogin; it stays null in tests that never log the teacher in, which
	 * closeTeacher checks.
	 */
	private Peer teacher;

	@After
	public void closeTeacher() throws Exception {
		if (teacher != null) {
			teacher.socket.close();
		}
	}

	@Test
	public void contactsOpenTeacherChatSendAndReceive() throws Exception {
		MainActivity main = openChatList();
		main.findViewById(R.id.btn_add).performClick();
		clickRow(await(main, R.id.listView1), "李芳");
		assertNotNull(find(main.findViewById(R.id.panel_detail), "王小明的班主任"));
		// the teacher's number: call, text message, copy
		String[] started = new String[2];
		// Only the call and message actions start an activity, so only rounds 0 and 1 read one;
		// getNextStartedActivity also takes it off the queue, so each round reads its own.
		int[] actions = { R.id.btn_call, R.id.btn_message, R.id.btn_copy };
		for (int i = 0; i < 3; i++) {
			main.findViewById(R.id.btnPhone).performClick();
			main.findViewById(actions[i]).performClick();
			if (i < 2) {
				started[i] = shadowOf(main).getNextStartedActivity().getDataString();
			}
		}
		assertArrayEquals(new String[] { "tel:13900000001", "smsto:13900000001" }, started);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// Concatenating with an empty string turns the clip item's CharSequence into a String for
		// the comparison.
		assertEquals("13900000001", "" + clipboard.getPrimaryClip().getItemAt(0).getText());
		main.findViewById(R.id.btnChat).performClick();
		View list = await(main, R.id.chatDetailListView);
		assertEquals("李芳", ((TextView) main.findViewById(R.id.title)).getText().toString());

		// The teacher connects only once the conversation is open; the text sent next must reach
		// this peer.
		teacherLogin();
		((TextView) main.findViewById(R.id.chat_input)).setText("老师好");
		main.findViewById(R.id.btn_send).performClick();
		// The peer receives the message as JSON: from is the parent's login, type is 0, and detail
		// must equal the body personal builds for kind 1 with the same UTF-8 text.
		JSONObject got = teacher.read();
		assertEquals("13800000001", got.getString("from"));
		assertEquals(0, got.getInt("type"));
		assertArrayEquals(personal(1, "老师好".getBytes(StandardCharsets.UTF_8)), teacher.detail(got));
		// Passes once the sent text is listed and no visible TextView under the list contains the
		// second string.
		idleUntil(() -> find(list, "老师好") != null && find(list, "发送") == null, 5000);

		teacher.send("13800000001", 0, personal(1, "好的, 明天见".getBytes(StandardCharsets.UTF_8)));
		waitText(list, "好的, 明天见");

		// a picture: the picker lets only one be ticked
		mediaStore(new String[] { jpeg("a.jpg", 0xff0000).getPath(), "image/jpeg" },
				new String[] { jpeg("b.jpg", 0x00ff00).getPath(), "image/jpeg" });
		// Both JPEGs are offered in the picker; ticking the second raises the picker's limit
		// toast, so only the first is sent.
		main.findViewById(R.id.btn_picture).performClick();
		pick(main, "a.jpg", "b.jpg");
		assertEquals("最多只能选择1个文件", ShadowToast.getTextOfLatestToast());
		// The picture arrives with kind 2 in byte 0, and its length exceeds the 4-byte header
		// because image data follows.
		got = teacher.read();
		assertEquals(2, teacher.detail(got)[0]);
		assertTrue(teacher.detail(got).length > 4);

		// back through the contacts to the list: the conversation ends with the picture; its history is kept
		main.findViewById(R.id.btn_back).performClick();
		await(main, R.id.listView1);
		main.findViewById(R.id.btn_back).performClick();
		// The list row now shows the picture's placeholder text as the last message; reopening it
		// must still list both earlier texts.
		clickRow(await(main, R.id.chatListView), "[图片]");
		AdapterView<?> history = await(main, R.id.chatDetailListView);
		row(history, "老师好");
		row(history, "好的, 明天见");
	}

	@Test
	public void messageSentWhileOfflineArrivesAfterLogin() throws Exception {
		// The teacher's message is sent before the parent logs in, so it must show up in the chat
		// list once the list opens after login.
		teacherLogin();
		teacher.send("13800000001", 0, personal(1, "请回电话".getBytes(StandardCharsets.UTF_8)));
		MainActivity main = openChatList();
		View row = row((AdapterView<?>) main.findViewById(R.id.chatListView), "请回电话");
		assertNotNull(find(row, "李芳"));
		// The unread badge counts that one message.
		assertEquals("1", ((TextView) row.findViewById(R.id.item_badge)).getText().toString());

		// Deleting needs the confirmation dialog's positive button; with the only conversation
		// gone, the list's empty view becomes visible.
		row.findViewById(R.id.item_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE, 5000);
	}

	@Test
	public void classGroupMessageShowsAndReplyGoesToGroup() throws Exception {
		MainActivity main = openChatList();
		teacherLogin();
		// A class-group message is addressed to the class ID C101, both as the send target and as
		// RecvUserID, with type 337 and a JSON body.
		teacher.send("C101", 337, new JSONObject().put("RecvUserID", "C101").put("SendUserID", "13900000001")
				.put("SendUserName", "李芳").put("MsgType", 1).put("MsgContent", "明天春游")
				.toString().getBytes(StandardCharsets.UTF_8));
		// The row is found by the message text and must also name the class, with an unread count
		// of 1.
		View row = clickRow((AdapterView<?>) main.findViewById(R.id.chatListView), "明天春游");
		assertNotNull(find(row, "大一班"));
		assertEquals("unread", "1", ((TextView) row.findViewById(R.id.item_badge)).getText().toString());
		waitText(await(main, R.id.chatDetailListView), "明天春游");

		((TextView) main.findViewById(R.id.chat_input)).setText("收到");
		main.findViewById(R.id.btn_send).performClick();
		// The reply goes back to the group: type 337 again, a JSON body addressed to the same
		// RecvUserID, with the parent's display name as sender.
		JSONObject got = teacher.read();
		assertEquals(337, got.getInt("type"));
		JSONObject msg = new JSONObject(new String(teacher.detail(got), StandardCharsets.UTF_8));
		assertEquals("C101", msg.getString("RecvUserID"));
		assertEquals("收到", msg.getString("MsgContent"));
		assertEquals("王小明的爸爸", msg.getString("SendUserName"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void pictureThenVoiceKeepTheirOrderAndVoicePlays() throws Exception {
		MainActivity main = openChatList();
		teacherLogin();
		// a picture, then a voice message, both arriving while the task worker is busy (its offline
		// query waits for the chat connection): they are kept in the order sent
		byte[] amr = "#!AMR\n voice".getBytes(StandardCharsets.UTF_8);
		// taskQuene is a static field of TaskServiceBase, read by reflection so the queued tasks
		// can be counted; f.get(null) works only because the field is static.
		Field f = TaskServiceBase.class.getDeclaredField("taskQuene");
		f.setAccessible(true);
		List<ServiceTask> tasks = (List<ServiceTask>) f.get(null);
		// While this thread holds the ParentsDataMgr instance's monitor, the worker can be stalled
		// on it; the wait below accepts the TaskServiceWorker thread BLOCKED on any monitor.
		synchronized (ParentsDataMgr.getInstance(null)) {
			queue(27, null);
			idleUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
					t -> t.getName().equals("TaskServiceWorker") && t.getState() == Thread.State.BLOCKED), 5000);
			// Picture (kind 2, a JPEG file's bytes) first, then voice (kind 4, the AMR bytes), so
			// their order can be checked later.
			teacher.send("13800000001", 0, personal(2, Files.readAllBytes(jpeg("photo.jpg", 0x808080).toPath())));
			teacher.send("13800000001", 0, personal(4, amr));
			// Both incoming messages must be queued as tasks with id 29 before the lock is
			// released; the list is read under its own lock because other threads change it.
			idleUntil(() -> {
				synchronized (tasks) {
					return tasks.stream().filter(t -> t.getId() == 29).count() == 2;
				}
			}, 5000);
		}
		// Leaving the synchronized block lets the worker handle the queued tasks; the row is found
		// by its last-message text.
		clickRow((AdapterView<?>) main.findViewById(R.id.chatListView), "[语音]");
		View list = await(main, R.id.chatDetailListView);
		waitText(list, "▶ 语音");
		// getChildAt(0) is the first visible row, which must be the picture with a drawable set.
		ImageView picture = (ImageView) ((AdapterView<?>) list).getChildAt(0).findViewById(R.id.msg_image);
		assertEquals("the picture received first", View.VISIBLE, picture.getVisibility());
		assertNotNull(picture.getDrawable());
		// The first .amr file in the chat cache directory must hold exactly the voice bytes the
		// teacher sent after the 4-byte header.
		File voice = new File(Common_Define.USER_DATA_CACHE_CHAT).listFiles((d, n) -> n.endsWith(".amr"))[0];
		assertArrayEquals(amr, Files.readAllBytes(voice.toPath()));
		// The shadow media player needs info for that path: a 2000 ms duration and no preparation
		// delay, so playback ends by itself.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

		// Tapping the voice row starts playback and the row shows its playing text; idling the
		// main looper 2100 ms, just past the 2000 ms duration, ends it and brings back the play
		// text.
		find(list, "▶ 语音").performClick();
		waitText(list, "■ 播放中");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		waitText(list, "▶ 语音");
		assertNull(find(list, "■ 播放中"));
	}

	@Test
	public void nextParentOnThePhoneSeesNoneOfTheLastOnesConversations() throws Exception {
		// A second teacher messages the first parent's login before anyone logs in on this phone.
		new Peer("13900000002", "T002").send(LOGIN_ID, 0, personal(1, "请回电话".getBytes(StandardCharsets.UTF_8)));
		teacherLogin();
		teacher.send("13800000002", 0, personal(1, "明天见".getBytes(StandardCharsets.UTF_8)));
		MainActivity main = openChatList();
		row((AdapterView<?>) main.findViewById(R.id.chatListView), "请回电话");
		// a newer login elsewhere sends this phone back to the login screen; the other parent logs in here
		new Peer(LOGIN_ID, "P001");
		idleUntil(() -> LoginTest.shown(main, R.id.login_panel), 10000);
		// The second parent must see only the message sent to their own login, so the chat list
		// holds exactly one conversation.
		LoginTest.login(main, "13800000002", PASSWORD);
		clickRow(await(main, R.id.gridView), "沟通");
		AdapterView<?> list = await(main, R.id.chatListView);
		row(list, "明天见");
		assertEquals(1, list.getCount());
	}

	private MainActivity openChatList() {
		MainActivity main = loginToHome();
		clickRow((AdapterView<?>) main.findViewById(R.id.gridView), "沟通");
		await(main, R.id.chatListView);
		return main;
	}

	// the class teacher logs in to the chat server from another device
	private void teacherLogin() throws Exception {
		// Connects a Peer as the class teacher's account and keeps it in the teacher field for
		// closeTeacher.
		teacher = new Peer("13900000001", "T001");
	}

	/**
	 * Body layout: wireType in byte 0, bytes 1 to 3 left zero, the body from byte 4; a 6-byte body
	 * gives a 10-byte array.
	 */
	private static byte[] personal(int wireType, byte[] body) {
		byte[] d = new byte[4 + body.length];
		d[0] = (byte) wireType;
		System.arraycopy(body, 0, d, 4, body.length);
		return d;
	}
}
