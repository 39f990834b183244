/*
 * Drives one chat conversation by turning screen actions into queued service tasks: loading
 * history, sending messages, and starting or stopping voice playback. getListData and sendMessage
 * both read the peer from curChatInfo, which the base class holds. Leaving the screen first
 * records the time of the last message as a special message. It then clears the stored
 * current-chat keys and returns to whichever screen opened the chat.
 */
package com.ixvalia.common.ui;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;

import com.zalmerio.chat.ChatDetailInfo;
import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.ixvalia.common.ui.base.ChatDetailFragmentBase;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.fragment.ContactsFragment;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDetailFragment extends ChatDetailFragmentBase {

	/**
	 * Left empty, so no status request is made for the chat peer.
	 */
	@Override
	protected void getTargetUserStatus(Object chatUserCode,
			Object chatUserType) {
	}

	@Override
	protected void getListData(int loadMode, int lastMsgID) {

		// 全部刷新
		if (loadMode == 0) {
			// Mode 0 is a full reload: the list is emptied and the adapter told at once, so old
			// rows disappear before new data arrives; other modes keep the existing rows.
			dataList.clear();

			if (null != adapter)
				adapter.notifyDataSetChanged();

		}

		try {
			// 添加任务
			List<ServiceTask> TaskList = new ArrayList<ServiceTask>();

			Map<String, Object> params = new HashMap<String, Object>();

			params.put("ChatUserCode", curChatInfo.get("ChatUserCode"));
			params.put("LoadMode", loadMode);
			params.put("LastMsgID", lastMsgID);

			// 获取聊天消息
			TaskList.add(new ServiceTask(CommonServiceTaskDefine.CHAT_GET_DETAIL_LIST, params));

			// History loads are queued with false, while sends and media actions below use true.
			TaskService.AddToTaskQuene(false, TaskList);
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
	}

	@Override
	protected void sendMessage(Map<String, Object> queryParams) {
		try {
			// 添加任务
			List<ServiceTask> TaskList = new ArrayList<ServiceTask>();
			// The caller's map is filled in place with the peer's details and the checkStudent and
			// checkParent selections, overwriting any values already under these keys.
			queryParams.put("ChatUserCode", curChatInfo.get("ChatUserCode"));
			queryParams.put("ChatUserName", curChatInfo.get("ChatUserName"));
			queryParams.put("ChatUserType", curChatInfo.get("ChatUserType"));
			queryParams.put("ChatUserHeadImageUrl",curChatInfo.get("ChatUserHeadImageUrl"));
			queryParams.put("TargetUserArray", curChatInfo.get("TargetUserArray"));
			queryParams.put("SendUserName", curChatInfo.get("SendUserName"));
			queryParams.put("ChatStudent", checkStudent);
			queryParams.put("ChatParent", checkParent);
			
			// 发送聊天消息
			TaskList.add(new ServiceTask(CommonServiceTaskDefine.CHAT_MSG_SEND, queryParams));
			TaskService.AddToTaskQuene(true, TaskList);
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
	}

	// 导航条 - 返回按钮
	@Override
	public void onBackClick() {
		// An empty conversation skips the marker and goes straight to navigation.
		if (dataList.size() > 0) {
			ChatDetailInfo cdi = dataList.get(dataList.size() - 1);
			int msgType = cdi.getMsgType();
			// 消息类型 -1: 记录最后一条消息的时间
			if(msgType != -1){
				// The marker is skipped when the last entry is already a -1 message, so repeated
				// exits with no new messages add no duplicates; for example, a last message with
				// MsgType 0 at time T queues a MsgType -1 message whose Content is T.
				Map<String, Object> queryParams = new HashMap<String, Object>();
				queryParams.put("MsgType",-1);
				queryParams.put("Content",cdi.getMsgTime());
				sendMessage(queryParams);
			}
		}

		try{
			adapter.clearCache();
			
			// StartFrom picks the return target: the contacts screen id leads back to contacts,
			// and any other value leads to the chat list.
			int startFrom = this.curChatInfo.getInt("StartFrom");
			
			if(startFrom == TSXT_Define.FRAGID_CONTACTS){
				SharedPreferences preferences = MyUtils.getSharedPreference(this.getActivity());
				// Both current-chat keys are blanked so that no chat stays recorded as current
				// after leaving.
				preferences.edit().putString("CurChatUserCode", "").commit();
				preferences.edit().putString("CurChatInfo", "").commit();

				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				Fragment targetFragment = MyFragmentManager.getInstance().getFragmentByName(".ContactsFragment");
				
				if(targetFragment == null){
					targetFragment = new ContactsFragment();
				}
				MyFragmentManager.getInstance().changeFragment(getActivity(), targetFragment, 2);
			}
			else{
				
				SharedPreferences preferences = MyUtils.getSharedPreference(this.getActivity());
				preferences.edit().putString("CurChatUserCode", "").commit();
				preferences.edit().putString("CurChatInfo", "").commit();

				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				Fragment targetFragment = MyFragmentManager.getInstance().getFragmentByName(".ChatListFragment");
				
				if(targetFragment == null){
					targetFragment = new ChatListFragment();
				}
				MyFragmentManager.getInstance().changeFragment(getActivity(), targetFragment, 2);
			}
		}
		catch(Exception ex){
			// Any failure above, such as reading StartFrom, falls back to the same cleanup and the
			// chat-list route.
			MyExceptionHelper.printStackTrace(ex);
			adapter.clearCache();
			
			SharedPreferences preferences = MyUtils.getSharedPreference(this.getActivity());
			preferences.edit().putString("CurChatUserCode", "").commit();
			preferences.edit().putString("CurChatInfo", "").commit();

			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			Fragment targetFragment = MyFragmentManager.getInstance().getFragmentByName(".ChatListFragment");
			
			if(targetFragment == null){
				targetFragment = new ChatListFragment();
			}
			MyFragmentManager.getInstance().changeFragment(getActivity(), targetFragment, 2);
		}
	}

	@Override
	public void onMediaStop(int fileType, MediaPlayer mp) {
		List<ServiceTask> TaskList = new ArrayList<ServiceTask>();
		Map<String, Object> Params = new HashMap<String, Object>();
		Params.put("FileType", fileType);
		Params.put("MediaPlayer", mp);
		// 停止播放
		TaskList.add(new ServiceTask(CommonServiceTaskDefine.MEDIA_STOP, Params));

		TaskService.AddToTaskQuene(true, TaskList);
	}

	@Override
	public void onMediaPlay(int fileType, String url, String localPath,
			MediaPlayer.OnErrorListener errorListener, MediaPlayer.OnInfoListener infoListener,
			MediaPlayer.OnCompletionListener completeListener) {
		List<ServiceTask> TaskList = new ArrayList<ServiceTask>();
		Map<String, Object> Params = new HashMap<String, Object>();
		// 文件类型固定为语音
		Params.put("FileType", 2);
		Params.put("Url", url);
		Params.put("Location", localPath);
		Params.put("ErrorListener", errorListener);
		Params.put("InfoListener", infoListener);
		Params.put("CompleteListener", completeListener);
		// 开始播放
		TaskList.add(new ServiceTask(CommonServiceTaskDefine.MEDIA_PLAY, Params));
		// The listeners travel inside the task parameters, so the player the service sets up can
		// report errors, info and completion back to this screen.
		TaskService.AddToTaskQuene(true, TaskList);
	}
}
