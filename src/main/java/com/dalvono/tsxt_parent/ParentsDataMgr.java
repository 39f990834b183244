/*
 * Serves the parent side of a school app by calling the school's HTTP API, caching the results in
 * the SQLite tables and SharedPreferences it inherits from SchoolDataMgr, and handing plain result
 * maps back to callers. Incoming chat, group, watch and push payloads are parsed, matched to a
 * local contact or student, and stored through saveChatInfo. Outgoing chats, notice replies and
 * album uploads are stored locally first and then queued as ServiceTasks on TaskService for
 * background sending. Login drives setup in a fixed order: parseLoginResult saves the user, opens
 * the per-user database, fetches the children, fills the student and group tables, and writes
 * ChildArray and CurChildInfo, which nearly every later method reads. Most public methods start
 * their result at a non-zero "Result" code, set it to 0 only on success, and log exceptions
 * instead of throwing them.
 */
package com.dalvono.tsxt_parent;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.media.MyImageUtils;
import com.zalmerio.framework.media.MyPictureHelper;
import com.zalmerio.framework.model.AdvertInfo;
import com.zalmerio.framework.model.PictureInfo;
import com.zalmerio.framework.model.ResFileInfo;
import com.zalmerio.framework.model.UserInfo;
import com.zalmerio.framework.net.MyHttpUtils;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.utils.MyFileHelper;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.SchoolDataMgr;
import com.ixvalia.common.models.ContactInfo;
import com.ixvalia.common.models.FaXianInfo;
import com.ixvalia.common.models.GroupInfo;
import com.ixvalia.common.models.StudentInfo;
import com.ixvalia.common.models.XiangCeResInfo;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentsDataMgr extends SchoolDataMgr {

	// 调试相关
	private final static boolean DEBUG = MyLogger.DEBUG;
	private final static String TAG = ".ParentsDataMgr";

	/**
	 * The single shared instance. It is volatile so that the double-checked locking in getInstance
	 * hands other threads a fully constructed object.
	 */
	protected static volatile ParentsDataMgr dataMgr = null;

	/**
	 * The constructor is protected so that instances come from getInstance. The TaskService is
	 * kept as the context for preferences, notifications and the database.
	 */
	protected ParentsDataMgr(TaskService service) {
		super();

		this.service = service;
	}

	/**
	 * Returns the one instance, creating it on the first call under a class lock. Only the service
	 * passed on that first call is stored; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static ParentsDataMgr getInstance(TaskService service) {
		if (dataMgr == null) {
			synchronized (ParentsDataMgr.class) {
				if (dataMgr == null) {
					dataMgr = new ParentsDataMgr(service);
				}
			}
		}

		return dataMgr;
	}

	/**
	 * Sends the login POST and returns the raw response body for parseLoginResult to interpret; it
	 * stores nothing itself. ts is the current time in whole seconds. The password is sent as an
	 * MD5 hash unless the isVVEnter flag is set, in which case it is sent as given and the
	 * isVVEnter query value reads "yes". Unlike most methods here, network and read errors
	 * propagate to the caller as exceptions.
	 */
	public String login(String loginID, String password) throws Exception {
		String ts = System.currentTimeMillis() / 1000 + "";

		RequestParams params = new RequestParams();
		params.addBodyParameter("username", loginID);
		if (TSXT_Define.isVVEnter) {
			params.addBodyParameter("password", password);
		} else {
			params.addBodyParameter("password", MyUtils.getMd5Value(password));
		}
		params.addQueryStringParameter("ts", ts);
		params.addQueryStringParameter("ver", "1");
		params.addQueryStringParameter("hid", "1");
		params.addQueryStringParameter("net", "1");
		params.addQueryStringParameter("apt", "0");
		params.addQueryStringParameter("isVVEnter", TSXT_Define.isVVEnter ? "yes"
				: "no");

		// sendSync blocks the calling thread until the server answers, so this call waits on the
		// network.
		ResponseStream responseStream = mHttpUtils.sendSync(HttpRequest.HttpMethod.POST,
				Common_Define.SERVICE_API_PATH + "login", params);
		String strResult = responseStream.readString();

		return strResult;
	}

	// 通用接口
	public Map<String, Object> ChatMsgGet(String sendUserID, byte[] info) {
		// Handles a direct chat packet in which bytes 0–3 are a header, of which only byte 0 is
		// read as the message type, and bytes 4 onward are the payload. Type 0 only raises a
		// notification and returns null. Types 1–4 are stored as chat messages and return
		// saveChatInfo's map plus TotalNewMsgCnt. The method returns null for an unknown type, a
		// failed file save or any exception.
		try {
			// 分离出消息类型和消息内容
			byte[] bMsgType = Arrays.copyOfRange(info, 0, 4);
			// Converts the signed byte through its decimal text, so byte 2 becomes "2" and then 2.
			// If info has fewer than 4 bytes, copyOfRange pads the header with zeros and the later
			// payload slicing throws, so null is returned.
			int type = Integer.parseInt(bMsgType[0] + "");
			// 获取聊天用户信息
			JSONObject msgObject = new JSONObject();
			msgObject.put("SendUserID", sendUserID);
			msgObject.put("MsgTimeStr", MyTimeHelper.getCurTime());

			String contentStr = "";
			// Type 0 is shown but never stored. For example, a UTF-8 payload "Hi" becomes the
			// notification text.
			if (type == 0) {
				// 文本消息,直接弹出消息框
				MyUIHelper.showNotification(2, service.getApplicationContext(),
						R.drawable.ic_launcher, "温馨提示", "温馨提示",
						new String(info, 4, info.length - 4, "utf-8"), null, 0);
			} else {
				// The wire type is mapped to a stored MsgType: 1 stays 1 for text, 2 becomes 4 for
				// images, and both 3 and 4 become 3 for audio. The two audio types differ only in
				// the .aac or .amr extension of the saved file.
				if (type == 1) {
					msgObject.put("MsgType", 1);
					// 纯文本
					contentStr = new String(info, 4, info.length - 4, "utf-8");
				} else if (type == 2) {
					msgObject.put("MsgType", 4);
					// 处理图片
					String desFileName = MyUtils.makeDesFileName(
							MyTimeHelper.formatTimeStr(MyTimeHelper
									.getCurTime()), 0, MyUtils
									.getSharedPreference(service).getString(
											"UserCode", ""));
					// The name comes from makeDesFileName, built from the formatted current time
					// and the UserCode preference. The same kind of name is used for the audio
					// files below.
					String filePath = Common_Define.USER_DATA_CACHE_CHAT + "/"
							+ desFileName + ".jpg";

					try {
						byte[] content = Arrays.copyOfRange(info, 4,
								info.length);
						// The full image is written to the chat cache first. A copy scaled to fit
						// 400x400 is then saved as "<name>_min.jpg" in the chat data folder, and
						// the stored content is that smaller copy's path rather than the original.
						if (saveByteAsFile(content, filePath)) {
							// 成功接收图片
							String cacheFilePath_min = Common_Define.USER_DATA_CHAT
									+ "/" + desFileName + "_min.jpg";

							MyPictureHelper.saveBitmap(cacheFilePath_min,
									MyPictureHelper.getPicFromLocal(filePath,
											400, 400), Bitmap.CompressFormat.JPEG,
									100);

							contentStr = cacheFilePath_min;
						}
					} catch (Exception e) {
						// A failed save only logs here. contentStr stays empty, so the blank check
						// below drops the message and null is returned.
						MyExceptionHelper.printStackTrace(e);
					}
				} else if (type == 3) {
					msgObject.put("MsgType", 3);
					// 处理音频
					String filePath = Common_Define.USER_DATA_CACHE_CHAT
							+ "/"
							+ MyUtils.makeDesFileName(MyTimeHelper
									.formatTimeStr(MyTimeHelper.getCurTime()),
									0, MyUtils.getSharedPreference(service)
											.getString("UserCode", ""))
							+ ".aac";
					try {
						byte[] content = Arrays.copyOfRange(info, 4,
								info.length);
						if (saveByteAsFile(content, filePath)) {
							contentStr = filePath;
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				} else if (type == 4) {
					msgObject.put("MsgType", 3);
					// 处理音频
					String filePath = Common_Define.USER_DATA_CACHE_CHAT
							+ "/"
							+ MyUtils.makeDesFileName(MyTimeHelper
									.formatTimeStr(MyTimeHelper.getCurTime()),
									0, MyUtils.getSharedPreference(service)
											.getString("UserCode", ""))
							+ ".amr";
					try {
						byte[] content = Arrays.copyOfRange(info, 4,
								info.length);
						if (saveByteAsFile(content, filePath)) {
							contentStr = filePath;
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}

				// Only non-empty content reaches storage. Sender details come from
				// getChatUserInfo, which always returns a filled object by falling back to an
				// administrator placeholder. The flag argument 1 is the same one the group and
				// watch handlers pass, while ChatSendMsg passes 0 when it queues an outgoing
				// message.
				if (!MyUtils.isBlank(contentStr)) {
					// 保存信息
					msgObject.put("MsgContent", contentStr);

					JSONObject chatUserInfo = getChatUserInfo(sendUserID);
					msgObject.put("SendUserName",
							chatUserInfo.getString("SendUserName"));
					msgObject.put("SendUserHeadImageUrl",
							chatUserInfo.getString("SendUserHeadImageUrl"));

					Map<String, Object> result = saveChatInfo(
							chatUserInfo.getString("ChatUserCode"),
							chatUserInfo.getString("ChatUserName"),
							chatUserInfo.getInt("ChatUserType"),
							chatUserInfo.getString("ChatUserHeadImageUrl"),
							msgObject,
							1,
							chatUserInfo.getString("TargetUserArray"),
							MyUtils.getSharedPreference(service).getString(
									"UserName", ""));
					// The count is read after saveChatInfo has stored the message, and is returned
					// together with that call's map.
					result.put("TotalNewMsgCnt", getTotalNewMsgCnt());

					return result;
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	public Map<String, Object> GroupMsgGet(byte[] info) {
		// Handles a class-group message whose payload is JSON text decoded with the platform
		// default charset. RecvUserID is the group code; a message for a group missing from the
		// local group table is dropped and null is returned.
		try {
			String infoStr = new String(info);
			// 分离出消息类型和消息内容
			JSONObject chartInfo = new JSONObject(infoStr);

			String groupId = chartInfo.getString("RecvUserID");
			GroupInfo groupInfo = getGroupInfo(groupId);
			if (groupInfo != null) {
				// The test looks at the raw JSON text rather than at the keys. When the name is
				// missing, the default is the group name followed by "的家长".
				if (!infoStr.contains("SendUserName")) {
					// 没有发送者姓名时使用默认名称
					chartInfo.put("SendUserName", groupInfo.getName() + "的家长");
				}
				// Group messages always show the local "system" avatar, whoever sent them.
				chartInfo.put("SendUserHeadImageUrl", "Local:system");

				// The message is stored under the group code with chat type 10, no head image and
				// no target array. The group's own getMyName value is passed where direct chats
				// pass the UserName preference.
				Map<String, Object> map = saveChatInfo(groupId,
						groupInfo.getName(), 10, "", chartInfo, 1, "",
						groupInfo.getMyName());

				map.put("TotalNewMsgCnt", getTotalNewMsgCnt());
				return map;
			}

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Handles a watch message whose payload is a JSON object with a "Rows" object holding the
	 * message itself. The sender is looked up only among students. If no student matches, the
	 * empty lookup makes getString throw and null is returned.
	 */
	public Map<String, Object> WatchMsgGet(byte[] info) {
		Map<String, Object> map = null;
		try {
			JSONObject msgObject = new JSONObject(new String(info)).getJSONObject("Rows");

			String sendUserId = msgObject.getString("SendUserID");

			JSONObject chatUserInfo = getChatChildInfo(sendUserId);
			msgObject.put("SendUserName", chatUserInfo.getString("SendUserName"));
			msgObject.put("SendUserHeadImageUrl", chatUserInfo.getString("SendUserHeadImageUrl"));

			// The student is the chat partner, with chat type 7 from getChatChildInfo. An empty
			// target string is passed here instead of that lookup's TargetUserArray.
			map = saveChatInfo(chatUserInfo.getString("ChatUserCode"),
					chatUserInfo.getString("ChatUserName"), chatUserInfo.getInt("ChatUserType"),
					chatUserInfo.getString("ChatUserHeadImageUrl"), msgObject, 1, "",
					MyUtils.getSharedPreference(service).getString("UserName", ""));

			map.put("TotalNewMsgCnt", getTotalNewMsgCnt());
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			map = null;
		}

		return map;
	}

	/**
	 * 获取聊天用户信息
	 */
	protected JSONObject getChatUserInfo(String sendUserId) {
		// 取用户信息
		Cursor cr_person = null;
		// Resolves a sender ID to the fields saveChatInfo needs. It tries the contact table, then
		// the student table, then a fixed administrator entry, so the returned object is never
		// empty. When several rows match, each overwrites the previous one and the last row wins.
		JSONObject chatUserInfo = new JSONObject();

		// 手机聊天和老师或者班级
		String keyStr = sendUserId;
		// An ID of exactly 11 characters, such as an 11-digit mobile number, is matched against
		// Telephone; any other length is matched against UserCode. escapeSqlLiteral doubles quotes
		// because the value is spliced straight into the WHERE text.
		if (keyStr.length() == 11) {
			cr_person = queryData("ContactTable1", "Telephone='"
					+ escapeSqlLiteral(keyStr) + "'", "", "");
		} else {
			cr_person = queryData("ContactTable1", "UserCode='"
					+ escapeSqlLiteral(keyStr) + "'", "", "");
		}

		if (cr_person != null && cr_person.getCount() > 0) {
			while (cr_person.moveToNext()) {
				try {
					ContactInfo contactInfo = parseContactInfo(cr_person);

					if (contactInfo != null) {
						chatUserInfo.put("SendUserName", contactInfo.getName());
						chatUserInfo.put("SendUserHeadImageUrl",
								contactInfo.getHeadImgUrl());
						chatUserInfo.put("ChatUserCode", contactInfo.getID());
						chatUserInfo.put("ChatUserName", contactInfo.getName());
						chatUserInfo.put("ChatUserType",
								contactInfo.getUserType());
						chatUserInfo.put("ChatUserHeadImageUrl",
								contactInfo.getHeadImgUrl());
						chatUserInfo.put("TargetUserArray", "");
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		// The cursor is closed after the loop whatever the rows held; a row that fails to parse is
		// logged and the next row is tried.
		if (cr_person != null) {
			cr_person.close();
		}

		if (chatUserInfo.length() == 0) {
			// 在学生界面查询一下
			chatUserInfo = getChatChildInfo(sendUserId);
		}

		// Fallback for a sender found in neither table. The ID itself becomes the chat code, the
		// name is "管理员" and the chat type is 1.
		if (chatUserInfo.length() == 0) {
			try {
				// 收到了管理员发送的消息
				chatUserInfo.put("SendUserName", "管理员");
				chatUserInfo.put("SendUserHeadImageUrl", "");
				chatUserInfo.put("ChatUserCode", sendUserId);
				chatUserInfo.put("ChatUserName", "管理员");
				chatUserInfo.put("ChatUserType", 1);
				chatUserInfo.put("ChatUserHeadImageUrl", "");
				chatUserInfo.put("TargetUserArray", "");
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}

		return chatUserInfo;
	}

	/**
	 * 获取学生信息
	 */
	protected JSONObject getChatChildInfo(String sendUserId) {
		// 取用户信息
		Cursor cr = null;
		// Looks up a sender in StudentTable and shapes the result for a chat with that child,
		// returning an empty object when nothing matches. The length check around the query is
		// always true because the object was just created.
		JSONObject chatUserInfo = new JSONObject();

		// 在学生表中找一下
		if (chatUserInfo.length() == 0) {
			cr = queryData("StudentTable", "UserCode='"
					+ escapeSqlLiteral(sendUserId) + "'", "", "");

			if (cr != null && cr.getCount() > 0) {
				while (cr.moveToNext()) {
					try {
						StudentInfo childInfo = parseStudentInfo(cr);

						if (childInfo != null) {
							chatUserInfo.put("SendUserName",
									childInfo.getName());
							chatUserInfo.put("SendUserHeadImageUrl",
									childInfo.getHeadImgUrl());
							chatUserInfo.put("ChatUserCode", childInfo.getID());
							chatUserInfo.put("ChatUserName",
									childInfo.getName());
							chatUserInfo.put("ChatUserType", 7);
							chatUserInfo.put("ChatUserHeadImageUrl",
									childInfo.getHeadImgUrl());

							// TargetUserArray is stored as JSON text holding one checked entry
							// whose TargetUserId is the child's watch serial number, for example
							// [{"TargetUserId":"SN1","TargetUserName":"Amy","TargetUserType":7,"Checked":1}].
							JSONArray targetUserArray = new JSONArray();
							JSONObject targetUser = new JSONObject();
							targetUser.put("TargetUserId",
									childInfo.getWatchSN());
							targetUser.put("TargetUserName",
									childInfo.getName());
							targetUser.put("TargetUserType", 7);
							targetUser.put("Checked", 1);

							targetUserArray.put(targetUser);

							chatUserInfo.put("TargetUserArray",
									targetUserArray.toString());
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}
			if (cr != null) {
				cr.close();
			}
		}

		return chatUserInfo;
	}

	/**
	 * Writes the whole array to path, replacing any existing file, and returns true only when the
	 * write and the close both finish. For a ByteArrayInputStream, available() is the full length,
	 * so one read copies every byte. A missing directory makes FileOutputStream throw, and the
	 * method returns false.
	 */
	private boolean saveByteAsFile(byte[] content, String path) {
		boolean result = false;

		try {
			InputStream inStream = new ByteArrayInputStream(content);
			FileOutputStream out = new FileOutputStream(path);

			byte[] b = new byte[inStream.available()];
			inStream.read(b);

			// The output stream is closed even if write throws. That IOException then reaches the
			// catch below, and result stays false.
			try {
				out.write(b);
			} finally {
				out.close();
			}
			inStream.close();

			result = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Makes a value usable inside a single-quoted SQL literal by doubling its quotes, so O'Neil
	 * becomes O''Neil. Null becomes an empty string, and the condition then compares against an
	 * empty value.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	public Map<String, Object> PushMsgGet(String infoStr) {
		// Stores a pushed notice for the school of the first child in the ChildArray preference.
		// Result stays 6 for an empty JSON object. It also stays 6 when no children are stored,
		// because parsing an empty string as a JSONArray throws.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			JSONObject jsonObject = new JSONObject(infoStr);

			if (jsonObject.length() > 0) {
				String childArrayStr = MyUtils.getSharedPreference(service)
						.getString("ChildArray", "");
				JSONArray jsonary = new JSONArray(childArrayStr);
				String schoolCode = jsonary.getJSONObject(0).getString(
						"SchoolCode");

				// saveNoticeInfo's map replaces the default map entirely, so its Result code is
				// returned unchanged.
				result = saveNoticeInfo(jsonObject, schoolCode, true);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public Map<String, Object> ChatSendMsg(Map<String, Object> param) {
		// Records an outgoing chat message locally and, unless MsgType is -1, queues it for
		// sending. The local copy carries the current user's details from the CurUserInfo
		// preference; the queued copy is a smaller object. Missing ChatUserType or MsgType keys
		// make the int casts throw, leaving Result 6 and nothing saved.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			// 获取当前用户信息
			JSONObject curUserInfo = new JSONObject(
					MyUtils.getSharedPreference(service).getString("CurUserInfo", ""));

			String chatUserCode = param.get("ChatUserCode") + "";
			String chatUserName = param.get("ChatUserName") + "";
			// These casts unbox Integer values, so the keys must hold boxed ints, not strings or
			// longs.
			int chatUserType = (int) param.get("ChatUserType");
			String chatUserHeadImageUrl = param.get("ChatUserHeadImageUrl") + "";
			String sendUserName = param.get("SendUserName") + "";
			int msgType = (int) param.get("MsgType");
			
			// makeMsgContent is inherited, not declared here. It turns the caller's parameters
			// into the content stored for this message type.
			Object msgContent = makeMsgContent("", msgType, param);

			String curTime = MyTimeHelper.formatTimeStr(MyTimeHelper
					.getCurTime());

			JSONObject msgObject = new JSONObject();
			msgObject.put("SendUserID", Common_Define.CHAT_LOGIN_ID);
			msgObject.put("MsgContent", msgContent);
			msgObject.put("MsgType", msgType);
			msgObject.put("MsgTime", curTime);
			msgObject.put("MsgTimeStr", curTime);
			msgObject.put("RecvUserID", chatUserCode);
			msgObject.put("SendUserID", curUserInfo.get("UserCode"));
			msgObject.put("SendUserName", curUserInfo.get("UserName"));
			msgObject
					.put("SendUserHeadImageUrl", curUserInfo.get("HeadImageUrl"));
			msgObject.put("Flag", 1);

			// MsgType -1 marks sending without a network, per the comment below. Such a message is
			// saved with flag 1 and never queued.
			if(msgType == -1){
				// 无网络发信息
				result = saveChatInfo(chatUserCode, chatUserName, chatUserType,
						chatUserHeadImageUrl, msgObject, 1, "", sendUserName);
			} else {
				// 保存信息
				result = saveChatInfo(chatUserCode, chatUserName, chatUserType,
						chatUserHeadImageUrl, msgObject, 0, "", sendUserName);

				// The sending task gets its own object holding only sender, content, type and
				// times. ChatMsgID from saveChatInfo's result is added to param so the task can
				// refer back to the stored record. param is changed in place and handed to the
				// task.
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				JSONObject msgObjectSending = new JSONObject();
				msgObjectSending.put("SendUserID", Common_Define.CHAT_LOGIN_ID);
				msgObjectSending.put("MsgContent", msgContent);
				msgObjectSending.put("MsgType", msgType);
				msgObjectSending.put("MsgTime", curTime);
				msgObjectSending.put("MsgTimeStr", curTime);
				param.put("MsgObject", msgObjectSending);
				param.put("ChatMsgID", result.get("ChatMsgID"));
				taskList.add(new ServiceTask(ServiceTaskDefine.CHAT_MSG_SENDING, param));
				TaskService.AddToTaskQuene(false, taskList);

			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/**
	 * Opens the per-user database and prepares the tables. The path comes from the Database
	 * preference and defaults to Database.db under USER_DATA_PATH. The database is reopened only
	 * when none is open or the open one is a different file, so a new path switches files.
	 * needInit drops and recreates the contact and student tables before the common tables are set
	 * up, and the child album table is created on every call.
	 */
	@Override
	public void initAllTables(boolean needInit) {
		String dbPath = MyUtils.getSharedPreference(service).getString(
				"Database", "");

		if (MyUtils.isBlank(dbPath)) {
			dbPath = Common_Define.USER_DATA_PATH + "/" + "Database.db";
		}

		// 每次登录都用登录用户自己的数据库
		if (!isDatabaseOpen() || !dbPath.equals(db.getPath())) {
			openDatabase(service, dbPath);
		}

		if (needInit) {
			deleteSchoolTable();
			createSchoolTable();
		}
		initCommonTables(needInit);

		createXiangCeTable("XiangCe_Child");
	}

	/**
	 * For a parent, the school tables are the contact table and StudentTable; deleteSchoolTable
	 * below drops the same pair.
	 */
	@Override
	protected void createSchoolTable() {
		createContactTable();
		createStudentTable("StudentTable");
	}

	@Override
	protected void deleteSchoolTable() {
		deleteContactTable();
		deleteTable("StudentTable");
	}

	/**
	 * Turns a login response into stored state and a result map. On success it saves the user,
	 * prepares the tables, fetches the children over the network, stores each child with its class
	 * group, marks the first child as current, and writes ChildCount and ChildArray. Result
	 * becomes 0 only when at least one child comes back. An empty child list also turns AutoLogin
	 * off. An exception leaves Result 6 with whatever ErrMsg was set.
	 */
	public Map<String, Object> parseLoginResult(String loginID,
			String password, String loginResult, boolean needInit) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			JSONObject rootObject = new JSONObject(loginResult);

			// Any message other than "success", with case ignored, is passed to the caller as
			// ErrMsg.
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				// 返回成功
				JSONObject jsonObject = rootObject.getJSONObject("result");

				// 解析用户信息
				JSONObject userInfo = parseUserData(jsonObject);
				if (userInfo != null && userInfo.length() > 0) {
					// User data is saved before the tables are prepared. It is also saved before
					// getChildList, which signs its request with the ak and sk read back from
					// preferences.
					saveUserData(loginID, password, userInfo, needInit);

					initAllTables(needInit);

					// 解析孩子信息
					JSONArray childSimpleArray = new JSONArray();
					List<UserInfo> selectChildList = new ArrayList<UserInfo>();
					// getChildList returns an empty array on any network or parse failure, and
					// this method reports that as a failure to get the children.
					JSONArray childArray = getChildList();
					if (childArray.length() > 0) {
						for (int i = 0; i < childArray.length(); i++) {
							JSONObject childObject = childArray.getJSONObject(i);

							String childCode = getJSONString(childObject,
									"studentCode");
							String childName = getJSONString(childObject,
									"studentName");
							// Sex is fixed to "男", so the blank-picture fallback below always
							// picks Local:boy.
							String sex = "男";
							String birthdayTempStr = getJSONString(childObject,
									"studentBirthday");
							String birthday = "";
							if (MyUtils.isBlank(birthdayTempStr)) {
								birthday = "";
							} else {
								// Keeps the date part of a "date time" value, so "2016-09-01
								// 00:00:00" becomes "2016-09-01".
								birthday = birthdayTempStr.split(" ")[0];
							}
							String headImgUrl = "Local:boy";
							try {
								headImgUrl = getJSONString(childObject,
										"studentHeadPic");
								if (MyUtils.isBlank(headImgUrl)) {
									if (sex.equals("男")) {
										headImgUrl = "Local:boy";
									} else {
										headImgUrl = "Local:girl";
									}
								}
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}

							String signature = "";
							String yktNum = "";
							String watchSN = "";
							String watchPhone = "";
							String classCode = getJSONString(childObject,
									"classCode");
							String className = getJSONString(childObject,
									"className");
							String schoolCode = getJSONString(childObject,
									"schoolCode");
							String schoolName = getJSONString(childObject,
									"schoolName");
							int flowerCnt = 0;
							int starCnt = 0;
							int integral = 0;

							// 是否为监护人
							int isMaster = childObject.getInt("isMaster");
							// 与孩子的关系
							int relativeType = childObject
									.getInt("relativeType");
							String tempRelativeName = childObject
									.get("relativeCustomName") + "";
							String relativeName = "";
							// A blank custom name, or "其他", is shown as "家长".
							if (MyUtils.isBlank(tempRelativeName)
									|| tempRelativeName.equals("其他")) {
								relativeName = "家长";
							} else {
								relativeName = tempRelativeName;
							}
							// 备注：0-是否为监护人，1-与孩子关系,2-自定义关系名称
							String remark = isMaster + ":" + relativeType + ":"
									+ relativeName;

							// The remark packs the guardian flag, the relation type and the
							// relation name as "isMaster:relativeType:relativeName", for example
							// "1:2:家长". ChildRelativeModify later splits it on ":" to keep the
							// first field. The student row is written with "||" and this remark.
							addStudentInfo(childCode, childName, sex, headImgUrl,
									birthday, "", signature, yktNum, watchSN,
									watchPhone, classCode, className, "", "",
									schoolCode, schoolName, flowerCnt, starCnt,
									integral, "||", remark);

							// 增加班级聊天
							addGroupInfo(classCode, className, 11,
									userInfo.getString("UserMobile"), 1,
									childName + "的" + relativeName, "");

							// Each child also gets a class group chat of type 11, named for this
							// user as the child's name joined to the relation name. The compact
							// object built here is what ChildArray stores and what DataInit,
							// ContactsRefresh and ChildGetList read back, so its keys must match
							// theirs.
							JSONObject childSimpleObject = new JSONObject();
							childSimpleObject.put("ChildCode", childCode);
							childSimpleObject.put("ChildName", childName);
							childSimpleObject.put("ClassCode", classCode);
							childSimpleObject.put("ClassName", className);
							childSimpleObject.put("SchoolCode", schoolCode);
							childSimpleObject.put("SchoolName", schoolName);
							childSimpleObject.put("Birthday", birthday);
							childSimpleObject.put("YktNum", yktNum);
							childSimpleObject.put("WatchSN", watchSN);
							childSimpleObject.put("WatchPhone", watchPhone);
							childSimpleObject.put("HeadImgUrl", headImgUrl);
							childSimpleObject.put("FlowerCount", flowerCnt);
							childSimpleObject.put("StarCount", starCnt);
							childSimpleObject.put("Integral", integral);
							childSimpleObject.put("Remark", remark);

							// Adds EnableBabyOnline with one blocking request per child, so login
							// takes longer with more children.
							ChildFeatureInit(childSimpleObject);

							childSimpleArray.put(childSimpleObject);

							// 增加当前选中孩子数据
							UserInfo item = new UserInfo();
							// The selection item's ID is the list index, not the child code. Only
							// the first child, at index 0, is saved as current and pre-checked.
							item.setID(i + "");
							item.setName(childName + "——" + schoolName);
							item.setHeadImgUrl(headImgUrl);

							if (i == 0) {

								saveCurChildInfo(childCode, childName,
										classCode, className, schoolCode,
										schoolName, birthday, watchSN,
										watchPhone, headImgUrl, flowerCnt,
										starCnt, integral,
										childSimpleObject
												.getBoolean("EnableBabyOnline"),
										remark);

								item.setCheck(true);
							}

							selectChildList.add(item);
						}

						// These are two separate edits. ChildCount always equals the length of the
						// ChildArray written next.
						MyUtils.getSharedPreference(service).edit()
								.putInt("ChildCount", childSimpleArray.length())
								.commit();
						MyUtils.getSharedPreference(service).edit()
								.putString("ChildArray", childSimpleArray.toString())
								.commit();

						result.put("ChildCount", childSimpleArray.length());
						result.put("SelectChildList", selectChildList);

						result.put("Result", 0);
						result.put("ErrMsg", "登录成功");
					} else {
						MyUtils.getSharedPreference(service).edit().putBoolean("AutoLogin", false).commit();
						result.put("ErrMsg", "获取孩子信息失败");
					}
				} else {
					result.put("ErrMsg", "获取用户信息失败");
				}
			} else {
				// 返回错误信息
				result.put("ErrMsg", rootObject.getString("message"));
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Maps the server user object onto the local key names. code, name, mobile, ak and sk are
	 * required; if one is missing, the JSONException yields null, which parseLoginResult reports
	 * as a failure to get user info. UserType is fixed to 2 and Sex to "男".
	 */
	protected JSONObject parseUserData(JSONObject jsonObject) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("UserCode", jsonObject.getString("code"));
			object.put("UserName", jsonObject.getString("name"));
			object.put("UserType", 2);
			String sex = "男";
			object.put("Sex", sex);

			String headImgUrl = "Local:man";
			try {
				headImgUrl = getJSONString(jsonObject, "headPic");
				if (MyUtils.isBlank(headImgUrl)) {
					if (sex.equals("男")) {
						headImgUrl = "Local:boy";
					} else {
						headImgUrl = "Local:girl";
					}
				} else {
					// A remote picture is fetched in the background into USER_DATA_HEAD under its
					// last path segment, and the substring keeps the leading slash: a URL ending
					// in "/p/a.jpg" gives "/a.jpg". Values starting with "Local:" are not
					// downloaded.
					if (!headImgUrl.startsWith("Local:")) {
						String picName = headImgUrl
								.substring(headImgUrl.lastIndexOf("/"));
						downloadFileAsync(headImgUrl,
								Common_Define.USER_DATA_HEAD + picName);
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
			object.put("HeadImageUrl", headImgUrl);
			object.put("UserMobile", jsonObject.getString("mobile"));
			object.put("ak", jsonObject.getString("ak"));
			object.put("sk", jsonObject.getString("sk"));
		} catch (JSONException e) {
			MyExceptionHelper.printStackTrace(e);
			object = null;
		}

		return object;
	}

	/**
	 * Writes the current child to the CurChildInfo preference as one JSON string, replacing the
	 * previous one; login, ChildSwitch and the picture and relation edits all rely on this key. It
	 * returns true once commit has been called, without checking commit's own result.
	 */
	protected boolean saveCurChildInfo(String childCode, String childName,
			String classCode, String className, String schoolCode,
			String schoolName, String birthday, String watchSN,
			String watchPhone, String headImgUrl, int flowerCnt, int starCnt,
			int integral, boolean enableBabyOnline, String remark) {
		boolean result = false;

		try {
			JSONObject curChildInfo = new JSONObject();
			curChildInfo.put("ChildCode", childCode);
			curChildInfo.put("ChildName", childName);
			curChildInfo.put("ClassCode", classCode);
			curChildInfo.put("ClassName", className);
			curChildInfo.put("SchoolCode", schoolCode);
			curChildInfo.put("SchoolName", schoolName);
			curChildInfo.put("Birthday", birthday);
			curChildInfo.put("WatchSN", watchSN);
			curChildInfo.put("WatchPhone", watchPhone);

			curChildInfo.put("HeadImgUrl", headImgUrl);
			curChildInfo.put("FlowerCount", flowerCnt);
			curChildInfo.put("StarCount", starCnt);
			curChildInfo.put("Integral", integral);
			curChildInfo.put("EnableBabyOnline", enableBabyOnline);
			curChildInfo.put("Remark", remark);

			MyUtils.getSharedPreference(service).edit().putString("CurChildInfo", curChildInfo.toString())
					.commit();

			result = true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Rebuilds the teacher contacts and notice data for every child in ChildArray. It always
	 * reports Result 0, because the helpers catch their own network failures. A school shared by
	 * two children has NoticeInit run once per child.
	 */
	public Map<String, Object> DataInit() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 0);

		try {
			String childArrayStr = MyUtils.getSharedPreference(service).getString(
					"ChildArray", "");
			if (!MyUtils.isBlank(childArrayStr)) {
				JSONArray childArray = new JSONArray(childArrayStr);

				for (int i = 0; i < childArray.length(); i++) {
					JSONObject childObject = childArray.getJSONObject(i);
					TeacherInit(childObject.getString("ChildCode"),
							childObject.getString("ChildName"),
							childObject.getString("SchoolCode"),
							childObject.getString("SchoolName"),
							childObject.getString("ClassCode"),
							childObject.getString("ClassName"));

					NoticeInit(childObject.getString("SchoolCode"),
							childObject.getString("SchoolName"), true);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Adds EnableBabyOnline to the child object. The flag is set to false first so that any
	 * failure leaves it false, and it turns true only when the response's "statu" field is 0. The
	 * local result map is never returned.
	 */
	private void ChildFeatureInit(JSONObject childObject) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		try {
			childObject.put("EnableBabyOnline", false);

			// 查询宝贝在线功能是否开通
			List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
			postParam.add(new BasicNameValuePair("methodType", "5"));
			postParam.add(new BasicNameValuePair("studentCode", childObject
					.getString("ChildCode")));
			postParam.add(new BasicNameValuePair("schoolCode", childObject
					.getString("SchoolCode")));

			String response = MyHttpUtils.httpPost(
					Common_Define.APP_GET_API_URL, postParam);

			MyLogger.d(DEBUG, TAG, "FeatureInit, response=" + response);

			if (!MyUtils.isBlank(response)
					&& new JSONObject(response).getInt("statu") == 0) {
				childObject.put("EnableBabyOnline", true);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	// 联系人相关
	public Map<String, Object> ContactsRefresh() {
		// Drops and recreates the contact table, then refetches the teachers for every stored
		// child. Because the table is cleared first, a failed refresh leaves fewer contacts, or
		// none. Result 0 is set even when single teacher requests fail, since TeacherInit catches
		// its own errors.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			deleteContactTable();
			createContactTable();

			String childArrayStr = MyUtils.getSharedPreference(service).getString(
					"ChildArray", "");
			if (!MyUtils.isBlank(childArrayStr)) {
				JSONArray childArray = new JSONArray(childArrayStr);

				for (int i = 0; i < childArray.length(); i++) {
					JSONObject childObject = childArray.getJSONObject(i);
					TeacherInit(childObject.getString("ChildCode"),
							childObject.getString("ChildName"),
							childObject.getString("SchoolCode"),
							childObject.getString("SchoolName"),
							childObject.getString("ClassCode"),
							childObject.getString("ClassName"));
				}
			}

			result.put("Result", 0);
			result.put("ErrMsg", "更新完成");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			result.put("ErrMsg", "更新失败，请重试");
		}

		return result;
	}

	/**
	 * Fetches the teacher list for one class and adds each teacher to the contact table. ts here
	 * is in milliseconds since the epoch. The signed text is "ts=…&ak=…&classCode=…&sk=…"; sk goes
	 * into the MD5 but is not sent as a parameter.
	 */
	private void TeacherInit(String childCode, String childName,
			String schoolCode, String schoolName, String classCode,
			String className) {
		try {
			String ts = new Date().getTime() + "";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");
			String queryString = "ts=" + ts + "&ak=" + ak + "&classCode="
					+ classCode + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);
			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);
			params.addQueryStringParameter("classCode", classCode);

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.GET, Common_Define.SERVICE_API_PATH
							+ "teacher/list", params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "TeacherInit, response=" + response);

			JSONObject rootObject = new JSONObject(response);

			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				JSONArray jsonArray = rootObject.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					String userCode = jsonObject.getString("teacherCode");
					String userName = jsonObject.getString("name");
					int userType = 1;
					String sex = "男";
					String birthday = "";
					String headImgUrl = jsonObject.getString("headPic");
					String signature = "";
					String userMobile = jsonObject.getString("mobile");
					String shortMobile = "";

					// privilegeFlag 0 stores the course name as Work. Any other value stores
					// "班主任", which ContactsGetList and XiangCeRequestPhoto search for.
					int privilegeFlag = jsonObject.getInt("privilegeFlag");
					String work = privilegeFlag == 0 ? jsonObject
							.getString("courseName") : "班主任";
					String remark = childCode;

					addContactInfo(userCode, userName, userType, sex,
							headImgUrl, birthday, userMobile, signature,
							shortMobile, classCode, className, "", "", "",
							schoolCode, schoolName, work, remark);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * Notices are loaded before alerts, and both get the same school code and bParent flag.
	 */
	public void NoticeInit(String schoolCode, String schoolName, boolean bParent) {
		// 初始化通知列表
		initNoticeList(schoolCode, bParent);

		// 初始化温馨提示列表
		initAlertList(schoolCode, schoolName, bParent);
	}

	/**
	 * Queues a notice reply instead of sending it, so Result 0 means the task was accepted, not
	 * that the server received it. Nothing is queued when the UserCode preference is blank.
	 * ImageList in param is replaced by a fresh list, which is empty when the caller gave none, so
	 * the task always finds a list.
	 */
	public Map<String, Object> NoticeReply(Map<String, Object> param,
			boolean bParent) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		try {
			String sendCode = MyUtils.getSharedPreference(service).getString("UserCode",
					"");

			if (!MyUtils.isBlank(sendCode)) {
				List<PictureInfo> imageList = new ArrayList<PictureInfo>();
				if (param.get("ImageList") != null) {
					imageList
							.addAll((List<PictureInfo>) param.get("ImageList"));
				}

				// 将通知加入任务队列
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				param.put("ImageList", imageList);
				taskList.add(new ServiceTask(ServiceTaskDefine.NOTICE_REPLYING, param));
				TaskService.AddToTaskQuene(false, taskList);

				result.put("Result", 0);
				result.put("ErrMsg", "请求已提交,后台发送中...");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Lists the teachers: head teachers first, then the rest, each group ordered by SortLetter. A
	 * non-blank ChildCode limits both queries to contacts whose Remark equals that code. Result
	 * stays 5 when no contact matches.
	 */
	public Map<String, Object> ContactsGetList(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		Cursor cr = null;
		List<ContactInfo> list = new ArrayList<ContactInfo>();

		String childCode = param.get("ChildCode") + "";
		String condition = "";
		String[] args = null;

		if (!MyUtils.isBlank(childCode)) {
			// The ? placeholder keeps ChildCode out of the SQL text. args stays null when no child
			// filter applies.
			condition = "Remark=? AND ";
			args = new String[] { childCode };
		}

		// 第一步获取班主任
		cr = queryData("ContactTable1", condition + "Work='班主任'",
				"SortLetter ASC", "", args);

		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					ContactInfo contactInfo = parseContactInfo(cr);

					if (contactInfo != null) {
						list.add(contactInfo);
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if (cr != null) {
			cr.close();
		}

		// 第二步获取其他老师
		cr = queryData("ContactTable1", condition + "Work<>'班主任'",
				"SortLetter ASC", "", args);

		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					ContactInfo contactInfo = parseContactInfo(cr);

					if (contactInfo != null) {
						list.add(contactInfo);
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}
		if (cr != null) {
			cr.close();
		}

		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);
		}

		return result;
	}

	/**
	 * Fetches this parent's children. ts is in seconds, and the signed text is "ts=…&ak=…&sk=…".
	 * Any failure, or a message other than success, returns an empty array instead of throwing.
	 */
	private JSONArray getChildList() {
		JSONArray childArray = new JSONArray();

		try {
			String ts = (System.currentTimeMillis() / 1000) + "";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.GET, Common_Define.SERVICE_API_PATH
							+ "parent/childList", params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "getChildList, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				childArray = rootObject.getJSONArray("result");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return childArray;
	}

	// 孩子相关
	public Map<String, Object> ChildGetList() {
		// Builds the child list from ChildArray and checks the child whose code matches
		// CurChildInfo. A missing or unreadable CurChildInfo or ChildArray aborts the whole method
		// with Result 5 and no List. A child entry that lacks a key is skipped on its own. List is
		// returned even when empty, but Result becomes 0 only when it has entries.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		try {
			String curChildCode = new JSONObject(MyUtils.getSharedPreference(
					service).getString("CurChildInfo", "")).getString("ChildCode");

			List<StudentInfo> list = new ArrayList<StudentInfo>();
			JSONArray childArray = new JSONArray(MyUtils.getSharedPreference(
					service).getString("ChildArray", ""));
			for (int i = 0; i < childArray.length(); i++) {
				JSONObject childObject = childArray.getJSONObject(i);

				try {
					StudentInfo studentInfo = new StudentInfo();
					studentInfo.setID(childObject.getString("ChildCode"));
					studentInfo.setName(childObject.getString("ChildName"));
					studentInfo.setClassCode(childObject.getString("ClassCode"));
					studentInfo.setClassName(childObject.getString("ClassName"));
					studentInfo.setSchoolCode(childObject.getString("SchoolCode"));
					studentInfo.setSchoolName(childObject.getString("SchoolName"));
					studentInfo.setBirthday(childObject.getString("Birthday"));
					studentInfo.setYktNum(childObject.getString("YktNum"));
					studentInfo.setWatchSN(childObject.getString("WatchSN"));
					studentInfo.setWatchPhone(childObject.getString("WatchPhone"));
					studentInfo.setHeadImgUrl(childObject.getString("HeadImgUrl"));
					studentInfo.setFlowerCount(childObject.getInt("FlowerCount"));
					studentInfo.setStarCount(childObject.getInt("StarCount"));
					studentInfo.setIntegral(childObject.getInt("Integral"));
					studentInfo.enableBabyOnline(childObject
							.getBoolean("EnableBabyOnline"));
					studentInfo.setRemark(childObject.getString("Remark"));

					// 标记当前选中的孩子
					if (studentInfo.getID().equals(curChildCode)) {
						studentInfo.setCheck(true);
					}

					list.add(studentInfo);
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}

			result.put("List", list);
			if (list.size() > 0) {
				result.put("Result", 0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Reads one student row by code. When several rows match, the last one is returned; when none
	 * does, Result stays 6.
	 */
	public Map<String, Object> ChildGetInfo(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		String childCode = param.get("StudentCode") + "";
		Cursor cr = queryData("StudentTable", "UserCode='" + childCode + "'",
				"", "");

		if (cr != null && cr.getCount() > 0) {
			while (cr.moveToNext()) {
				try {
					result.put("Result", 0);
					result.put("Data", parseStudentInfo(cr));
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		}

		return result;
	}

	/**
	 * Makes the given StudentInfo the current child by rewriting CurChildInfo. ChildArray and the
	 * database are left unchanged. A missing StudentInfo leaves Result 6.
	 */
	public Map<String, Object> ChildSwitch(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);

		StudentInfo childInfo = (StudentInfo) param.get("StudentInfo");
		try {
			if (saveCurChildInfo(childInfo.getID(), childInfo.getName(),
					childInfo.getClassCode(), childInfo.getClassName(),
					childInfo.getSchoolCode(), childInfo.getSchoolName(),
					childInfo.getBirthday(), childInfo.getWatchSN(),
					childInfo.getWatchPhone(), childInfo.getHeadImgUrl(),
					childInfo.getFlowerCount(), childInfo.getStarCount(),
					childInfo.getIntegral(), childInfo.isBabyOnlineEnabled(),
					childInfo.getRemark())) {
				result.put("Result", 0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Uploads a new head picture for a child. On success it updates three copies: CurChildInfo,
	 * the matching ChildArray entry and the StudentTable row. The local file is then copied into
	 * USER_DATA_HEAD under the server's file name, and the original is deleted. ErrMsg keeps its
	 * default when the server refuses.
	 */
	public Map<String, Object> ChildHeadModify(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String studentCode = param.get("ChildCode") + "";

			String ts = (System.currentTimeMillis() / 1000) + "";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("headPic", new File(param.get("FilePath")
					+ ""));
			params.addBodyParameter("studentCode", studentCode);

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, Common_Define.SERVICE_API_PATH
							+ "parent/uploadChildHeadPic", params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "ChildHeadModify, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				try {
					// The result field holds the new picture URL. A blank value skips every local
					// update and leaves Result 6.
					String headImageUrl = rootObject.getString("result");
					if (!MyUtils.isBlank(headImageUrl)) {
						SharedPreferences preference = MyUtils
								.getSharedPreference(service);

						// 更新当前孩子信息
						JSONObject curChildInfo = new JSONObject(
								preference.getString("CurChildInfo", ""));
						curChildInfo.put("HeadImgUrl", headImageUrl);
						preference.edit()
								.putString("CurChildInfo", curChildInfo.toString())
								.commit();

						// 更新孩子列表
						JSONArray childArray = new JSONArray(
								preference.getString("ChildArray", ""));
						// Only the first entry with this code is changed, because the loop stops
						// there.
						for (int i = 0; i < childArray.length(); i++) {
							if (childArray.getJSONObject(i)
									.getString("ChildCode").equals(studentCode)) {
								childArray.getJSONObject(i).put("HeadImgUrl",
										headImageUrl);
								break;
							}
						}
						preference.edit()
								.putString("ChildArray", childArray.toString())
								.commit();

						// 更新数据库
						updateData("StudentTable", "HeadImgUrl='"
								+ escapeSqlLiteral(headImageUrl) + "'", "UserCode='"
								+ escapeSqlLiteral(studentCode) + "'");

						// 将头像复制到头像目录
						MyFileHelper.copyFile(
								param.get("FilePath") + "",
								Common_Define.USER_DATA_HEAD
										+ headImageUrl.substring(headImageUrl
												.lastIndexOf("/")), true);
						MyFileHelper.deleteFile(param.get("FilePath") + "");
						MyImageUtils.deleteLastImage(service);

						result.put("Result", 0);
						result.put("ErrMsg", "修改成功");
						result.put("HeadImgUrl", headImageUrl);
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Asks the server to link another parent, given by mobile number and relation type, to the
	 * child. Nothing is stored locally, and Result 0 reflects only the server's success message.
	 */
	public Map<String, Object> ChildRelativeAdd(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String ts = (System.currentTimeMillis() / 1000) + "";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("studentCode", param.get("ChildCode") + "");
			params.addBodyParameter("parentMobile", param.get("ParentMobile")
					+ "");
			params.addBodyParameter("relateType", param.get("RelativeType")
					+ "");

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, Common_Define.SERVICE_API_PATH
							+ "parent/addRelateParent", params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "ChildRelativeAdd, response=" + response);

			if (new JSONObject(response).getString("message")
					.equalsIgnoreCase("success")) {
				try {
					result.put("Result", 0);
					result.put("ErrMsg", "添加成功");
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Changes this parent's relation to the child on the server. On success it rewrites the remark
	 * in CurChildInfo, in ChildArray and in StudentTable.
	 */
	public Map<String, Object> ChildRelativeModify(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String studentCode = param.get("ChildCode") + "";

			String ts = (System.currentTimeMillis() / 1000) + "";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("studentCode", studentCode);
			params.addBodyParameter("relativeName", param.get("RelativeName")
					+ "");
			params.addBodyParameter("relativeType", param.get("RelativeType")
					+ "");

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, Common_Define.SERVICE_API_PATH
							+ "parent/updateRelativeName", params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "ChildRelativeModify, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				try {
					SharedPreferences preference = MyUtils
							.getSharedPreference(service);

					// 备注：0-是否为监护人，1-与孩子关系,2-自定义关系名称
					JSONObject curChildInfo = new JSONObject(
							preference.getString("CurChildInfo", ""));
					// The first remark field, the guardian flag, is kept and the other two are
					// replaced. For example, "1:2:家长" with RelativeType 3 and RelativeName "奶奶"
					// becomes "1:3:奶奶".
					String oldRemark = curChildInfo.getString("Remark");
					String[] temp = oldRemark.split(":");
					String newRemark = temp[0] + ":"
							+ param.get("RelativeType") + ":"
							+ param.get("RelativeName");
					curChildInfo.put("Remark", newRemark);
					preference.edit()
							.putString("CurChildInfo", curChildInfo.toString())
							.commit();

					// 更新孩子列表
					JSONArray childArray = new JSONArray(preference.getString(
							"ChildArray", ""));
					for (int i = 0; i < childArray.length(); i++) {
						if (childArray.getJSONObject(i).getString("ChildCode")
								.equals(studentCode)) {
							childArray.getJSONObject(i).put("Remark", newRemark);
							break;
						}
					}
					preference.edit()
							.putString("ChildArray", childArray.toString())
							.commit();

					// 更新数据库
					updateData("StudentTable", "Remark='"
							+ escapeSqlLiteral(newRemark) + "'",
							"UserCode='" + escapeSqlLiteral(studentCode) + "'");

					result.put("Result", 0);
					result.put("ErrMsg", "修改成功");
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Builds two default adverts, each with its image URL and cache file set to "Local:" followed
	 * by the drawable resource id.
	 */
	public static List<AdvertInfo> AdvertGetMainDefault() {
		List<AdvertInfo> advertList = new ArrayList<AdvertInfo>();

		// 第一张
		AdvertInfo advertInfo = new AdvertInfo();
		advertInfo.setImageUrl("Local:" + R.drawable.banner_default1);
		advertInfo.setCacheFile("Local:" + R.drawable.banner_default1);
		advertList.add(advertInfo);
		// 第二张
		advertInfo = new AdvertInfo();
		advertInfo.setImageUrl("Local:" + R.drawable.banner_default2);
		advertInfo.setCacheFile("Local:" + R.drawable.banner_default2);
		advertList.add(advertInfo);

		return advertList;
	}

	// 主界面相关MainActivity
	public Map<String, Object> MainGetModelStatus() {
		// Always returns Result 5 with no other data.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		return result;
	}

	/**
	 * Builds the fixed main-screen entries. The calendar and child album entries carry the current
	 * child's code and name as JSON model parameters. A child object without ChildCode or
	 * ChildName makes getString throw, which leaves Result 5 with no List. curUserInfo is not
	 * read.
	 */
	public static Map<String, Object> MainGetList(JSONObject curUserInfo,
			JSONObject curChildInfo) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		try {
			List<FaXianInfo> list = new ArrayList<FaXianInfo>();

			// 一、家长中心
			FaXianInfo info1 = new FaXianInfo();
			info1.setID("2000");
			info1.setName("家长中心");
			info1.setDisplayMode(1);
			info1.setIsDisplay(1);
			info1.setParentID("0");
			info1.setTargetUrl("Local:Notice2");
			info1.setIconUrl("Local:" + R.drawable.icon_main_notice2);
			list.add(info1);

			// 二、沟通
			FaXianInfo info2 = new FaXianInfo();
			info2.setID("2001");
			info2.setName("沟通");
			info2.setDisplayMode(1);
			info2.setIsDisplay(1);
			info2.setParentID("0");
			info2.setTargetUrl("Local:Chat");
			info2.setIconUrl("Local:" + R.drawable.icon_main_chat);
			list.add(info2);

			// 三、考勤
			FaXianInfo info3 = new FaXianInfo();
			info3.setID("2002");
			info3.setName("日历");
			info3.setDisplayMode(1);
			info3.setIsDisplay(1);
			info3.setParentID("0");
			info3.setTargetUrl("Local:KaoQin_Student");
			info3.setIconUrl("Local:" + R.drawable.icon_main_kaoqin);
			JSONObject modelParams = new JSONObject();
			modelParams.put("StudentCode", curChildInfo.getString("ChildCode"));
			modelParams.put("StudentName", curChildInfo.getString("ChildName"));
			info3.setModelParams(modelParams.toString());
			list.add(info3);

			// 四、宝宝相册
			FaXianInfo info4 = new FaXianInfo();
			info4.setID("2003");
			info4.setName("宝宝相册");
			info4.setDisplayMode(1);
			info4.setIsDisplay(1);
			info4.setParentID("0");
			info4.setTargetUrl("Local:XiangCe_Child");
			info4.setIconUrl("Local:" + R.drawable.icon_main_xiangce_child);
			JSONObject modelParams2 = new JSONObject();
			modelParams2
					.put("StudentCode", curChildInfo.getString("ChildCode"));
			modelParams2
					.put("StudentName", curChildInfo.getString("ChildName"));
			info4.setModelParams(modelParams2.toString());
			list.add(info4);

			// 五、沙箱课程
			FaXianInfo info5 = new FaXianInfo();
			info5.setID("2004");
			info5.setName("沙箱课程");
			info5.setDisplayMode(1);
			info5.setIsDisplay(1);
			info5.setParentID("0");
			info5.setTargetUrl("Local:ShaYou");
			info5.setIconUrl("Local:" + R.drawable.icon_main_shayou);
			list.add(info5);

			if (list.size() > 0) {
				result.put("List", list);

				result.put("Result", 0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	// 二级列表相关FaXianFragment、FuWuFragment、CommunityFragment、ZiYuanFragment
	public static Map<String, Object> FaXianGetList(JSONObject curUserInfo,
			JSONObject curChildInfo) {
		// Builds the secondary child features: leave records, class album, growth file and
		// baby-online. Each entry gets the child, school and class values its screen needs. The
		// baby-online entry is added whatever EnableBabyOnline holds, and curUserInfo is not read.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		try {
			List<FaXianInfo> list = new ArrayList<FaXianInfo>();

			// 一、请假记录
			FaXianInfo info1 = new FaXianInfo();
			info1.setID("3001");
			info1.setName("请假记录");
			info1.setDisplayMode(1);
			info1.setIsDisplay(1);
			info1.setParentID("0");
			info1.setTargetUrl("Local:QingJiaList_Student");
			info1.setIconUrl("Local:" + R.drawable.icon_qingjia_list);
			JSONObject modelParams1 = new JSONObject();
			modelParams1
					.put("ChildCode", curChildInfo.getString("ChildCode"));
			modelParams1
					.put("ChildName", curChildInfo.getString("ChildName"));
			modelParams1.put("SchoolCode",
					curChildInfo.getString("SchoolCode"));
			modelParams1.put("ClassCode", curChildInfo.getString("ClassCode"));
			info1.setModelParams(modelParams1.toString());
			list.add(info1);

			// 二、班级相册
			FaXianInfo info2 = new FaXianInfo();
			info2.setID("3002");
			info2.setName("班级相册");
			info2.setDisplayMode(1);
			info2.setIsDisplay(1);
			info2.setParentID("0");
			info2.setTargetUrl("Local:XiangCe_Class");
			info2.setIconUrl("Local:" + R.drawable.icon_xiangce_class);
			JSONObject modelParams2 = new JSONObject();
			modelParams2.put("ClassCode", curChildInfo.getString("ClassCode"));
			modelParams2.put("ClassName", curChildInfo.getString("ClassName"));
			info2.setModelParams(modelParams2.toString());
			list.add(info2);

			// 三、成长档案
			FaXianInfo info3 = new FaXianInfo();
			info3.setID("3003");
			info3.setName("成长档案");
			info3.setDisplayMode(1);
			info3.setIsDisplay(1);
			info3.setParentID("0");
			info3.setTargetUrl("Local:Growth");
			info3.setIconUrl("Local:" + R.drawable.icon_growth);
			JSONObject modelParams3 = new JSONObject();
			modelParams3
					.put("ChildCode", curChildInfo.getString("ChildCode"));
			modelParams3
					.put("ChildName", curChildInfo.getString("ChildName"));
			modelParams3.put("SchoolCode",
					curChildInfo.getString("SchoolCode"));
			modelParams3.put("ClassCode", curChildInfo.getString("ClassCode"));
			info3.setModelParams(modelParams3.toString());
			list.add(info3);

			// 四、宝贝在线
			FaXianInfo info4 = new FaXianInfo();
			info4.setID("3004");
			info4.setName("宝贝在线");
			info4.setDisplayMode(1);
			info4.setIsDisplay(1);
			info4.setParentID("0");
			info4.setTargetUrl("Local:BabyOnline");
			info4.setIconUrl("Local:" + R.drawable.icon_babyonline);
			JSONObject modelParams4 = new JSONObject();
			modelParams4
					.put("ChildCode", curChildInfo.getString("ChildCode"));
			modelParams4
					.put("ChildName", curChildInfo.getString("ChildName"));
			modelParams4.put("SchoolCode",
					curChildInfo.getString("SchoolCode"));
			modelParams4
					.put("SchoolName", curChildInfo.getString("SchoolName"));
			modelParams4.put("ClassCode", curChildInfo.getString("ClassCode"));
			modelParams4.put("ClassName", curChildInfo.getString("ClassName"));
			info4.setModelParams(modelParams4.toString());
			list.add(info4);

			if (list.size() > 0) {
				result.put("List", list);

				result.put("Result", 0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public static Map<String, Object> FuWuGetList(JSONObject curUserInfo,
			JSONObject curChildInfo) {
		// Builds two service entries whose targets carry the user code, the child code and
		// type=parent as query values. DisplayMode is 2 here, as for every entry in this file
		// whose target is an http address, while Local: targets use 1.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		try {
			List<FaXianInfo> list = new ArrayList<FaXianInfo>();

			// 一、短信直达包
			FaXianInfo info1 = new FaXianInfo();
			info1.setID("5001");
			info1.setName("消息短信直达包");
			info1.setDisplayMode(2);
			info1.setIsDisplay(1);
			info1.setParentID("0");
			info1.setTargetUrl("http://www.shop-service.example/buy/sms_index?user_code="
					+ curUserInfo.get("UserCode") + "&student_code="
					+ curChildInfo.get("ChildCode") + "&type=parent");
			info1.setIconUrl("Local:" + R.drawable.icon_fuwu_sms);
			list.add(info1);

			// 二、亲情电话包
			FaXianInfo info2 = new FaXianInfo();
			info2.setID("5002");
			info2.setName("亲情电话包");
			info2.setDisplayMode(2);
			info2.setIsDisplay(1);
			info2.setParentID("0");
			info2.setTargetUrl("http://www.shop-service.example/buy/telqq_index?user_code="
					+ curUserInfo.get("UserCode")
					+ "&student_code="
					+ curChildInfo.get("ChildCode") + "&type=parent");
			info2.setIconUrl("Local:" + R.drawable.icon_fuwu_tel);
			list.add(info2);

			if (list.size() > 0) {
				result.put("List", list);

				result.put("Result", 0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public static Map<String, Object> CommunityGetList(JSONObject curUserInfo,
			JSONObject curChildInfo) {
		// Builds the community entries. The first two open fixed article columns chosen by
		// columnId; the third carries the child, user and school codes plus the user's mobile and
		// name in its query.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		try {
			List<FaXianInfo> list = new ArrayList<FaXianInfo>();

			// 一、家园共育
			FaXianInfo info1 = new FaXianInfo();
			info1.setID("6001");
			info1.setName("家园共育");
			info1.setDisplayMode(2);
			info1.setIsDisplay(1);
			info1.setParentID("0");
			info1.setTargetUrl("http://www.app-service.example/Service/List?columnId=54&columnName=%E5%AE%B6%E5%9B%AD%E5%85%B1%E8%82%B2");
			info1.setIconUrl("Local:" + R.drawable.icon_jiayuangongyu);
			info1.setDescription("幼儿园希望家长知道的事");
			list.add(info1);

			// 二、家长课堂
			FaXianInfo info2 = new FaXianInfo();
			info2.setID("6002");
			info2.setName("家长课堂");
			info2.setDisplayMode(2);
			info2.setIsDisplay(1);
			info2.setParentID("0");
			info2.setTargetUrl("http://www.app-service.example/Service/List?columnId=39&columnName=%E5%AE%B6%E9%95%BF%E8%AF%BE%E5%A0%82");
			info2.setIconUrl("Local:" + R.drawable.icon_jiazhangketang);
			info2.setDescription("帮助孩子更好地成长");
			list.add(info2);

			// 三、沙箱课程
			FaXianInfo info3 = new FaXianInfo();
			info3.setID("6003");
			info3.setName("沙箱课程");
			info3.setDisplayMode(2);
			info3.setIsDisplay(1);
			info3.setParentID("0");
			info3.setTargetUrl("http://www.app-service.example/SandboxGameApp/ParentsIndex?studentCode="
					+ curChildInfo.get("ChildCode")
					+ "&mobile="
					+ curUserInfo.get("UserMobile")
					+ "&parentName="
					+ curUserInfo.get("UserName")
					+ "&parentCode="
					+ curUserInfo.get("UserCode")
					+ "&schoolCode="
					+ curChildInfo.get("SchoolCode"));
			info3.setIconUrl("Local:" + R.drawable.icon_shaxiang_community);
			info3.setDescription("帮助父母走近孩子的心灵");
			list.add(info3);

			if (list.size() > 0) {
				result.put("List", list);

				result.put("Result", 0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	public static Map<String, Object> ZiYuanGetList(JSONObject curUserInfo,
			JSONObject curChildInfo) {
		// Builds two entries with fixed column links; neither argument is read.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		try {
			List<FaXianInfo> list = new ArrayList<FaXianInfo>();

			// 一、睡前故事
			FaXianInfo info1 = new FaXianInfo();
			info1.setID("7001");
			info1.setName("睡前故事");
			info1.setDisplayMode(2);
			info1.setIsDisplay(1);
			info1.setParentID("0");
			info1.setTargetUrl("http://www.app-service.example/Service/List?columnId=52&columnName=%E7%9D%A1%E5%89%8D%E6%95%85%E4%BA%8B");
			info1.setIconUrl("Local:" + R.drawable.icon_ziyuan_story);
			info1.setDescription("小故事，伴随孩子进入甜蜜梦乡");
			list.add(info1);

			// 二、亲子小游戏
			FaXianInfo info2 = new FaXianInfo();
			info2.setID("7002");
			info2.setName("亲子小游戏");
			info2.setDisplayMode(2);
			info2.setIsDisplay(1);
			info2.setParentID("0");
			info2.setTargetUrl("http://www.app-service.example/Service/List?columnId=50&columnName=%E4%BA%B2%E5%AD%90%E5%B0%8F%E6%B8%B8%E6%88%8F");
			info2.setIconUrl("Local:" + R.drawable.icon_ziyuan_game);
			info2.setDescription("小游戏，让亲子互动更多一些");
			list.add(info2);

			if (list.size() > 0) {
				result.put("List", list);

				result.put("Result", 0);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	// 相册相关
	public Map<String, Object> XiangCeGetList_Child(Map<String, Object> param) {
		// Returns up to ten child album items, newest first, in one of three modes chosen by
		// LastAlbumItemID. "-1" refreshes from the server and then reads the first page. "0" reads
		// the cache and asks the server only when the cache is empty. Any other value reads the
		// page older than LastAlbumItemTime and asks the server when nothing older is cached. A
		// successful full fetch records AlbumUpdate_<child code> in the private preferences.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 5);

		// 第一步判断是刷新还是取下一页
		result.put("LastAlbumItemID", param.get("LastAlbumItemID"));
		String childCode = param.get("StudentCode") + "";
		String lastAlbumItemID = param.get("LastAlbumItemID") + "";
		String lastAlbumItemTime = param.get("LastAlbumItemTime") + "";
		Cursor cr_detail = null;

		List<XiangCeResInfo> list = new ArrayList<XiangCeResInfo>();

		// The comparisons are on text, so a missing LastAlbumItemID becomes "null" and takes the
		// next-page branch.
		if (lastAlbumItemID.equals("-1")) {
			// -1：整个相册的更新
			// 先获取网络数据
			if (getXiangCeList_Child(param)) {
				// 更新缓存标识
				MyUtils.getPrivatePreference(service)
						.edit()
						.putString("AlbumUpdate_" + childCode,
								MyTimeHelper.getCurTime()).commit();
			}

			// 整个相册的更新
			// 取数据库数据
			cr_detail = queryData("XiangCe_Child", "BindCode='" + childCode
					+ "'", "CreateTime DESC", "0,10");
			// The limit "0,10" means offset 0 and ten rows, so every mode returns at most ten
			// items.
			if (cr_detail != null && cr_detail.getCount() > 0) {
				while (cr_detail.moveToNext()) {
					try {
						XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

						if (item != null) {
							list.add(item);
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}
		} else if (lastAlbumItemID.equals("0")) {
			// 第一次进入的界面的获取，先看缓存数据，缓存不存在的情况下才去网络获取

			// 取数据库数据
			cr_detail = queryData("XiangCe_Child", "BindCode='" + childCode
					+ "'", "CreateTime DESC", "0,10");
			if (cr_detail != null && cr_detail.getCount() > 0) {
				while (cr_detail.moveToNext()) {
					try {
						XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

						if (item != null) {
							list.add(item);
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			} else {
				// The empty cursor is closed before cr_detail is reused for the second query.
				if (cr_detail != null) {
					cr_detail.close();
				}
				// 获取网络数据
				if (getXiangCeList_Child(param)) {
					// 更新缓存标识
					MyUtils.getPrivatePreference(service)
							.edit()
							.putString("AlbumUpdate_" + childCode,
									MyTimeHelper.getCurTime()).commit();
				}

				// 取数据库数据
				cr_detail = queryData("XiangCe_Child", "BindCode='" + childCode
						+ "'", "CreateTime DESC", "0,10");
				if (cr_detail != null && cr_detail.getCount() > 0) {
					while (cr_detail.moveToNext()) {
						try {
							XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

							if (item != null) {
								list.add(item);
							}
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}
				}
			}
		} else {
			// 下一页查询
			cr_detail = queryData("XiangCe_Child", "BindCode='" + childCode
					+ "' AND CreateTime<'" + lastAlbumItemTime + "'",
					"CreateTime DESC", "0,10");
			// CreateTime is compared as text, so "2016-09-01 08:00:00" sorts before "2016-09-02
			// 07:00:00" only because both share the same layout.
			if (cr_detail != null && cr_detail.getCount() > 0) {
				while (cr_detail.moveToNext()) {
					try {
						XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

						if (item != null) {
							list.add(item);
						}
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			} else {
				// 获取网络数据
				if (getXiangCeList_Child(param)) {
					// The empty cursor is replaced only after a successful fetch. When the fetch
					// fails, the list stays empty and "没有更多数据了" is returned.
					if (cr_detail != null) {
						cr_detail.close();
					}
					cr_detail = queryData("XiangCe_Child", "BindCode='"
							+ childCode + "' AND CreateTime<'"
							+ lastAlbumItemTime + "'", "CreateTime DESC",
							"0,10");
					if (cr_detail != null && cr_detail.getCount() > 0) {
						while (cr_detail.moveToNext()) {
							try {
								XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

								if (item != null) {
									list.add(item);
								}
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
				}

			}
		}

		// Closes the last open cursor of whichever branch ran.
		if (cr_detail != null) {
			cr_detail.close();
		}

		// 此时可以获取数据集
		if (list.size() > 0) {
			result.put("Result", 0);
			result.put("List", list);

			// A forced refresh reports "已更新" whether or not it found items. The other modes report
			// "无数据" for an empty first load and "没有更多数据了" for an empty next page.
			if (lastAlbumItemID.equals("-1")) {
				result.put("ErrMsg", "已更新");
			}
		} else {
			if (lastAlbumItemID.equals("-1")) {
				result.put("ErrMsg", "已更新");
			} else if (lastAlbumItemID.equals("0")) {
				result.put("ErrMsg", "无数据");
			} else {
				result.put("ErrMsg", "没有更多数据了");
			}
		}

		return result;
	}

	/**
	 * Fetches child album items from the server and writes them into XiangCe_Child under the
	 * student code, returning true once the result array has been processed. ts is the fixed text
	 * "1". A blank, "-1" or "0" LastAlbumItemID asks for the newest items and replaces the
	 * student's cached rows; any other value is sent as childAlbumItemId.
	 */
	public boolean getXiangCeList_Child(Map<String, Object> param) {
		boolean result = false;

		try {
			String ts = "1";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);

			String sn = "";
			String queryString = "";
			String studentCode = param.get("StudentCode") + "";
			String lastAlbumItemID = param.get("LastAlbumItemID") + "";
			params.addQueryStringParameter("studentCode", studentCode);
			if (MyUtils.isBlank(lastAlbumItemID)
					|| lastAlbumItemID.equals("-1")
					|| lastAlbumItemID.equals("0")) {
				// The signed text lists the parameters in the order they are sent, with sk last,
				// for example "ts=1&ak=A&studentCode=S1&sk=K" before hashing.
				queryString = "ts=" + ts + "&ak=" + ak + "&studentCode="
						+ studentCode + "&sk=" + sk;
				sn = MyUtils.getMd5Value(queryString);
			} else {
				params.addQueryStringParameter("childAlbumItemId",
						lastAlbumItemID);
				queryString = "ts=" + ts + "&ak=" + ak + "&studentCode="
						+ studentCode + "&childAlbumItemId=" + lastAlbumItemID
						+ "&sk=" + sk;
				sn = MyUtils.getMd5Value(queryString);
			}

			params.addQueryStringParameter("sn", sn);

			ResponseStream responseStream = mHttpUtils.sendSync(HttpRequest.HttpMethod.GET,
					Common_Define.SERVICE_API_PATH + "childAlbum/list", params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "XiangCeGetList_Child, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				// 如果是更新整个相册的话，先删除数据库数据
				if (MyUtils.isBlank(lastAlbumItemID)
						|| lastAlbumItemID.equals("-1")
						|| lastAlbumItemID.equals("0")) {
					// 删除数据库数据
					deleteData("XiangCe_Child", "BindCode='"
							+ studentCode + "'");
				}

				// 添加返回数据到数据库
				// 判断是否有result结果
				if (!response.endsWith("\"result\":null}")) {
					// A response ending in "result":null} skips parsing and returns false. On a
					// full refresh the student's rows were already deleted above, so none are
					// cached afterwards.
					JSONArray jsonArray = rootObject.getJSONArray("result");
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject jsonObject = jsonArray.getJSONObject(i);

							// 添加相册信息
							XiangCeResInfo resInfo = new XiangCeResInfo();
							resInfo.setID(jsonObject.get("id") + "");
							resInfo.setContent(jsonObject.get("title") + "");

							resInfo.setCreateTime(MyTimeHelper
									.formatTimeStr(jsonObject
											.get("uploadTime") + ""));

							resInfo.setUserCode("");
							// replace("null", "") turns the text of a JSON null into an empty
							// string.
							String sendTeacherName = (jsonObject
									.get("teacherName") + "").replace("null",
									"");
							String sendParentName = (jsonObject
									.get("parentName") + "").replace("null", "");
							String sendUserName = "";
							String sendUserHeadPic = "";
							// A teacher name, when present, is shown as the sender; the parent
							// name is stored as AddUserName in both branches.
							if (!MyUtils.isBlank(sendTeacherName)) {
								sendUserName = sendTeacherName;
								sendUserHeadPic = (jsonObject
										.get("teacherHeadPic") + "").replace(
										"null", "");

								resInfo.setAddUserName(sendParentName);
							} else {
								sendUserName = sendParentName;
								sendUserHeadPic = (jsonObject
										.get("parentHeadPic") + "").replace(
										"null", "");

								resInfo.setAddUserName(sendParentName);
							}
							resInfo.setUserName(sendUserName);
							// A remote head picture is downloaded in the background under
							// USER_DATA_HEAD with its last path segment. Without one, the
							// Local:man avatar is used.
							if (!MyUtils.isBlank(sendUserHeadPic)
									&& !sendUserHeadPic.equals(null)) {
								String picName = sendUserHeadPic
										.substring(sendUserHeadPic
												.lastIndexOf("/"));
								downloadFileAsync(sendUserHeadPic,
										Common_Define.USER_DATA_HEAD + picName);
								resInfo.setUserHead(sendUserHeadPic);
							} else {
								resInfo.setUserHead("Local:man");
							}
							resInfo.setOpenFlag(jsonObject
									.getInt("isClassAlbum"));
							resInfo.setShareLink(jsonObject.get("shareLink")
									+ "");
							// optInt gives 0 when likeCount is missing, whereas a missing
							// isClassAlbum makes getInt throw and drops the whole item.
							resInfo.setGoodCount(jsonObject.optInt("likeCount"));

							// 添加相册多媒体文件到数据库
							if (jsonObject.has("images")
									&& jsonObject.get("images") != null) {
								try {
									JSONArray fileArray = jsonObject
											.getJSONArray("images");
									for (int j = 0; j < fileArray.length(); j++) {
										try {
											JSONObject fileObject = fileArray
													.getJSONObject(j);
											ResFileInfo file = new ResFileInfo();
											file.setID(fileObject.get("id") + "");

											String fileUrl = fileObject
													.get("imageUrl") + "";
											if (!MyUtils.isBlank(fileUrl)) {
												file.setFileUrl(fileUrl);

												String fileName = fileUrl
														.substring(
																fileUrl.lastIndexOf("/") + 1);
												file.setFileName(fileName);

												// getFileType decides how a file is handled locally.
												// Type 4 (image) records cache and thumbnail paths
												// but downloads only the thumbnail. Type 2 (audio)
												// downloads the full file. Type 1 (video) and any
												// other type only record a cache path.
												int fileType = MyFileHelper
														.getFileType(fileUrl);
												if (fileType == 4) {
													// 图片
													String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
															+ "/"
															+ fileName;

													file.setCacheFile(cacheFilePath);

													// 缩略图
													String thumbFileUrl = fileObject
															.get("imageThumbUrl")
															+ "";
													file.setThumbUrl(thumbFileUrl);
													// lastIndexOf keeps the slash, so the thumbnail path
													// is USER_DATA_XIANGCE followed by "/name" from the
													// URL.
													String thumbFilePath = Common_Define.USER_DATA_XIANGCE
															+ thumbFileUrl
																	.substring(thumbFileUrl
																			.lastIndexOf("/"));
													file.setThumbFile(thumbFilePath);
													// 下载缩略图
													downloadFileAsync(
															thumbFileUrl,
															thumbFilePath);
												} else if (fileType == 2) {
													// 音频
													fileType = 2;
													String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
															+ "/"
															+ fileName;
													file.setCacheFile(cacheFilePath);

													// 下载文件
													downloadFileAsync(fileUrl,
															cacheFilePath);
												} else if (fileType == 1) {
													// 视频
													String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
															+ "/"
															+ fileName;
													file.setCacheFile(cacheFilePath);
												} else {
													// 不明文件
													String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
															+ "/"
															+ fileName;
													file.setCacheFile(cacheFilePath);
												}
												file.setType(fileType);

												file.setShowFileName(fileName);
												file.setDescription(fileName);
												file.setResID(fileObject
														.get("itemId")
														+ "");

												resInfo.addFile(file);
											}
										} catch (Exception e) {
											MyExceptionHelper
													.printStackTrace(e);
										}
									}
								} catch (Exception e) {
									MyExceptionHelper.printStackTrace(e);
								}
							}

							// Each item is saved as soon as it is parsed; a failure in one item is
							// logged and the others continue.
							addXiangCeInfo("XiangCe_Child",
									studentCode, resInfo, "");
						} catch (Exception e) {
							MyExceptionHelper.printStackTrace(e);
						}
					}

					result = true;
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Deletes a whole child album item on the server, then locally on success. ItemID has the form
	 * "bindCode:itemId": for "S1:42" only "42" is sent, while the local row is deleted by the full
	 * "S1:42". position is echoed back for the caller's list. An ItemID without ":" throws on
	 * temp[1] and leaves Result 6.
	 */
	public Map<String, Object> XiangCeDelete_Child(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("position", param.get("position"));

		try {
			String[] temp = (param.get("ItemID") + "").split(":");
			String itemID = temp[1];
			String dstUrl = "";

			// ts is the fixed "1" here, so sn changes only when ak or sk change.
			String ts = "1";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("childAlbumItemId", itemID);
			dstUrl = Common_Define.SERVICE_API_PATH + "childAlbum/deleteItem";

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, dstUrl, params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "XiangCeDelete_Child, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				result.put("Result", 0);
				result.put("ErrMsg", "删除成功");

				// 删除数据库
				deleteData("XiangCe_Child", "ID='"
						+ param.get("ItemID") + "'");
			} else {
				result.put("ErrMsg", "删除失败");
			}

			result.put("ErrMsg", (rootObject.get("result") + ""));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Deletes some images from an item, sending every id in ImageIDList as a repeated imageIds
	 * body field. On success the cached item is saved again without those files. Result 0 is set
	 * before the local update, so a local failure still reports success.
	 */
	public Map<String, Object> XiangCeDeleteSub_Child(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String[] temp = (param.get("ItemID") + "").split(":");
			String bindCode = temp[0];
			String itemID = temp[1];
			String dstUrl = "";

			String ts = "1";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("childAlbumItemId", itemID);
			// A null ImageIDList throws here, before any request, and leaves Result 6.
			List<String> imageIDList = (List<String>) param.get("ImageIDList");
			for (String imageID : imageIDList) {
				params.addBodyParameter("imageIds", imageID);
			}

			dstUrl = Common_Define.SERVICE_API_PATH
					+ "childAlbum/deleteImage";

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, dstUrl, params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG,
					"XiangCeDeleteSub_Child, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				try {
					result.put("Result", 0);
					result.put("ErrMsg", "删除成功");

					Cursor cr_detail = queryData(
							"XiangCe_Child",
							"ID='" + param.get("ItemID") + "'", "", "");
					if (cr_detail != null && cr_detail.getCount() > 0) {
						while (cr_detail.moveToNext()) {
							try {
								XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

								// addXiangCeInfo gets the plain server id together with the bind
								// code, while the row was found by the composite
								// "bindCode:itemId".
								item.setID(itemID);
								// 删掉多媒体文件
								List<ResFileInfo> oldFileList = new ArrayList<ResFileInfo>();
								oldFileList.addAll(item.getFileList());

								// Copies the files aside, clears the item's list, and adds back,
								// in their old order, only the files whose ID is not in
								// ImageIDList.
								item.getFileList().clear();
								// 重新加入文件
								for (int i = 0; i < oldFileList.size(); i++) {
									ResFileInfo fileInfo = oldFileList.get(i);
									if (!imageIDList.contains(fileInfo.getID())) {
										item.addFile(fileInfo);
									}
								}

								addXiangCeInfo(
										"XiangCe_Child",
										bindCode, item, "");
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			} else {
				result.put("ErrMsg", "删除失败");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Changes an item's title on the server and, on success, stores the same text in the cached
	 * item. Result 0 is set before the local update, and when the row is not cached nothing is
	 * written locally.
	 */
	public Map<String, Object> XiangCeEditContent_Child(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String[] temp = (param.get("ItemID") + "").split(":");
			String bindCode = temp[0];
			String itemID = temp[1];
			String dstUrl = "";

			String ts = "1";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("title", param.get("Content") + "");
			params.addBodyParameter("childAlbumItemId", itemID);

			dstUrl = Common_Define.SERVICE_API_PATH + "childAlbum/updateItem";

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, dstUrl, params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG,
					"XiangCeEditContent_Child, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				try {
					result.put("Result", 0);
					result.put("ErrMsg", "修改成功");

					Cursor cr_detail = queryData(
							"XiangCe_Child",
							"ID='" + param.get("ItemID") + "'", "", "");
					if (cr_detail != null && cr_detail.getCount() > 0) {
						while (cr_detail.moveToNext()) {
							try {
								XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

								item.setID(itemID);
								item.setContent(param.get("Content") + "");

								addXiangCeInfo(
										"XiangCe_Child",
										bindCode, item, "");
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}

				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Creates an empty child album item on the server from the title and student code, and returns
	 * its id as ItemID. The text, photo, audio and video adders all call it first and go on only
	 * when it returns Result 0. ts is the current time in seconds.
	 */
	private Map<String, Object> xiangCeAddRecord_Child(
			Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String ts = (System.currentTimeMillis() / 1000) + "";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");

			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;

			// 调用API端创建记录
			String dstUrl = "";
			String sn = MyUtils.getMd5Value(queryString);

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("title", param.get("Content") + "");
			params.addBodyParameter("studentCode",
					param.get("StudentCode") + "");
			dstUrl = Common_Define.SERVICE_API_PATH + "childAlbum/addItem";

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, dstUrl, params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG,
					"xiangCeAddRecord_Child, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				try {
					// A success reply without result.itemId still leaves Result 6, because the
					// lookup throws before Result is set.
					result.put("ItemID", rootObject.getJSONObject("result").get(
							"itemId")
							+ "");
					result.put("Result", 0);
					result.put("ErrMsg", "记录创建成功");
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Adds a text-only item. Once the server record exists, it is cached with the current user as
	 * both author and adder and with the current time. After saving under the plain id, the
	 * returned Data gets the ID "studentCode:itemId", the form the delete and edit methods expect.
	 */
	public Map<String, Object> XiangCeAddText_Child(Map<String, Object> param) {
		Map<String, Object> result = xiangCeAddRecord_Child(param);

		int res = (int) result.get("Result");
		if (res == 0) {

			// 添加到本地数据库
			String studentCode = param.get("StudentCode") + "";
			XiangCeResInfo resInfo = new XiangCeResInfo();
			resInfo.setID(result.get("ItemID") + "");
			resInfo.setUserCode(MyUtils.getSharedPreference(service).getString(
					"UserCode", ""));
			resInfo.setUserName(MyUtils.getSharedPreference(service).getString(
					"UserName", ""));

			resInfo.setAddUserCode(MyUtils.getSharedPreference(service)
					.getString("UserCode", ""));
			resInfo.setAddUserName(MyUtils.getSharedPreference(service)
					.getString("UserName", ""));

			resInfo.setContent(param.get("Content") + "");
			resInfo.setCreateTime(MyTimeHelper.getCurTime());
			addXiangCeInfo("XiangCe_Child", studentCode,
					resInfo, "");

			resInfo.setID(studentCode + ":" + resInfo.getID());

			result.put("Data", resInfo);
		}

		return result;
	}

	/**
	 * Adds a photo item. Each picked image is re-encoded into the album cache and given a small
	 * thumbnail, and the item is cached at once with these local paths. The upload is queued as
	 * XIANGCE_CHILD_FILE_ADDING with FileType 4, and XiangCeFileAdding_Child later replaces the
	 * file list with the server's copies.
	 */
	public Map<String, Object> XiangCeAddPhoto_Child(Map<String, Object> param) {
		Map<String, Object> result = xiangCeAddRecord_Child(param);

		int res = (int) result.get("Result");
		try {
			if (res == 0) {
				// 添加到本地数据库
				String bindCode = param.get("StudentCode") + "";
				XiangCeResInfo resInfo = new XiangCeResInfo();
				resInfo.setID(result.get("ItemID") + "");
				resInfo.setUserCode(MyUtils.getSharedPreference(service)
						.getString("UserCode", ""));
				resInfo.setUserName(MyUtils.getSharedPreference(service)
						.getString("UserName", ""));

				resInfo.setAddUserCode(MyUtils.getSharedPreference(service)
						.getString("UserCode", ""));
				resInfo.setAddUserName(MyUtils.getSharedPreference(service)
						.getString("UserName", ""));

				resInfo.setContent(param.get("Content") + "");
				resInfo.setCreateTime(MyTimeHelper.getCurTime());

				// 在后台挂起一个文件异步传输的过程，带进度条
				List<ResFileInfo> fileList = (List<ResFileInfo>) param.get("FileList");
				final List<ResFileInfo> picList = new ArrayList<ResFileInfo>();
				for (int i = 0; i < fileList.size(); i++) {
					ResFileInfo fileInfo = fileList.get(i);
					String srcFile = fileInfo.getCacheFile();
					String desFileName = fileInfo.getFileName();
					// A file outside the album cache is rewritten there as a JPEG scaled to fit
					// 1920x1920, while a file already there keeps its bytes. In both cases the
					// file URL and the cache path then point at the cache copy.
					String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE + "/"
							+ desFileName;
					// 如果需要移动文件
					if (!srcFile.equals(cacheFilePath)) {
						
						// chmod runs as a separate process that is started here and not waited
						// for.
						String[] command = { "chmod", "777", srcFile };
						ProcessBuilder builder = new ProcessBuilder(command);
						builder.start();
						MyPictureHelper.saveBitmap(cacheFilePath, MyPictureHelper.getPicFromLocal(srcFile, 1920, 1920),
								Bitmap.CompressFormat.JPEG, 100);
						
						fileInfo.setFileUrl(cacheFilePath);
						fileInfo.setCacheFile(cacheFilePath);
					} else {
						fileInfo.setFileUrl(cacheFilePath);
						fileInfo.setCacheFile(cacheFilePath);
					}

					// 在缓存夹产生缩略图
					String cacheFilePath_min = Common_Define.USER_DATA_XIANGCE + "/"
							+ desFileName;
					// The thumbnail name swaps ".jpg" for "_min.jpg", so "p1.jpg" becomes
					// "p1_min.jpg" in USER_DATA_XIANGCE. It is made from the original source file,
					// not from the re-encoded copy.
					cacheFilePath_min = cacheFilePath_min.replace(".jpg",
							"_min.jpg");
					MyPictureHelper.saveBitmap(cacheFilePath_min,
							MyPictureHelper.getPicFromLocal(srcFile, 400, 400),
							Bitmap.CompressFormat.JPEG, 100);

					fileInfo.setThumbUrl(cacheFilePath_min);
					fileInfo.setThumbFile(cacheFilePath_min);
					
					MyLogger.d(DEBUG, TAG,
							"XiangCeAddPhoto_Child, file=" + cacheFilePath);

					picList.add(fileInfo);
					resInfo.addFile(fileInfo);
				}
				
				// 开启后台传输功能
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> params = new HashMap<String, Object>();
				// The task's ItemID is "bindCode:itemId". XiangCeFileAdding_Child splits this
				// value and also uses it whole to find the cached row.
				params.put("ItemID", bindCode + ":" + (result.get("ItemID") + ""));
				params.put("FileType", 4);
				params.put("FileList", picList);
				taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_FILE_ADDING, params));
				TaskService.AddToTaskQuene(true, taskList);

				// 添加到本地数据库中
				result.put("Result", 0);
				result.put("ErrMsg", "已提交, 后台上传中...");

				// The local record is saved after queuing, under the plain server id; only then is
				// the returned Data's ID changed to the composite form.
				addXiangCeInfo("XiangCe_Child", bindCode,
						resInfo, "");

				resInfo.setID(bindCode + ":" + resInfo.getID());
				result.put("Data", resInfo);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Audio variant of the photo flow. A file outside the album cache is copied there unchanged,
	 * and the upload is queued with FileType 2. A file already in the cache keeps the paths it
	 * came with.
	 */
	public Map<String, Object> XiangCeAddAudio_Child(Map<String, Object> param) {
		Map<String, Object> result = xiangCeAddRecord_Child(param);

		int res = (int) result.get("Result");
		try {
			if (res == 0) {
				// 添加到本地数据库
				String bindCode = param.get("StudentCode") + "";
				XiangCeResInfo resInfo = new XiangCeResInfo();
				resInfo.setID(result.get("ItemID") + "");
				resInfo.setUserCode(MyUtils.getSharedPreference(service)
						.getString("UserCode", ""));
				resInfo.setUserName(MyUtils.getSharedPreference(service)
						.getString("UserName", ""));

				resInfo.setAddUserCode(MyUtils.getSharedPreference(service)
						.getString("UserCode", ""));
				resInfo.setAddUserName(MyUtils.getSharedPreference(service)
						.getString("UserName", ""));
				resInfo.setContent(param.get("Content") + "");
				resInfo.setCreateTime(MyTimeHelper.getCurTime());

				// 在后台挂起一个文件异步传输的过程，带进度条
				List<ResFileInfo> fileList = (List<ResFileInfo>) param.get("FileList");
				final List<ResFileInfo> audioList = new ArrayList<ResFileInfo>();
				for (int i = 0; i < fileList.size(); i++) {
					ResFileInfo fileInfo = fileList.get(i);
					String srcFile = fileInfo.getCacheFile();
					String desFileName = fileInfo.getFileName();
					String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE + "/"
							+ desFileName;
					// 如果需要移动文件
					if (!srcFile.equals(cacheFilePath)) {
						String[] command = { "chmod", "777", srcFile };
						ProcessBuilder builder = new ProcessBuilder(command);
						builder.start();

						MyFileHelper.copyFile(srcFile, cacheFilePath, false);

						fileInfo.setFileUrl(cacheFilePath);
						fileInfo.setCacheFile(cacheFilePath);
					}

					audioList.add(fileInfo);
					resInfo.addFile(fileInfo);
				}
				
				// 开启后台传输功能
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ItemID", bindCode + ":" + (result.get("ItemID") + ""));
				params.put("FileType", 2);
				params.put("FileList", audioList);
				taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_FILE_ADDING, params));
				TaskService.AddToTaskQuene(true, taskList);

				// 添加到本地数据库中
				result.put("Result", 0);
				result.put("ErrMsg", "已提交, 后台上传中...");

				addXiangCeInfo("XiangCe_Child", bindCode,
						resInfo, "");

				resInfo.setID(bindCode + ":" + resInfo.getID());
				result.put("Data", resInfo);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Video variant of the same flow, queued with FileType 1. Videos are copied as they are and
	 * get no thumbnail here.
	 */
	public Map<String, Object> XiangCeAddVideo_Child(Map<String, Object> param) {
		Map<String, Object> result = xiangCeAddRecord_Child(param);

		int res = (int) result.get("Result");
		try {
			if (res == 0) {
				// 添加到本地数据库
				String bindCode = param.get("StudentCode") + "";
				XiangCeResInfo resInfo = new XiangCeResInfo();
				resInfo.setID(result.get("ItemID") + "");
				resInfo.setUserCode(MyUtils.getSharedPreference(service)
						.getString("UserCode", ""));
				resInfo.setUserName(MyUtils.getSharedPreference(service)
						.getString("UserName", ""));

				resInfo.setAddUserCode(MyUtils.getSharedPreference(service)
						.getString("UserCode", ""));
				resInfo.setAddUserName(MyUtils.getSharedPreference(service)
						.getString("UserName", ""));
				resInfo.setContent(param.get("Content") + "");
				resInfo.setCreateTime(MyTimeHelper.getCurTime());

				// 在后台挂起一个文件异步传输的过程，带进度条
				List<ResFileInfo> fileList = (List<ResFileInfo>) param.get("FileList");
				final List<ResFileInfo> videoList = new ArrayList<ResFileInfo>();
				for (int i = 0; i < fileList.size(); i++) {
					ResFileInfo fileInfo = fileList.get(i);
					String srcFile = fileInfo.getCacheFile();
					String desFileName = fileInfo.getFileName();
					String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE + "/"
							+ desFileName;
					// 如果需要移动文件
					if (!srcFile.equals(cacheFilePath)) {
						String[] command = { "chmod", "777", srcFile };
						ProcessBuilder builder = new ProcessBuilder(command);
						builder.start();

						MyFileHelper.copyFile(srcFile, cacheFilePath, false);

						fileInfo.setFileUrl(cacheFilePath);
						fileInfo.setCacheFile(cacheFilePath);
					}

					videoList.add(fileInfo);
					resInfo.addFile(fileInfo);
				}
				
				// 开启后台传输功能
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("ItemID", bindCode + ":" + (result.get("ItemID") + ""));
				params.put("FileType", 1);
				params.put("FileList", videoList);
				taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_FILE_ADDING, params));
				TaskService.AddToTaskQuene(true, taskList);

				// 添加到本地数据库中
				result.put("Result", 0);
				result.put("ErrMsg", "已提交, 后台上传中...");

				addXiangCeInfo("XiangCe_Child", bindCode,
						resInfo, "");

				resInfo.setID(bindCode + ":" + resInfo.getID());
				result.put("Data", resInfo);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Runs from the XIANGCE_CHILD_FILE_ADDING task to upload the files of one album item. It
	 * reloads the cached item by "bindCode:itemId", clears its file list, uploads the files in
	 * order with sortNum 0, 1, 2…, and appends each file the server confirms. The item is saved
	 * once at the end, so failed uploads no longer appear in it. Result is 0 only when every file
	 * succeeded.
	 */
	public Map<String, Object> XiangCeFileAdding_Child(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String[] temp = (param.get("ItemID") + "").split(":");
			String bindCode = temp[0];
			String itemID = temp[1];
			String dstUrl = "";

			// 获取原来的数据
			XiangCeResInfo resInfo = null;
			Cursor cr_detail = queryData("XiangCe_Child",
					"ID='" + param.get("ItemID") + "'", "", "");
			if (cr_detail != null && cr_detail.getCount() > 0) {
				while (cr_detail.moveToNext()) {
					try {
						resInfo = parseXiangCeResInfo(cr_detail);

						resInfo.setID(itemID);
						// 先清空数据库中原来的文件数据的覆盖
						resInfo.getFileList().clear();
					} catch (Exception e) {
						MyExceptionHelper.printStackTrace(e);
					}
				}
			}

			// FileType picks the endpoint: 4 for images, 2 for audio, 1 for video. Any other value
			// sends nothing and counts as a failed file.
			int fileType = (int) param.get("FileType");
			List<ResFileInfo> fileList = (List<ResFileInfo>) param.get("FileList");
			int fileCnt = fileList.size();
			int successFile = 0;

			if (fileCnt > 0) {
				// 开启进度条
				showActionNotification(R.drawable.ic_launcher, "正在提交文件",
						"正在提交文件", "正在初始化...", null, 0);

				for (int i = 0; i < fileCnt; i++) {
					// The percentage passed is i*10, so for three files the bar shows 0, 10 and
					// 20.
					updateActionPercent(R.drawable.ic_launcher, "正在提交文件", i * 10,
							"正在上传文件" + (i + 1), null, 0);

					String ts = "1";
					String ak = MyUtils.getSharedPreference(service).getString("ak",
							"");
					String sk = MyUtils.getSharedPreference(service).getString("sk",
							"");
					String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
					String sn = MyUtils.getMd5Value(queryString);

					RequestParams params = new RequestParams();
					params.addQueryStringParameter("ts", ts);
					params.addQueryStringParameter("ak", ak);
					params.addQueryStringParameter("sn", sn);

					// Only the plain item id is sent, and the file goes in the itemImage part for
					// all three file types.
					params.addBodyParameter("itemId", itemID);
					params.addBodyParameter("sortNum", i + "");
					params.addBodyParameter("itemImage", new File(fileList.get(i)
							.getCacheFile()));

					ResponseStream responseStream = null;

					if (fileType == 4) {
						dstUrl = Common_Define.SERVICE_API_PATH
								+ "childAlbum/addItemImage";
						responseStream = mHttpUtils.sendSync(HttpRequest.HttpMethod.POST,
								dstUrl, params);
					} else if (fileType == 2) {
						dstUrl = Common_Define.SERVICE_API_PATH
								+ "childAlbum/addItemAudio";
						responseStream = mHttpUtils.sendSync(HttpRequest.HttpMethod.POST,
								dstUrl, params);
					} else if (fileType == 1) {
						dstUrl = Common_Define.SERVICE_API_PATH
								+ "childAlbum/addItemVideo";
						responseStream = mHttpUtils.sendSync(HttpRequest.HttpMethod.POST,
								dstUrl, params);
					}

					if (responseStream != null) {
						String response = responseStream.readString();

						MyLogger.d(DEBUG, TAG,
								"XiangCeAddFile_Sending, response=" + response);

						JSONObject rootObject = new JSONObject(response);
						if (rootObject.getString("message").equalsIgnoreCase(
								"success")) {
							successFile++;
							try {
								JSONObject fileObject = rootObject
										.getJSONObject("result");

								ResFileInfo file = new ResFileInfo();
								file.setID(fileObject.get("id") + "");

								// The server URL is read from imageUrl whatever the file type. A
								// blank one counts as a success but adds no file.
								String fileUrl = fileObject.get("imageUrl")
										+ "";

								if (!MyUtils.isBlank(fileUrl)) {
									file.setFileUrl(fileUrl);

									String fileName = fileUrl
											.substring(fileUrl.lastIndexOf("/") + 1);
									file.setFileName(fileName);

									if (fileType == 4) {
										// 图片
										String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
												+ "/" + fileName;
										file.setCacheFile(cacheFilePath);

										// 缩略图
										String thumbFileUrl = fileObject
												.get("imageThumbUrl") + "";
										file.setThumbUrl(thumbFileUrl);
										String thumbFilePath = Common_Define.USER_DATA_XIANGCE
												+ thumbFileUrl
														.substring(thumbFileUrl
																.lastIndexOf("/"));
										file.setThumbFile(thumbFilePath);

										// 下载缩略图
										downloadFileAsync(thumbFileUrl,
												thumbFilePath);
									} else if (fileType == 2) {
										// 音频
										fileType = 2;
										String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
												+ "/" + fileName;
										file.setCacheFile(cacheFilePath);

										// 下载音频
										downloadFileAsync(fileUrl,
												cacheFilePath);
									} else if (fileType == 1) {
										// 视频
										String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
												+ "/" + fileName;
										file.setCacheFile(cacheFilePath);
									} else {
										// 不明文件
										String cacheFilePath = Common_Define.USER_DATA_CACHE_XIANGCE
												+ "/" + fileName;
										file.setCacheFile(cacheFilePath);
									}
									file.setType(fileType);

									file.setShowFileName(fileName);
									file.setDescription(fileName);
									file.setResID(fileObject.get("itemId") + "");

									resInfo.addFile(file);
								}
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
				}

				// 更新数据库中的相册记录
				addXiangCeInfo("XiangCe_Child", bindCode,
						resInfo, "");

				// Waits two seconds per uploaded file before reporting success, so three files
				// hold this thread for six seconds.
				if (successFile == fileCnt) {
					// 保证缩略图下载完成
					Thread.sleep(successFile * 2000);

					result.put("Result", 0);
					result.put("ErrMsg", "上传成功");
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		// This runs after the catch, so the notification is hidden even when an exception ends the
		// upload early, and also when FileList was empty and none was shown.
		hideActionNotification();
		return result;
	}

	/**
	 * Asks through the server for a teacher to take photos of the child. status 1 means the
	 * request was accepted: the child's head teachers are looked up and sent a reminder. Otherwise
	 * a quota message is shown when prevUsed equals maxOfMonth, and any other refusal keeps
	 * "未知错误".
	 */
	public Map<String, Object> XiangCeRequestPhoto(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			String studentCode = param.get("StudentCode") + "";
			String studentName = param.get("StudentName") + "";

			String ts = "1";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;

			String dstUrl = "";
			String sn = MyUtils.getMd5Value(queryString);

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("classCode", param.get("ClassCode") + "");
			params.addBodyParameter("studentCode", studentCode);
			dstUrl = Common_Define.SERVICE_API_PATH + "classAlbum/askForPhoto";

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, dstUrl, params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG, "XiangCeRequestPhoto, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				JSONObject jsonObject = rootObject.getJSONObject("result");

				int maxCnt = jsonObject.getInt("maxOfMonth");
				int prevUsed = jsonObject.getInt("prevUsed");
				int status = jsonObject.getInt("status");
				if (status == 1) {
					result.put("Result", 0);
					result.put("ErrMsg", "请求已发送");

					List<String> targetList = new ArrayList<String>();
					// 找一下班主任
					String condition = "Remark=?";
					// Remark holds the child code written by TeacherInit, so this finds the head
					// teachers of this child's class. Their mobile numbers are the reminder
					// targets, and an empty list is still passed to alertSending.
					Cursor cr = queryData("ContactTable1", condition
							+ " AND Work='班主任'", "", "", studentCode);

					if (cr != null && cr.getCount() > 0) {
						while (cr.moveToNext()) {
							try {
								ContactInfo contactInfo = parseContactInfo(cr);

								if (contactInfo != null) {
									targetList
											.add(contactInfo.getUserMobile());
								}
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}

					// 向班主任发送提醒
					alertSending(targetList, "求照片", "老师, 请帮我们家 " + studentName
							+ " 拍张照片吧~^_^");
				} else {
					if (maxCnt == prevUsed) {
						result.put("ErrMsg", "本月请求次数已达到4次了哦~");
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Copies chosen class album images into the child's album through the form-post API with
	 * methodType 1, not the signed API. Image ids are joined with commas, so ["11","12"] gives
	 * "11,12". Success is recognised only by the message "正常", and a blank response leaves Result
	 * 6.
	 */
	public Map<String, Object> XiangCeSaveToChild(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("ErrMsg", "未知错误");

		try {
			List<BasicNameValuePair> postParam = new ArrayList<BasicNameValuePair>();
			postParam.add(new BasicNameValuePair("methodType", "1"));
			postParam.add(new BasicNameValuePair("parentCode",
					MyUtils.getSharedPreference(service)
							.getString("UserCode", "")));
			postParam.add(new BasicNameValuePair("studentCode", param
					.get("StudentCode") + ""));
			postParam.add(new BasicNameValuePair("title", param.get("Content")
					+ ""));

			List<String> imageIDList = (List<String>) param.get("ImageIDList");
			String imageIDs = "";
			for (String imageID : imageIDList) {
				if (!MyUtils.isBlank(imageIDs)) {
					imageIDs += ",";
				}
				imageIDs += imageID;
			}
			postParam.add(new BasicNameValuePair("imageList", imageIDs));

			String response = MyHttpUtils.httpPost(
					Common_Define.APP_GET_API_URL, postParam);

			MyLogger.d(DEBUG, TAG,
					"XiangCeSaveToChild, response=" + response);

			if (!MyUtils.isBlank(response)) {
				JSONObject rootObject = new JSONObject(response);

				if ((rootObject.get("message") + "").equals("正常")) {
					result.put("Result", 0);
					result.put("ErrMsg", "已收藏到宝宝相册");
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}

	/**
	 * Likes an item and updates the cached like count. The server's new count is compared with the
	 * GoodCount the caller passed. If it is unchanged, the like is refused as a repeat; otherwise
	 * Result 0 and the new count are returned, for example 5 becoming 6. GoodCount must be a boxed
	 * Integer, or the cast throws and leaves Result 6.
	 */
	public Map<String, Object> XiangCeAddGood_Child(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", 6);
		result.put("position", param.get("position"));

		try {
			String[] temp = (param.get("ItemID") + "").split(":");
			String bindCode = temp[0];
			String itemID = temp[1];
			String dstUrl = "";

			String ts = "1";
			String ak = MyUtils.getSharedPreference(service).getString("ak", "");
			String sk = MyUtils.getSharedPreference(service).getString("sk", "");
			String queryString = "ts=" + ts + "&ak=" + ak + "&sk=" + sk;
			String sn = MyUtils.getMd5Value(queryString);

			RequestParams params = new RequestParams();
			params.addQueryStringParameter("ts", ts);
			params.addQueryStringParameter("ak", ak);
			params.addQueryStringParameter("sn", sn);

			params.addBodyParameter("childAlbumItemId", itemID);
			dstUrl = Common_Define.SERVICE_API_PATH + "childAlbum/like";

			ResponseStream responseStream = mHttpUtils.sendSync(
					HttpRequest.HttpMethod.POST, dstUrl, params);
			String response = responseStream.readString();

			MyLogger.d(DEBUG, TAG,
					"XiangCeAddGood_Child, response=" + response);

			JSONObject rootObject = new JSONObject(response);
			if (rootObject.getString("message").equalsIgnoreCase("success")) {
				int oldCount = (int) param.get("GoodCount");
				int newCount = rootObject.getJSONObject("result").getInt(
						"likeCount");

				if (oldCount != newCount) {
					result.put("Result", 0);

					result.put("GoodCount", newCount);
					result.put("ErrMsg", "点赞成功");

					Cursor cr_detail = queryData(
							"XiangCe_Child",
							"ID='" + param.get("ItemID") + "'", "", "");
					if (cr_detail != null && cr_detail.getCount() > 0) {
						while (cr_detail.moveToNext()) {
							try {
								XiangCeResInfo item = parseXiangCeResInfo(cr_detail);

								item.setID(itemID);
								item.setGoodCount(newCount);

								addXiangCeInfo(
										"XiangCe_Child",
										bindCode, item, "");
							} catch (Exception e) {
								MyExceptionHelper.printStackTrace(e);
							}
						}
					}
				} else {
					result.put("ErrMsg", "不能重复点赞哦~");
				}
			} else {
				// On failure, the server's result text is passed back as ErrMsg.
				result.put("ErrMsg", rootObject.get("result") + "");
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		return result;
	}
}
