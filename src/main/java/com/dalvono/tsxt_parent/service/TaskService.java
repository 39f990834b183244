/*
 * Runs queued background work as a service: each ServiceTask goes to the shared ParentsDataMgr,
 * and results and chat events go to whichever screen is open. CommonTaskService gets the first try
 * at a task; anything it leaves unhandled falls into excuteCustomizeTask's switch. Login,
 * auto-login, upgrade and password hooks are overridden to delegate to the same manager.
 * Chat-server payloads arriving in onCustomizeHandler(String,int,byte[]) are only wrapped as new
 * tasks and re-queued, so their parsing happens later in ChatMsgGet or the PUSHMSG_GET case. The
 * on*() callbacks look up MainActivity or WelcomeActivity and call init or refresh, doing nothing
 * when the screen is not open.
 */
package com.dalvono.tsxt_parent.service;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Message;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.net.MyNetHelper;
import com.zalmerio.framework.service.ITaskServiceBase;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.activity.IActivity;
import com.zalmerio.framework.ui.activity.MyActivityManager;
import com.zalmerio.framework.utils.MyUtils;
import com.lidroid.xutils.exception.HttpException;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.service.CommonTaskService;
import com.ixvalia.common.service.ICommonTaskService;
import com.dalvono.tsxt_parent.MyInformationTypes;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.activity.WelcomeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskService extends
		CommonTaskService implements
		ICommonTaskService, ITaskServiceBase {
	private final static String TAG = ".TaskService";
	private final static boolean DEBUG = MyLogger.DEBUG;

	/**
	 * Set only in onCreate and read by every other method; being static, it is the one manager for
	 * all instances, so onCreate must run before any task is handled.
	 */
	private static ParentsDataMgr dataMgr = null;

	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate() {
		super.onCreate();

		MyLogger.e(DEBUG, TAG, "onCreate");

		dataMgr = ParentsDataMgr.getInstance(this);

		// Must follow the getInstance call, because this hands the manager to the base class
		// together with this object in both of its roles.
		initMidSchTaskService(this, this, dataMgr);
	}

	@Override
	public Object excuteCustomizeTask(ServiceTask task) {
		// The base class gets first pick; only a null result reaches the switch below, so an id
		// the base already handles is never dispatched twice.
		Object result = super.excuteCustomizeTask(task);

		if (result == null) {
			// Any exception from a data-manager call is printed and swallowed, leaving result
			// null, the same outcome as an id that reaches default.
			try {
				switch (task.getId()) {
				case ServiceTaskDefine.PUSHMSG_GET:
					// Concatenating with an empty string turns a missing Data entry into the text
					// "null" instead of a null reference.
					result = dataMgr.PushMsgGet("" + task.getParams().get(
							"Data"));
					break;

				case ServiceTaskDefine.NOTICE_REPLY:
					result = dataMgr.NoticeReply(task.getParams(), true);
					break;

				// Child
				case ServiceTaskDefine.XIANGCE_CHILD_GET_LIST:
					result = dataMgr.XiangCeGetList_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_DELETE:
					result = dataMgr.XiangCeDelete_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_DELETE_SUB:
					result = dataMgr.XiangCeDeleteSub_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_EDIT_CONTENT:
					result = dataMgr.XiangCeEditContent_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_ADD_GOOD:
					result = dataMgr.XiangCeAddGood_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_ADD_TEXT:
					result = dataMgr.XiangCeAddText_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_ADD_PHOTO:
					result = dataMgr.XiangCeAddPhoto_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_ADD_AUDIO:
					result = dataMgr.XiangCeAddAudio_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_ADD_VIDEO:
					result = dataMgr.XiangCeAddVideo_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CHILD_FILE_ADDING:
					result = dataMgr.XiangCeFileAdding_Child(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_REQUEST_ADD:
					result = dataMgr.XiangCeRequestPhoto(task.getParams());
					break;
				case ServiceTaskDefine.XIANGCE_CLASS_SAVE_TO_CHILD:
					result = dataMgr.XiangCeSaveToChild(task.getParams());
					break;
				// Child End

				case ServiceTaskDefine.CONTACTS_REFRESH:
					result = dataMgr.ContactsRefresh();
					break;
				case ServiceTaskDefine.CONTACTS_GET_LIST:
					result = dataMgr.ContactsGetList(task.getParams());
					break;
				case ServiceTaskDefine.MAIN_GET_MODUEL_STATUS:
					result = dataMgr.MainGetModelStatus();
					break;

				case ServiceTaskDefine.CHILD_GET_LIST:
					result = dataMgr.ChildGetList();
					break;
				case ServiceTaskDefine.CHILD_GET_INFO:
					result = dataMgr.ChildGetInfo(task.getParams());
					break;
				case ServiceTaskDefine.CHILD_SWITCH:
					result = dataMgr.ChildSwitch(task.getParams());
					break;
				case ServiceTaskDefine.CHILD_HEAD_MODIFY:
					result = dataMgr.ChildHeadModify(task.getParams());
					break;
				case ServiceTaskDefine.CHILD_RELATIVE_ADD:
					result = dataMgr.ChildRelativeAdd(task.getParams());
					break;
				case ServiceTaskDefine.CHILD_RELATIVE_MODIFY:
					result = dataMgr.ChildRelativeModify(task.getParams());
					break;

				case ServiceTaskDefine.QINGJIA_GET_LIST:
					result = dataMgr
							.QingJiaGetList_Student(task.getParams());
					break;
				case ServiceTaskDefine.QINGJIA_SEND_REQUEST:
					result = dataMgr.QingJiaAdd_Student(task.getParams());
					break;

				default:
					break;
				}
			} catch (Exception ex) {
				MyExceptionHelper.printStackTrace(ex);
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onMediaControl(Message msg) {
		Map<String, Object> params = (Map<String, Object>) msg.obj;
		// FileType must be present as an Integer; only the value 2 is forwarded, as a refresh of
		// MainActivity carrying the original what and obj.
		int type = (Integer) params.get("FileType");
		if (type == 2) {
			IActivity act = MyActivityManager.getInstance()
					.getActivityByName(MainActivity.class.getSimpleName());
			if (act != null) {
				act.refresh(msg.what, msg.obj);
			}
		}
	}

	@Override
	public Object CheckUpgrade(ServiceTask task) {
		Map<String, Object> params = new HashMap<String, Object>();

		// Ignores the task and always checks against this fixed package id with the value 2.
		return dataMgr.CheckUpgrade("com.dalvono.tsxt_parent", 2);
	}

	@Override
	public Object Login(Map<String, Object> params, boolean isFromService) {
		MyLogger.e(DEBUG, TAG, "Login");
		Map<String, Object> result = new HashMap<String, Object>();
		// Result starts as 6 and stays 6 on every failure path (no network, blank reply, any
		// exception); only parseLoginResult can replace it.
		result.put("Result", 6);

		if (MyNetHelper.isNetworkAvailable(this)) {
			try {
				// String concatenation makes a missing key the literal text "null" rather than a
				// null reference.
				String strLoginID = "" + params.get("LoginID");
				String strPassword = "" + params.get("Password");
				String strResult = dataMgr.login(strLoginID, strPassword);
				// A blank server reply counts as a failure and is never parsed.
				if (!MyUtils.isBlank(strResult)) {
					result = dataMgr.parseLoginResult(strLoginID, strPassword,
							strResult, isFromService);

					// Only a Result of 0 runs the follow-ups: chat login using UserMobile and
					// UserCode read from preferences, then IntegralQuery.
					if ((Integer) result.get("Result") == 0) {
						// The 11 here matches the fixed 11-byte sender prefix that
						// ChatQueryOffineMsg cuts from each offline record, so the two must change
						// together.
						byte maxLengthOfUserID = 11;
						dataMgr.ChatLogin(Common_Define.CHAT_SERVER_ADDRESS,
								Common_Define.CHAT_SERVER_PORT,
								maxLengthOfUserID, MyUtils
										.getSharedPreference(this).getString(
												"UserMobile", ""), MyUtils
										.getSharedPreference(this).getString(
												"UserCode", ""), this);

						dataMgr.IntegralQuery();
					}
				} else {
					result.put("ErrMsg", "登录失败,请检查网络连");
				}
			} catch (HttpException e) {
				result.put("ErrMsg", "网络不给力, 请重试~");
				MyExceptionHelper.printStackTrace(e);
			} catch (Exception ex) {
				MyExceptionHelper.printStackTrace(ex);
			}
		} else {
			result.put("ErrMsg", "无可用网络");
		}

		return result;
	}

	@Override
	public Object DataInit(ServiceTask task) {
		MyLogger.e(DEBUG, TAG, "DataInit");
		Map<String, Object> result = dataMgr.DataInit();

		List<ServiceTask> tasks = new ArrayList<ServiceTask>();
		// The offline-chat fetch is added as a separate queued task, not run inside DataInit.
		tasks.add(new ServiceTask(ServiceTaskDefine.CHAT_OFFLINE_CHAT_GET, null));
		AddToTaskQuene(true, tasks);

		return result;
	}

	@Override
	public Object QuitLogin(ServiceTask task) {
		MyLogger.e(DEBUG, TAG, "QuitLogin");
		Map<String, Object> result = dataMgr
				.QuitLogin(2);
		return result;
	}

	@Override
	public Object GetValidateCode(ServiceTask task) {
		MyLogger.e(DEBUG, TAG, "GetValidateCode");
		Map<String, Object> result = dataMgr.GetValidateCode(task.getParams(),
				2);
		return result;
	}

	@Override
	public Object ResetPassword(ServiceTask task) {
		MyLogger.e(DEBUG, TAG, "ResetPassword");
		Map<String, Object> result = dataMgr.ResetPassword(task.getParams(),
				2);
		return result;
	}

	@Override
	public Object ChangePassword(ServiceTask task) {
		MyLogger.e(DEBUG, TAG, "ChangePassword");
		Map<String, Object> result = dataMgr
				.ChangePassword(task.getParams());
		return result;
	}

	@Override
	public Object ClearCache(ServiceTask task) {
		MyLogger.e(DEBUG, TAG, "ClearCache");
		Map<String, Object> result = dataMgr.ClearData(task.getParams());
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object AutoLogin(Map<String, Object> params) {
		MyLogger.e(DEBUG, TAG, "AutoLogin");
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("Result", 6);

		// A network login happens only when the chat connection is down and a network exists;
		// otherwise the previous session is restored from SharedPreferences and success (0) is
		// reported without contacting the server.
		if (!dataMgr.isConnected()
				&& MyNetHelper.isNetworkAvailable(TaskService.this)) {
			result = (Map<String, Object>) Login(params, false);
		} else {
			// Set before reading preferences, so a JSON failure below is the only way this branch
			// reports 6.
			result.put("Result", 0);

			SharedPreferences sp = MyUtils.getSharedPreference(this);
			try {
				// Assigned before the parse, so it keeps the stored value even if parsing fails.
				Common_Define.CHAT_LOGIN_ID = sp.getString("LoginChatID", "");
				// A missing CurUserInfo yields an empty string, which JSONObject rejects with
				// JSONException; a missing UserCode does the same, and both end as Result 6.
				JSONObject jUserInfo = new JSONObject(sp.getString(
						"CurUserInfo", ""));
				dataMgr.initAllPaths(jUserInfo.getString("UserCode"));
				dataMgr.initAllTables(false);

				Common_Define.WATCH_SERVICE_TOKEN = sp.getString("WatchServiceToken", "");
			} catch (JSONException e) {
				e.printStackTrace();
				result.put("Result", 6);
			}
		}

		return result;
	}

	@Override
	public void onServiceReady(Message msg) {
		MyLogger.e(DEBUG, TAG, "onServiceReady");

		// Prefers MainActivity and falls back to WelcomeActivity, so the signal reaches whichever
		// is open; if neither is open the message is dropped.
		IActivity act = MyActivityManager.getInstance().getActivityByName(
				MainActivity.class.getSimpleName());
		if (act == null) {
			act = MyActivityManager.getInstance().getActivityByName(
					WelcomeActivity.class.getSimpleName());
		}

		if (act != null) {
			act.init(msg.what, msg.obj);
		}
	}

	@Override
	public void onCheckUpgrade(Message msg) {
		MyLogger.e(DEBUG, TAG, "onCheckUpgrade");

		// Uses the same MainActivity-then-WelcomeActivity lookup as onServiceReady.
		IActivity act = MyActivityManager.getInstance().getActivityByName(
				MainActivity.class.getSimpleName());
		if (act == null) {
			act = MyActivityManager.getInstance().getActivityByName(
					WelcomeActivity.class.getSimpleName());
		}

		if (act != null) {
			act.init(msg.what, msg.obj);
		}
	}

	@Override
	public void onLogin(Message msg) {
		MyLogger.e(DEBUG, TAG, "onLogin");
		// Login results go to MainActivity only, while onAutoLogin below targets WelcomeActivity
		// only.
		IActivity act = MyActivityManager.getInstance().getActivityByName(
				MainActivity.class.getSimpleName());
		if (act != null) {
			act.init(msg.what, msg.obj);
		}
	}

	@Override
	public void onAutoLogin(Message msg) {
		MyLogger.e(DEBUG, TAG, "onAutoLogin");
		IActivity act = MyActivityManager.getInstance().getActivityByName(
				WelcomeActivity.class.getSimpleName());
		if (act != null) {
			act.init(msg.what, msg.obj);
		}
	}

	@Override
	public void onCustomizeHandler(Message msg) {
		// Code 22 goes to init, the same call onKickOut makes; every other code goes to refresh on
		// MainActivity.
		switch (msg.what) {
		// kicked out
		case 22:
			IActivity act = MyActivityManager.getInstance().getActivityByName(
					MainActivity.class.getSimpleName());
			if (act != null) {
				act.init(msg.what, msg.obj);
			}
			break;

		default:
			act = MyActivityManager.getInstance().getActivityByName(
					MainActivity.class.getSimpleName());
			if (act != null) {
				act.refresh(msg.what, msg.obj);
			}
			break;
		}
	}

	@Override
	public void onKickOut() {
		MyLogger.e(DEBUG, TAG, "onKickOut");
		IActivity act = MyActivityManager.getInstance().getActivityByName(
				MainActivity.class.getSimpleName());
		if (act != null) {
			// Uses the same code 22 as the matching case in onCustomizeHandler(Message), so both
			// kick-out paths reach MainActivity.init the same way.
			act.init(22, null);
		}
	}

	@Override
	public void onDisconnect() {
		MyLogger.e(DEBUG, TAG, "onDisconnect");
		dataMgr.ChatReconnect();
	}

	@Override
	public void onFriendOnline(String userCode) {
		MyLogger.e(DEBUG, TAG, "onFriendOnline");
		IActivity act = MyActivityManager.getInstance().getActivityByName(
				MainActivity.class.getSimpleName());
		if (act != null) {
			// 24 here and 25 in onFriendOffline tell MainActivity which state changed; userCode is
			// the payload.
			act.refresh(24, userCode);
		}
	}

	@Override
	public void onFriendOffline(String userCode) {
		MyLogger.e(DEBUG, TAG, "onFriendOffline");
		IActivity act = MyActivityManager.getInstance().getActivityByName(
				MainActivity.class.getSimpleName());
		if (act != null) {
			act.refresh(25, userCode);
		}
	}

	@Override
	public void onReloginFinish() {
		MyLogger.e(DEBUG, TAG, "onReloginFinish");
		// After a relogin, both offline-message queries and the offline-info query are run again;
		// UserType defaults to 1 when it was never stored.
		dataMgr.QueryOfflineMsg(327);
		dataMgr.QueryOfflineMsg(328);

		dataMgr.QueryOfflineInfo(MyUtils.getSharedPreference(this).getInt(
				"UserType", 1));
	}

	@Override
	public Object ChatSendMsg(Map<String, Object> params) {
		return dataMgr.ChatSendMsg(params);
	}

	@Override
	public void ChatQueryOffineMsg() {
		// Drains offlineChatList, which case 102 of onCustomizeHandler fills, into one batch of
		// CHAT_MSG_GET tasks.
		if (offlineChatList.size() > 0) {
			List<ServiceTask> tQuene = new ArrayList<ServiceTask>();
			for (int i = 0; i < offlineChatList.size(); i++) {
				byte[] offlineChat = offlineChatList.get(i);
				MyLogger.d(DEBUG, TAG, new String(offlineChat));

				// first 11 bytes hold the sender's user ID, the rest is the message
				Map<String, Object> params = new HashMap<String, Object>();
				// A record shorter than 11 bytes makes this constructor throw. For a 30-byte
				// record, bytes 0 to 10 become SendUserID and copyOfRange(…, 11, 30) gives 19 data
				// bytes.
				params.put("SendUserID", new String(offlineChat, 0, 11));
				params.put("Data", Arrays.copyOfRange(offlineChat, 11, offlineChat.length));

				tQuene.add(new ServiceTask(ServiceTaskDefine.CHAT_MSG_GET, params));
			}

			AddToTaskQuene(true, tQuene);
			// Cleared after queueing, so the same records are not queued again on the next call.
			offlineChatList.clear();
		}
	}

	@Override
	public Object ChatMsgGet(ServiceTask task) {
		Object result = null;
		switch (task.getId()) {
		// Chat Message
		case ServiceTaskDefine.CHAT_MSG_GET: {
			Map<String, Object> params = task.getParams();
			String strSendUserID = "" + params.get("SendUserID");
			result = dataMgr.ChatMsgGet(strSendUserID, (byte[]) params
					.get("Data"));
			break;
		}

		case ServiceTaskDefine.CHAT_WATCH_MSG_GET: {
			Map<String, Object> params = task.getParams();
			result = dataMgr.WatchMsgGet((byte[]) params.get("Data"));
			break;
		}

		case ServiceTaskDefine.CHAT_GROUP_MSG_GET: {
			Map<String, Object> params = task.getParams();
			result = dataMgr.GroupMsgGet((byte[]) params.get("Data"));
			break;
		}

		default:
			break;
		}

		return result;
	}

	@Override
	public void onCustomizeHandler(String source, int type, byte[] detail) {
		MyLogger.d(MyLogger.DEBUG, TAG, "informationType=" + type);

		// Each recognised type copies its payload into a ServiceTask and queues it, so no parsing
		// happens in this callback; null or empty payloads are dropped.
		switch (type) {
		// Chat Message
		case 0: {
			MyLogger.d(DEBUG, TAG, "MyInformationTypes.Chat, sourceUserID="
					+ source);
			if (detail != null && detail.length > 0) {
				MyLogger.d(DEBUG, TAG, new String(detail));

				List<ServiceTask> tQuene = new ArrayList<ServiceTask>();

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("SendUserID", source);
				params.put("Data", detail);
				tQuene.add(new ServiceTask(ServiceTaskDefine.CHAT_MSG_GET, params));
				AddToTaskQuene(true, tQuene);
			}
			break;
		}

		case 101: {
			MyLogger.d(DEBUG, TAG, "MyInformationTypes.PushMessage");
			if (detail != null && detail.length > 0) {
				try {
					MyLogger.d(DEBUG, TAG, new String(detail));
					List<ServiceTask> tQuene = new ArrayList<ServiceTask>();

					Map<String, Object> params = new HashMap<String, Object>();
					// Only push payloads are decoded, as UTF-8, here; chat, watch and group
					// payloads stay as bytes for their handlers.
					params.put("Data", new String(detail, "UTF-8"));
					tQuene.add(new ServiceTask(ServiceTaskDefine.PUSHMSG_GET, params));
					AddToTaskQuene(true, tQuene);
				} catch (Exception e) {
					MyExceptionHelper.printStackTrace(e);
				}
			}
			break;
		}

		case 102: {
			MyLogger.d(DEBUG, TAG,
					"MyInformationTypes.OfflineChat, sourceUserID=" + source);
			if (detail != null && detail.length > 0) {
				// Offline chat is only buffered here; it becomes tasks later, when
				// ChatQueryOffineMsg runs.
				offlineChatList.add(detail);
			}
			break;
		}

		case 331: {
			MyLogger.d(DEBUG, TAG, "MyInformationTypes.WatchChat");
			if (detail != null && detail.length > 0) {
				MyLogger.d(DEBUG, TAG, new String(detail));

				List<ServiceTask> tQuene = new ArrayList<ServiceTask>();

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("Data", detail);
				tQuene.add(new ServiceTask(ServiceTaskDefine.CHAT_WATCH_MSG_GET, params));
				AddToTaskQuene(true, tQuene);
			}
			break;
		}

		case MyInformationTypes.ParentsGroupChat: {
			MyLogger.d(DEBUG, TAG, "MyInformationTypes.ParentsGroupChat");
			if (detail != null && detail.length > 0) {
				MyLogger.d(DEBUG, TAG, new String(detail));

				List<ServiceTask> tQuene = new ArrayList<ServiceTask>();

				Map<String, Object> params = new HashMap<String, Object>();
				params.put("Data", detail);
				tQuene.add(new ServiceTask(
						ServiceTaskDefine.CHAT_GROUP_MSG_GET, params));
				AddToTaskQuene(true, tQuene);
			}
			break;
		}

		default:
			break;
		}
	}
}
