/*
 * Holds the logged-in user's SQLite database and the chat built on it: one table row per
 * conversation, one per message, and a socket to the chat server that exchanges newline-terminated
 * JSON frames. Sending takes two steps: saveChatInfo stores the message with status 0 and updates
 * its conversation, then ChatMsgSending sends it and sets status 1 or 2. ChatLogin connects under
 * the object's lock and starts a daemon reader thread, which passes msg frames to the
 * IChatListener and reports a kick or a drop. The socket fields and loggedOut are guarded by
 * synchronized on this, and comparing the socket tells the reader whether the close was local.
 */
package com.zalmerio.chat;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.dalvono.tsxt_parent.MyInformationTypes;
import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.media.MyPictureHelper;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's database (shared with the school layer) and the chat: the conversation and
 * message tables and the connection to the chat server (one JSON object per line).
 */
public abstract class ChatDataMgr {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".ChatDataMgr";

	private static final String CHAT_LIST_TABLE = "ChatListTable";
	private static final String CHAT_MSG_TABLE = "ChatMsgTable";
	/**
	 * Page length for ChatGetDetailList, passed as the SQL LIMIT.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Supplies the shared preferences and the cache directory; this class never assigns it.
	 */
	protected Service service;
	/**
	 * Current user's database; every query method assumes it is open, and openDatabase replaces
	 * it.
	 */
	protected SQLiteDatabase db;

	// 聊天连接
	private Socket socket;
	/**
	 * Writer of the live socket; sendFrame refuses to write while this is null or connected is
	 * false.
	 */
	private BufferedWriter writer;
	/**
	 * Set true only after a login reply with result 0, and false by closeChat; volatile because
	 * isConnected reads it without the lock.
	 */
	private volatile boolean connected = false;
	// 已退出(注销或被踢)时不再重连
	private volatile boolean loggedOut = true;
	/**
	 * Prevents ChatReconnect from starting a second retry thread; the running thread clears it in
	 * its finally block.
	 */
	private volatile boolean reconnecting = false;
	private String chatIp;
	private int chatPort;
	/**
	 * Only forwarded to the server as maxLen in the login frame.
	 */
	private byte maxLengthOfUserID;
	private String chatLoginId;
	private String chatPassword;
	private IChatListener chatListener;

	/************************************* 数据库 *************************************/
	/** Opens the database at path in place of the one open now (another user's). */
	public void openDatabase(Context context, String path) {
		// Closes the open database first, so only one is open at a time.
		if (isDatabaseOpen()) {
			db.close();
		}
		File dir = new File(path).getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		db = context.openOrCreateDatabase(path, Context.MODE_PRIVATE, null);
	}

	public boolean isDatabaseOpen() {
		return db != null && db.isOpen();
	}

	/**
	 * Blank where, orderBy and limit become null, so those clauses are omitted. On error this
	 * returns null, so callers must check for null and close the cursor they get.
	 */
	public Cursor queryData(String table, String where, String orderBy, String limit, String... args) {
		try {
			return db.query(table, null, orNull(where), args, null, null, orNull(orderBy),
					orNull(limit));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * set and where are raw SQL fragments; a blank where updates every row. Errors are only
	 * logged.
	 */
	public void updateData(String table, String set, String where) {
		try {
			db.execSQL("UPDATE " + table + " SET " + set
					+ (MyUtils.isBlank(where) ? "" : " WHERE " + where));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	public void deleteData(String table, String where) {
		try {
			// A blank where becomes null, which deletes every row.
			db.delete(table, orNull(where), null);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	public void deleteTable(String table) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + table);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	private static String orNull(String piece) {
		return MyUtils.isBlank(piece) ? null : piece;
	}

	protected void initChatTables(boolean needInit) {
		// needInit drops both chat tables, wiping all conversations and messages; otherwise
		// existing tables are kept.
		if (needInit) {
			deleteTable(CHAT_LIST_TABLE);
			deleteTable(CHAT_MSG_TABLE);
		}
		// NewMsgCnt is the unread count per conversation; UpdateTime, in milliseconds, orders
		// ChatGetList.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_LIST_TABLE
				+ " (ChatUserCode TEXT PRIMARY KEY, ChatUserName TEXT, ChatUserType INTEGER,"
				+ " ChatUserHeadImageUrl TEXT, TargetUserArray TEXT, SendUserName TEXT,"
				+ " LastMsgType INTEGER, LastMsgContent TEXT, LastMsgTime TEXT,"
				+ " NewMsgCnt INTEGER, UpdateTime INTEGER)");
		// The autoincrement ID orders the message pages and identifies the row whose Status
		// ChatMsgSending sets.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CHAT_MSG_TABLE
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT, ChatUserCode TEXT, SendUserID TEXT,"
				+ " SendUserName TEXT, SendUserHeadImageUrl TEXT, MsgType INTEGER,"
				+ " MsgContent TEXT, MsgTime TEXT, Flag INTEGER, Status INTEGER)");
	}

	/************************************* 聊天数据 *************************************/
	/**
	 * Stores one message (status 0 sending, 1 done) and updates its conversation.
	 */
	public Map<String, Object> saveChatInfo(String chatUserCode, String chatUserName,
			int chatUserType, String chatUserHeadImageUrl, JSONObject msgObject, int status,
			String targetUserArray, String sendUserName) {
		Map<String, Object> result = new HashMap<String, Object>();
		// Result changes to 0 only at the end of a successful run, so an early return or an
		// exception leaves 6.
		result.put("Result", 6);

		Cursor cr = null;
		try {
			int msgType = msgObject.optInt("MsgType", 1);
			int flag = msgObject.optInt("Flag", 0);
			String msgContent = msgObject.optString("MsgContent", "");
			String msgTime = msgObject.optString("MsgTimeStr", "");
			if (MyUtils.isBlank(msgTime)) {
				msgTime = msgObject.optString("MsgTime", "");
			}
			// MsgTimeStr takes precedence over MsgTime; if both are blank, the current time is
			// stored.
			msgTime = MyUtils.isBlank(msgTime) ? MyTimeHelper.getCurTime() : MyTimeHelper
					.formatTimeStr(msgTime);

			ContentValues msg = new ContentValues();
			msg.put("ChatUserCode", chatUserCode);
			msg.put("SendUserID", msgObject.optString("SendUserID", ""));
			msg.put("SendUserName", msgObject.optString("SendUserName", ""));
			msg.put("SendUserHeadImageUrl", msgObject.optString("SendUserHeadImageUrl", ""));
			msg.put("MsgType", msgType);
			msg.put("MsgContent", msgContent);
			msg.put("MsgTime", msgTime);
			msg.put("Flag", flag);
			msg.put("Status", status);
			long msgID = db.insert(CHAT_MSG_TABLE, null, msg);
			// insert returns -1 on failure; the conversation is then left unchanged.
			if (msgID < 0) {
				return result;
			}

			// 更新会话
			String[] args = new String[] { chatUserCode };
			// -1 means the conversation has no row yet.
			int newMsgCnt = -1;
			cr = db.query(CHAT_LIST_TABLE, new String[] { "NewMsgCnt" }, "ChatUserCode=?", args,
					null, null, null);
			if (cr.moveToFirst()) {
				newMsgCnt = cr.getInt(0);
			}
			cr.close();
			boolean isNew = newMsgCnt < 0;

			ContentValues chat = new ContentValues();
			chat.put("ChatUserType", chatUserType);
			putText(chat, "ChatUserName", chatUserName, isNew);
			putText(chat, "ChatUserHeadImageUrl", chatUserHeadImageUrl, isNew);
			putText(chat, "TargetUserArray", targetUserArray, isNew);
			putText(chat, "SendUserName", sendUserName, isNew);
			// Type -1 messages are stored but leave the last-message fields and UpdateTime alone;
			// a new conversation still gets an UpdateTime, so it sorts.
			if (msgType != -1) {
				chat.put("LastMsgType", msgType);
				chat.put("LastMsgContent", msgContent);
				chat.put("LastMsgTime", msgTime);
				chat.put("UpdateTime", System.currentTimeMillis());
			} else if (isNew) {
				chat.put("UpdateTime", System.currentTimeMillis());
			}
			// 收到的消息计为未读, 正在查看的会话除外
			String curChatUserCode = MyUtils.getSharedPreference(service).getString(
					"CurChatUserCode", "");
			// A message is unread unless its Flag is 1, its type is -1, or its conversation is the
			// one in CurChatUserCode. For example, a row with NewMsgCnt 2 goes to 3, and a new row
			// starts at max(-1,0)+1 = 1.
			boolean unread = flag != 1 && msgType != -1 && !chatUserCode.equals(curChatUserCode);
			chat.put("NewMsgCnt", Math.max(newMsgCnt, 0) + (unread ? 1 : 0));
			if (isNew) {
				chat.put("ChatUserCode", chatUserCode);
				db.insert(CHAT_LIST_TABLE, null, chat);
			} else {
				db.update(CHAT_LIST_TABLE, chat, "ChatUserCode=?", args);
			}

			// Reads both rows back so the result carries the generated ID and the stored values.
			cr = db.query(CHAT_MSG_TABLE, null, "ID=?", new String[] { "" + msgID }, null, null,
					null);
			if (cr.moveToFirst()) {
				result.put("ChatDetailInfo", new ChatDetailInfo(cr));
			}
			cr.close();
			cr = db.query(CHAT_LIST_TABLE, null, "ChatUserCode=?", args, null, null, null);
			if (cr.moveToFirst()) {
				result.put("ChatInfo", parseChatInfo(cr));
			}

			result.put("Result", 0);
			result.put("ChatMsgID", (int) msgID);
			result.put("ChatUserCode", chatUserCode);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return result;
	}

	/**
	 * A new conversation gets every text column, with null stored as an empty string. An existing
	 * one only takes non-blank values, so a message without a name or avatar keeps the stored
	 * ones.
	 */
	private static void putText(ContentValues values, String key, String value, boolean isNew) {
		if (isNew || !MyUtils.isBlank(value)) {
			values.put(key, value == null ? "" : value);
		}
	}

	private static JSONObject parseChatInfo(Cursor cr) throws JSONException {
		JSONObject chatInfo = new JSONObject();
		String[] texts = { "ChatUserCode", "ChatUserName", "ChatUserHeadImageUrl",
				"TargetUserArray", "SendUserName", "LastMsgContent", "LastMsgTime" };
		for (String key : texts) {
			String value = cr.getString(cr.getColumnIndex(key));
			// NULL text columns come back as empty strings.
			chatInfo.put(key, value == null ? "" : value);
		}
		String[] numbers = { "ChatUserType", "LastMsgType", "NewMsgCnt" };
		for (String key : numbers) {
			chatInfo.put(key, cr.getInt(cr.getColumnIndex(key)));
		}
		return chatInfo;
	}

	public int getTotalNewMsgCnt() {
		int cnt = 0;
		Cursor cr = null;
		try {
			// Total unread count over all conversations; an error leaves it at 0.
			cr = db.rawQuery("SELECT SUM(NewMsgCnt) FROM " + CHAT_LIST_TABLE, null);
			if (cr.moveToFirst()) {
				cnt = cr.getInt(0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return cnt;
	}

	/**
	 * The content of a message to send (params "Content"): the text (types 1, -1), the voice file
	 * path (3), or for a picture (4) a copy scaled to at most 800x800 kept in savePath (blank: the
	 * app's cache directory).
	 */
	public Object makeMsgContent(String savePath, int msgType, Map<String, Object> params) {
		// A missing Content becomes an empty string; any other value is used in its string form.
		String content = params.get("Content") == null ? "" : "" + params.get("Content");
		// Only pictures are rewritten. If saveBitmap returns false or anything throws, the
		// original path is returned.
		if (msgType == 4 && !MyUtils.isBlank(content)) {
			try {
				File dir = MyUtils.isBlank(savePath) ? service.getCacheDir() : new File(savePath);
				dir.mkdirs();
				String picPath = new File(dir, "chat_" + System.currentTimeMillis() + ".jpg")
						.getAbsolutePath();
				// The copy is saved as JPEG at quality 80.
				if (MyPictureHelper.saveBitmap(picPath, MyPictureHelper.getPicFromLocal(content,
						800, 800), Bitmap.CompressFormat.JPEG, 80)) {
					content = picPath;
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		return content;
	}

	// 35: 会话列表
	public Map<String, Object> ChatGetList() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		Cursor cr = null;
		try {
			List<JSONObject> list = new ArrayList<JSONObject>();
			// Newest activity first; Result is 5 for an empty list and 0 otherwise.
			cr = db.query(CHAT_LIST_TABLE, null, null, null, null, null, "UpdateTime DESC");
			while (cr.moveToNext()) {
				list.add(parseChatInfo(cr));
			}
			result.put("List", list);
			result.put("TotalNewMsgCnt", getTotalNewMsgCnt());
			result.put("Result", list.isEmpty() ? 5 : 0);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return result;
	}

	// 36: 删除会话及其消息
	public Map<String, Object> ChatDelete(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		try {
			String[] args = new String[] { "" + params.get("ChatUserCode") };
			// Messages are deleted before the conversation row, then the total unread count is
			// recomputed.
			db.delete(CHAT_MSG_TABLE, "ChatUserCode=?", args);
			db.delete(CHAT_LIST_TABLE, "ChatUserCode=?", args);
			result.put("ChatUserCode", args[0]);
			result.put("TotalNewMsgCnt", getTotalNewMsgCnt());
			result.put("Result", 0);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			result.put("ErrMsg", "删除失败");
		}
		return result;
	}

	// 37: 聊天记录, 每页 PAGE_SIZE 条, 按时间先后排列
	public Map<String, Object> ChatGetDetailList(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		Cursor cr = null;
		try {
			String chatUserCode = "" + params.get("ChatUserCode");
			// LoadMode 0 loads the newest page; any other value loads the page older than
			// LastMsgID. A non-numeric LoadMode throws and leaves Result at 6.
			int loadMode = Integer.parseInt("" + params.get("LoadMode"));
			String[] args = loadMode == 0 ? new String[] { chatUserCode } : new String[] {
					chatUserCode, "" + params.get("LastMsgID") };
			cr = db.query(CHAT_MSG_TABLE, null, "ChatUserCode=?"
					+ (loadMode == 0 ? "" : " AND ID<?"), args, null, null, "ID DESC", ""
					+ PAGE_SIZE);
			List<ChatDetailInfo> list = new ArrayList<ChatDetailInfo>();
			while (cr.moveToNext()) {
				// Rows come newest first, and inserting each at index 0 makes the list oldest
				// first. For example, with IDs 1 to 45 and LastMsgID 26, rows 25 down to 6 are
				// read and returned as 6 to 25.
				list.add(0, new ChatDetailInfo(cr));
			}

			// 会话已读
			ContentValues values = new ContentValues();
			values.put("NewMsgCnt", 0);
			db.update(CHAT_LIST_TABLE, values, "ChatUserCode=?", new String[] { chatUserCode });

			result.put("ChatUserCode", chatUserCode);
			result.put("LoadMode", loadMode);
			result.put("List", list);
			result.put("TotalNewMsgCnt", getTotalNewMsgCnt());
			result.put("Result", list.isEmpty() ? 5 : 0);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		return result;
	}

	/************************************* 聊天连接 *************************************/
	public Object ChatLogin(String ip, int port, byte maxLengthOfUserID, String loginId,
			String password, IChatListener listener) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		boolean ok;
		synchronized (this) {
			// Clearing socket first means the old reader thread sees a different socket and exits
			// without callbacks.
			closeChat();
			chatIp = ip;
			chatPort = port;
			this.maxLengthOfUserID = maxLengthOfUserID;
			chatLoginId = loginId;
			chatPassword = password;
			chatListener = listener;
			// From here on, ChatReconnect and the disconnect callback are allowed.
			loggedOut = false;
			ok = connectChat();
		}

		if (ok) {
			// The login ID is stored only after a successful connect.
			MyUtils.getSharedPreference(service).edit().putString("LoginChatID", loginId)
					.commit();
			// 登录时收到的离线聊天先缓存, 由任务26处理
			QueryOfflineMsg(327);
			result.put("Result", 0);
		} else {
			result.put("ErrMsg", "聊天服务器登录失败");
		}
		return result;
	}

	public void ChatLogout() {
		synchronized (this) {
			loggedOut = true;
			closeChat();
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public void ChatReconnect() {
		// Does nothing after a logout or kick, or while a retry thread is already running.
		if (loggedOut || reconnecting) {
			return;
		}
		reconnecting = true;
		Thread reconnect = new Thread() {
			@Override
			public void run() {
				try {
					// Each attempt holds the lock and stops if the user is logged out or already
					// connected. A failed attempt waits 5 seconds before the next one. On success,
					// onReloginFinish runs on this thread.
					while (true) {
						boolean ok;
						synchronized (ChatDataMgr.this) {
							if (loggedOut || connected) {
								return;
							}
							ok = connectChat();
						}
						if (ok) {
							chatListener.onReloginFinish();
							return;
						}
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					MyExceptionHelper.printStackTrace(e);
				} finally {
					reconnecting = false;
				}
			}
		};
		reconnect.setDaemon(true);
		reconnect.start();
	}

	// 327: 离线个人聊天(以102返回); 328: 离线群聊/手表消息
	public void QueryOfflineMsg(int type) {
		try {
			// Like every frame, this is dropped when not connected, since sendFrame then returns
			// false.
			sendFrame(new JSONObject().put("cmd", "offline").put("type", type));
		} catch (JSONException e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	// 离线通知(以101返回)
	public void QueryOfflineInfo(int userType) {
		try {
			sendFrame(new JSONObject().put("cmd", "offlineInfo").put("userType", userType));
		} catch (JSONException e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	// 34: 发送 ParentsDataMgr.ChatSendMsg 保存的消息
	public Object ChatMsgSending(Map<String, Object> params) {
		Map<String, Object> result = new HashMap<String, Object>();
		String chatUserCode = "" + params.get("ChatUserCode");
		boolean ok = false;
		try {
			JSONObject msgObject = (JSONObject) params.get("MsgObject");
			// Type 10 sends one copy of the message JSON with RecvUserID set to the group code,
			// and a non-blank SendUserName overrides the stored one. Other types send the binary
			// detail to each target, and a parse failure counts as a failed send.
			if (Integer.parseInt("" + params.get("ChatUserType")) == 10) {
				// 班级群: 发给群, 由服务器转给其他成员
				JSONObject groupMsg = new JSONObject(msgObject.toString());
				groupMsg.put("RecvUserID", chatUserCode);
				Object sendUserName = params.get("SendUserName");
				if (sendUserName != null && !MyUtils.isBlank("" + sendUserName)) {
					groupMsg.put("SendUserName", sendUserName);
				}
				ok = sendMsg(chatUserCode, MyInformationTypes.ParentsGroupChat,
						groupMsg.toString().getBytes("UTF-8"));
			} else {
				byte[] detail = makeChatDetail(msgObject.optInt("MsgType", 1),
						msgObject.optString("MsgContent", ""));
				ok = true;
				for (String target : getChatTargets(chatUserCode, "" + params.get("TargetUserArray"))) {
					// Every target is tried even after a failure, because the send runs before the
					// && ok. ok stays true only if all sends succeed.
					ok = sendMsg(target, 0, detail) && ok;
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			ok = false;
		}

		Object msgID = params.get("ChatMsgID");
		// Status 1 means sent and 2 means failed; the row is updated either way, and a database
		// error is only logged.
		int status = ok ? 1 : 2;
		try {
			ContentValues values = new ContentValues();
			values.put("Status", status);
			db.update(CHAT_MSG_TABLE, values, "ID=?", new String[] { "" + msgID });
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		result.put("Result", ok ? 0 : 6);
		result.put("ChatMsgID", msgID);
		result.put("ChatUserCode", chatUserCode);
		result.put("Status", status);
		if (!ok) {
			result.put("ErrMsg", "消息发送失败");
		}
		return result;
	}

	// 个人消息: 4字节消息类型(1 文本, 2 图片, 3 aac语音, 4 amr语音) + 内容
	private byte[] makeChatDetail(int msgType, String content) throws Exception {
		int type = 1;
		byte[] body;
		if (msgType == 4 || msgType == 3) {
			// A picture (4) is sent as 2; voice (3) as 4 for an .amr path and 3 otherwise;
			// everything else as 1. Files are read whole into memory.
			type = msgType == 4 ? 2 : (content.endsWith(".amr") ? 4 : 3);
			InputStream in = new FileInputStream(content);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			body = out.toByteArray();
		} else {
			body = content.getBytes("UTF-8");
		}
		// Byte 0 holds the type, bytes 1 to 3 stay zero, and the body starts at offset 4. For
		// example, text "hi" gives 6 bytes: 1,0,0,0,'h','i'.
		byte[] detail = new byte[4 + body.length];
		detail[0] = (byte) type;
		System.arraycopy(body, 0, detail, 4, body.length);
		return detail;
	}

	// 接收者: TargetUserArray 中的用户, 否则联系人的手机号(聊天ID), 查不到时用 chatUserCode
	private List<String> getChatTargets(String chatUserCode, String targetUserArray) {
		List<String> targets = new ArrayList<String>();
		Cursor cr = null;
		try {
			// The array is parsed only when the string starts with [; TargetUserID is tried before
			// TargetUserId, and blank IDs are skipped.
			if (targetUserArray.startsWith("[")) {
				JSONArray array = new JSONArray(targetUserArray);
				for (int i = 0; i < array.length(); i++) {
					JSONObject target = array.getJSONObject(i);
					String id = target.optString("TargetUserID", target.optString("TargetUserId"));
					if (!MyUtils.isBlank(id)) {
						targets.add(id);
					}
				}
			}
			// With no targets, the contact's Telephone from ContactTable1 is used. If that is
			// missing, blank or fails, chatUserCode itself is the target, so the list is never
			// empty.
			if (targets.isEmpty()) {
				cr = db.rawQuery("SELECT Telephone FROM ContactTable1 WHERE UserCode=?",
						new String[] { chatUserCode });
				if (cr.moveToFirst() && !MyUtils.isBlank(cr.getString(0))) {
					targets.add(cr.getString(0));
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
		if (targets.isEmpty()) {
			targets.add(chatUserCode);
		}
		return targets;
	}

	private boolean sendMsg(String to, int type, byte[] detail) throws JSONException {
		// Base64 without line wrapping keeps the frame on a single line.
		return sendFrame(new JSONObject().put("cmd", "send").put("to", to).put("type", type)
				.put("detail", Base64.encodeToString(detail, Base64.NO_WRAP)));
	}

	/**
	 * Synchronized so frames from different threads never interleave on the writer; each frame is
	 * flushed at once.
	 */
	private synchronized boolean sendFrame(JSONObject frame) {
		if (!connected || writer == null) {
			return false;
		}
		try {
			writer.write(frame.toString());
			writer.write('\n');
			writer.flush();
			return true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return false;
	}

	// 连接并登录; 成功时启动读取线程
	private synchronized boolean connectChat() {
		Socket s = new Socket();
		try {
			// Connecting waits at most 10 seconds. The login reply is read with a 10-second
			// timeout, which is then removed so the reader thread can block indefinitely.
			s.connect(new InetSocketAddress(chatIp, chatPort), 10000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(),
					"UTF-8"));
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(),
					"UTF-8"));
			w.write(new JSONObject().put("cmd", "login").put("user", chatLoginId).put("pwd", chatPassword)
					.put("maxLen", maxLengthOfUserID).toString());
			w.write('\n');
			w.flush();

			s.setSoTimeout(10000);
			String line = reader.readLine();
			s.setSoTimeout(0);
			MyLogger.d(DEBUG, TAG, "ChatLogin, response=" + line);
			// A reply without a result field counts as 1. Only on 0 are socket and writer
			// published and the reader started; otherwise the new socket is closed below.
			if (line != null && new JSONObject(line).optInt("result", 1) == 0) {
				socket = s;
				writer = w;
				connected = true;
				startReader(s, reader);
				return true;
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		try {
			s.close();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return false;
	}

	private synchronized void closeChat() {
		// Closing the socket ends the reader's readLine, and the null socket tells that thread the
		// close was local.
		connected = false;
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		socket = null;
		writer = null;
	}

	private void startReader(final Socket s, final BufferedReader reader) {
		// The listener is captured here, so a later login with another listener does not redirect
		// this reader.
		final IChatListener listener = chatListener;
		Thread chatReader = new Thread() {
			@Override
			public void run() {
				boolean kicked = false;
				try {
					String line;
					// A bad frame is logged and skipped, kick ends the loop, and commands other
					// than msg are ignored. The loop also ends when the server closes the stream
					// or the socket fails.
					while ((line = reader.readLine()) != null) {
						try {
							JSONObject frame = new JSONObject(line);
							String cmd = frame.optString("cmd");
							if ("kick".equals(cmd)) {
								kicked = true;
								break;
							} else if ("msg".equals(cmd)) {
								listener.onCustomizeHandler(frame.optString("from"),
										frame.optInt("type"), Base64.decode(
												frame.optString("detail"), Base64.NO_WRAP));
							}
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
				} catch (Exception e) {
					// 连接断开
					MyLogger.d(DEBUG, TAG, "chat connection closed: " + e);
				}

				synchronized (ChatDataMgr.this) {
					// Only the reader of the current socket reacts; a logout or a new login has
					// already cleared or replaced the field.
					if (socket != s) {
						// 已由本端关闭(注销或重新登录)
						return;
					}
					closeChat();
					if (kicked) {
						// A kick marks the user as logged out, which also stops ChatReconnect.
						loggedOut = true;
					}
				}
				// onKickOut runs on the main thread. onDisconnect runs on this reader thread, and
				// only while the user is still logged in.
				if (kicked) {
					// 被踢下线要更新界面, 在主线程通知
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							listener.onKickOut();
						}
					});
				} else if (!loggedOut) {
					listener.onDisconnect();
				}
			}
		};
		chatReader.setDaemon(true);
		chatReader.start();
	}
}
