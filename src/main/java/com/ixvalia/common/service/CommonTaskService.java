/*
 * Routes queued service tasks and chat-session calls to SchoolDataMgr and to the
 * ICommonTaskService callback. initMidSchTaskService stores both collaborators and hands this
 * object to the chat layer, so it must run before any task reaches excuteCustomizeTask. Task
 * dispatch lets ChatTaskService try first and falls back to the id switch only when the parent
 * returns null. Chat login fetches the chat server address over HTTP, saves it in shared
 * preferences and then opens the chat session through SchoolDataMgr.
 */
package com.ixvalia.common.service;

import android.content.SharedPreferences;

import com.zalmerio.chat.ChatTaskService;
import com.zalmerio.chat.IChatTaskService;
import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.net.MyJSONHelper;
import com.zalmerio.framework.service.ITaskServiceBase;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.SchoolDataMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonTaskService extends ChatTaskService implements IChatTaskService{
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static String TAG = ".CommonTaskService";
	/**
	 * Callback for sending messages and querying offline chat; it may be null, so
	 * ChatQueryOfflineMsg and ChatMsgSend check it before each call.
	 */
	private ICommonTaskService iCommonTaskService ;
	/**
	 * Does the work for every routed task and is used without null checks, so
	 * initMidSchTaskService must set it first.
	 */
	private SchoolDataMgr schoolDataMgr;
	/**
	 * Created empty in initMidSchTaskService and null before that call.
	 */
	protected List<byte[]> offlineChatList;
	
	protected void initMidSchTaskService(
			ITaskServiceBase _iTaskServiceBase, ICommonTaskService _iMidSchTaskService,
			SchoolDataMgr _schoolDataMgr) {
		iCommonTaskService = _iMidSchTaskService;
		schoolDataMgr = _schoolDataMgr;
		initChatTaskService(_iTaskServiceBase,this, _schoolDataMgr);
		offlineChatList = new ArrayList<byte[]>();
	}
	@Override
	public Object excuteCustomizeTask(ServiceTask task) {
		Object response = null;
		try {
			// The parent handles its own chat tasks first, and a non-null result skips the switch
			// entirely, so an id that clashed with an inherited one would never reach the cases
			// below.
			response = super.excuteCustomizeTask(task);
			if(null == response)
				switch (task.getId()) {
				case CommonServiceTaskDefine.STUDENT_GET_GPS:
					response = schoolDataMgr.StudentGetGPS(task.getParams());
					break;
				case CommonServiceTaskDefine.ADVERT_MAIN_GET_LIST:
					response = schoolDataMgr.AdvertGetList_Main();
					break;
				
				case CommonServiceTaskDefine.NOTICE_TYPE_UPDATE_STATUS:
					response = schoolDataMgr.NoticeTypeUpdateStatus(task
							.getParams());
					break;
				case CommonServiceTaskDefine.NOTICE_GET_TYPE:
					response = schoolDataMgr.NoticeGetType(task.getParams());
					break;
				case CommonServiceTaskDefine.NOTICE_GET_LIST:
					response = schoolDataMgr.NoticeGetList(task.getParams());
					break;
				case CommonServiceTaskDefine.NOTICE_UPDATE_STATUS:
					response = schoolDataMgr.NoticeUpdateStatus(task.getParams());
					break;
				case CommonServiceTaskDefine.NOTICE_SENDING:
					response = schoolDataMgr.NoticeSending(task.getParams());
					break;
				case CommonServiceTaskDefine.NOTICE_GET_SEND_LIST:
					response = schoolDataMgr.NoticeGetSendList(task.getParams());
					break;
				case CommonServiceTaskDefine.NOTICE_REPLYING:
					response = schoolDataMgr.NoticeReplying(task.getParams());
					break;
				
				case CommonServiceTaskDefine.PUBLISH_SENDING:
					response = schoolDataMgr.PublishSending(task.getParams());
					break;
				
				case CommonServiceTaskDefine.XIANGCE_SAVE_TO_LOCAL:
					response = schoolDataMgr.XiangCeSaveToLocal(task.getParams());
					break;
				case CommonServiceTaskDefine.XIANGCE_CLASS_GET_LIST:
					response = schoolDataMgr.XiangCeGetList_Class(task.getParams());
					break;
				case CommonServiceTaskDefine.XIANGCE_CLASS_ADD_GOOD:
					response = schoolDataMgr.XiangCeAddGood_Class(task.getParams());
					break;
				
				case CommonServiceTaskDefine.BABYONLINE_GET_LIST:
					response = schoolDataMgr.BabyOnlineGetList(task.getParams());
					break;
				
				case CommonServiceTaskDefine.MODIFY_PERSONAL_HEAD:
					response = schoolDataMgr.ModifyHead(task.getParams());
					break;
				case CommonServiceTaskDefine.KAOQIN_STUDENT_GET_LIST:
					response = schoolDataMgr.KaoQinGetList_Student(task.getParams());
					break;
				case CommonServiceTaskDefine.QINGJIA_STUDENT_GET_LIST:
					response = schoolDataMgr.QingJiaGetList_Student(task.getParams());
					break;
				case CommonServiceTaskDefine.QINGJIA_STUDENT_ADD:
					response = schoolDataMgr.QingJiaAdd_Student(task.getParams());
					break;
				case CommonServiceTaskDefine.QINGJIA_CLASS_GET_LIST:
					response = schoolDataMgr.QingJiaGetList_Class(task.getParams());
					break;
				case CommonServiceTaskDefine.INTEGRAL_QUERY:
					response = schoolDataMgr.IntegralQuery();
					break;
				case CommonServiceTaskDefine.INTEGRAL_QUERY_SIGNED_DAY:
					response = schoolDataMgr.IntegralSignedDayQuery();
					break;
				case CommonServiceTaskDefine.INTEGRAL_GET_LIST:
					response = schoolDataMgr.IntegralGetList(task.getParams());
					break;
				case CommonServiceTaskDefine.INTEGRAL_SEND:
					response = schoolDataMgr.IntegralSend();
					break;
				// Ids without a case here, such as NOTICE_SEND, NOTICE_REPLY or PUBLISH_SEND, make
				// this method return null.
				default:
					break;
				}
		} catch (Exception ex) {
			// On any failure the caller gets null, because response is still null when either the
			// parent call or a SchoolDataMgr call throws.
			MyExceptionHelper.printStackTrace(ex);
		}
		return response;
	}
	@Override
	public Object ChatLogin(Map<String, Object> queryParams) {
		// An empty string, not null, is returned when the server reply is blank, Result is not 1,
		// or any step throws.
		Object response = "";
		try {
			String url = Common_Define.CHAT_TOKEN_URL;
			String result = MyJSONHelper.getResponse(url);
			
			MyLogger.d(DEBUG, TAG, "Response=" + result);
			
			if(!MyUtils.isBlank(result)){
				JSONObject json = new JSONObject(result);
				int resultCode = json.getInt("Result");
				// Result 1 is the only success code; Rows must then hold ServerIp and ServerPort,
				// or getString or getInt throws and the login is abandoned.
				if(resultCode == 1){

					JSONObject rowsObject = json.getJSONObject("Rows");
					String severIp = rowsObject.getString("ServerIp");
					int severPort = rowsObject.getInt("ServerPort");
					
					SharedPreferences preferences = MyUtils.getSharedPreference(this);
					// The address is saved under ChatSeverIp and ChatSeverPort before logging in,
					// so it stays stored even if the login call fails.
					preferences.edit().putString("ChatSeverIp", severIp).commit();
					preferences.edit().putInt("ChatSeverPort", severPort).commit();
					// String concatenation turns a missing key into the text "null" rather than a
					// null reference.
					String loginChatID = "" + queryParams.get("LoginChatID");
					String password_encrypt = "" + queryParams.get("Password_Encrypt");
					byte maxLengthOfUserID = 11;
					response = schoolDataMgr.ChatLogin(severIp, severPort,maxLengthOfUserID,loginChatID,password_encrypt,iCommonTaskService);
				}
			}
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
		
		return response;
	}
	@Override
	public void ChatQueryOfflineMsg(int taskID) {
		SharedPreferences preferences = MyUtils.getSharedPreference(this);
		// UserType defaults to 1 and is read only by the offline-info branch; any task id matching
		// none of the three branches does nothing.
		int loginType = preferences.getInt("UserType", 1);
		// 26/27/28: 离线消息查询的三种任务
		if(CommonServiceTaskDefine.CHAT_OFFLINE_CHAT_GET == taskID){
			if(null != iCommonTaskService)
				iCommonTaskService.ChatQueryOffineMsg();
		}
		else if(CommonServiceTaskDefine.CHAT_QUERY_OFFLINE_MSG == taskID){
			schoolDataMgr.QueryOfflineMsg(0x0148);
		}
		else if(CommonServiceTaskDefine.CHAT_QUERY_OFFLINE_INFO == taskID){
			schoolDataMgr.QueryOfflineInfo(loginType);
		}
		
	}
	@Override
	public Object ChatMsgGet(ServiceTask task) {
		return null;
	}

	

	@Override
	public Object ChatGetTargetStatus(Map<String, Object> params) {
		return null;
	}
	
	
	@Override
	public Object ChatMsgSend(Map<String, Object> queryParams) {
		Object response = null;
		// Without a registered callback the send is dropped and null is returned.
		if(null != iCommonTaskService)
			response = iCommonTaskService.ChatSendMsg(queryParams);
		return response;
	}
	@Override
	public Object ChatMsgSending(Map<String, Object> queryParams) {
		Object response = schoolDataMgr.ChatMsgSending(queryParams);
		return response;
	}
	
}
