/*
 * Supplies the concrete actions for a chat list screen whose shared behaviour lives in
 * ChatListFragmentBase. Loading and deleting chats are queued as service tasks on TaskService
 * rather than run here. The add, open and back actions each look up a fragment by name in
 * MyFragmentManager, create it if absent, remove this fragment by TAG and switch to the target.
 * Opening a chat also stores the chat user code and chat info in shared preferences for the detail
 * screen to read.
 */
package com.ixvalia.common.ui;

import android.support.v4.app.Fragment;
import android.widget.ImageButton;

import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.ixvalia.common.ui.base.ChatListFragmentBase;
import com.dalvono.tsxt_parent.fragment.ContactsFragment;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatListFragment extends ChatListFragmentBase {
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so the add button shows the contacts icon whatever the base
		// layout set. getView() must be non-null at this point.
		ImageButton btn = (ImageButton) getView().findViewById(com.dalvono.tsxt_parent.R.id.btn_add);
		btn.setImageResource(R.drawable.icon_tongxunlu);
	}

	@Override
	protected void onDeleteClick(String chatUserCode, int position) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		// The chat user code and the list position travel together in the task parameters, so
		// whatever handles CHAT_DELETE gets both. The false flag differs from the true that
		// getListData passes to the same queue call.
		param.put("ChatUserCode", chatUserCode);
		param.put("Position", position);
		taskList.add(new ServiceTask(CommonServiceTaskDefine.CHAT_DELETE, param));
		TaskService.AddToTaskQuene(false, taskList);
	}
	
	@Override
	protected void getListData() {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> params = new HashMap<String, Object>();
		// Three tasks are queued in this order: the chat list with an empty parameter map, then
		// offline chats and offline messages with null parameters.
		taskList.add(new ServiceTask(CommonServiceTaskDefine.CHAT_GET_LIST,params));
		taskList.add(new ServiceTask(CommonServiceTaskDefine.CHAT_OFFLINE_CHAT_GET,null));
		taskList.add(new ServiceTask(CommonServiceTaskDefine.CHAT_QUERY_OFFLINE_MSG,null));
		TaskService.AddToTaskQuene(true, taskList);
	}
	
	@Override
	protected void onAddClick() {
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(
				".ContactsFragment");
		if (fragment == null) {
			fragment = new ContactsFragment();
			
		}
		if (fragment != null) {
			// This fragment is removed from the manager by TAG before the switch. The same step is
			// repeated in every navigation method here.
			MyFragmentManager.getInstance().removeFragmentByName(TAG);	
			MyFragmentManager.getInstance().changeFragment(getActivity(),
					fragment, 0);
		}
	}

	@Override
	protected void startChatFragment(String chatUserCode, JSONObject curChatInfo) {
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(
				".ChatDetailFragment");
		if (fragment == null) {
			fragment = new ChatDetailFragment();
		}
		if (fragment != null) {
			// Both values are written with commit() before the switch, so they are stored by the
			// time the detail fragment starts. curChatInfo must not be null.
			MyUtils.getSharedPreference(getActivity()).edit()
					.putString("CurChatUserCode", chatUserCode).commit();
			MyUtils.getSharedPreference(getActivity()).edit()
					.putString("CurChatInfo", curChatInfo.toString()).commit();
			MyFragmentManager.getInstance().removeFragmentByName(TAG);	
			MyFragmentManager.getInstance().changeFragment(getActivity(),
					fragment, 1);
		}
	}
	
	@Override
	public void onBackClick() {
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(
				".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}
		if (fragment != null) {
			MyFragmentManager.getInstance().removeFragmentByName(TAG);	
			MyFragmentManager.getInstance().changeFragment(getActivity(),
					fragment, 0);
		}
		
	}

}
