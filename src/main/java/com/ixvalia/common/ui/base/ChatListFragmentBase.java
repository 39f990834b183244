/*
 * Shows the conversation list, reloading it through the getListData hook on every resume. refresh
 * applies load, delete and incoming-message results to the list of row JSON objects, then calls
 * showList to redraw and toggle the empty view. Tapping a row copies its JSON, adds chat-start
 * keys and passes it to the startChatFragment hook. Deleting asks for confirmation and then calls
 * the onDeleteClick hook; the row is removed only when the delete result succeeds.
 */
package com.ixvalia.common.ui.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.R;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.TSXT_Define;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 会话列表 (任务 35): 对象、最后一条消息、未读数; 删除会话 (36); 收到消息 (29/30/31) 时更新该会话;
 * 点击进入聊天, btn_add 打开通讯录。
 */
public abstract class ChatListFragmentBase extends MyFragmentBase implements IFragment,
		View.OnClickListener {
	private static final boolean DEBUG = MyLogger.DEBUG;

	/**
	 * One JSON object per conversation, matched by its ChatUserCode, newest activity first once
	 * messages arrive.
	 */
	protected List<JSONObject> list = new ArrayList<JSONObject>();
	private ChatListAdapter adapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".ChatListFragment";
		FRAG_ID = TSXT_Define.FRAGID_CHAT_LIST;
		return inflater.inflate(R.layout.chat_list_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		getView().findViewById(R.id.btn_back).setOnClickListener(this);
		getView().findViewById(R.id.btn_add).setOnClickListener(this);
		ListView listView = (ListView) getView().findViewById(R.id.chatListView);
		adapter = new ChatListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes list directly, since the adapter shows list in order.
				openChat(list.get(position));
			}
		});
		getListData();
	}

	private void openChat(JSONObject row) {
		try {
			// Works on a parsed copy, so the added keys never change the row shown in the list.
			JSONObject chatInfo = new JSONObject(row.toString());
			chatInfo.put("StartFrom", FRAG_ID);
			// ChatUserType 7 sets ChatStudent to 1 and anything else 0, while ChatParent is always
			// 0. The chat detail base reads keys of these names from CurChatInfo.
			chatInfo.put("ChatStudent", chatInfo.optInt("ChatUserType") == 7 ? 1 : 0);
			chatInfo.put("ChatParent", 0);
			// getString throws when ChatUserCode is missing; the exception is logged and no chat
			// opens.
			startChatFragment(chatInfo.getString("ChatUserCode"), chatInfo);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public void onClick(View v) {
		// Only btn_back and btn_add get this listener, so any other id means back.
		if (v.getId() == R.id.btn_add) {
			onAddClick();
		} else {
			onBackClick();
		}
	}

	private void showList() {
		adapter.notifyDataSetChanged();
		getView().findViewById(R.id.emptyView).setVisibility(
				list.size() == 0 ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		if (!(args instanceof Map) || getView() == null) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>) args;
		// Every result must carry an Integer Result, since it is unboxed before the task checks.
		int res = (Integer) result.get("Result");
		if (taskId == CommonServiceTaskDefine.CHAT_GET_LIST) {
			// The list is cleared even when the load fails, so a failure shows the empty view.
			list.clear();
			if (res == 0) {
				list.addAll((List<JSONObject>) result.get("List"));
			}
			showList();
		} else if (taskId == CommonServiceTaskDefine.CHAT_DELETE) {
			if (res == 0) {
				// Removes by code rather than by the clicked position, so it stays correct if the
				// list changed while the request ran.
				removeRow("" + result.get("ChatUserCode"));
				showList();
			} else {
				MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
			}
		} else if ((taskId == CommonServiceTaskDefine.CHAT_MSG_GET
				|| taskId == CommonServiceTaskDefine.CHAT_WATCH_MSG_GET
				|| taskId == CommonServiceTaskDefine.CHAT_GROUP_MSG_GET) && res == 0) {
			// 收到消息: 更新的会话放到最前面
			JSONObject chatInfo = (JSONObject) result.get("ChatInfo");
			if (chatInfo != null) {
				// Moves the conversation to the top: for rows A, B, C, a message for C gives C, A,
				// B, and an unknown code is simply prepended.
				removeRow(chatInfo.optString("ChatUserCode"));
				list.add(0, chatInfo);
				showList();
			}
		}
	}

	private void removeRow(String chatUserCode) {
		// Walking backwards lets remove(i) run without skipping the following row; every row with
		// the code is removed.
		for (int i = list.size() - 1; i >= 0; i--) {
			if (chatUserCode.equals(list.get(i).optString("ChatUserCode"))) {
				list.remove(i);
			}
		}
	}

	/**
	 * position is the row's index when it was bound; the code is passed as well.
	 */
	protected abstract void onDeleteClick(String chatUserCode, int position);

	protected abstract void getListData();

	protected abstract void onAddClick();

	protected abstract void startChatFragment(String chatUserCode, JSONObject curChatInfo);

	/** 会话行: 头像、名称、未读数、最后一条消息和时间、删除 */
	private class ChatListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.chat_list_item,
						parent, false);
			}
			final JSONObject row = list.get(position);
			String head = row.optString("ChatUserHeadImageUrl");
			if (MyUtils.isBlank(head)) {
				// With no head URL, ChatUserType 10 gets the "Local:system" image and everything
				// else "Local:man".
				head = row.optInt("ChatUserType") == 10 ? "Local:system" : "Local:man";
			}
			MyImageViewHelper.showHeadImage((ImageView) convertView.findViewById(R.id.item_head),
					head, Common_Define.USER_DATA_HEAD);
			((TextView) convertView.findViewById(R.id.item_name)).setText(row
					.optString("ChatUserName"));

			int lastMsgType = row.optInt("LastMsgType");
			String content = row.optString("LastMsgContent");
			// Voice and picture messages show a placeholder string instead of their raw content.
			if (lastMsgType == 3) {
				content = getString(R.string.chat_voice_msg);
			} else if (lastMsgType == 4) {
				content = getString(R.string.chat_picture_msg);
			}
			((TextView) convertView.findViewById(R.id.item_content)).setText(content);
			((TextView) convertView.findViewById(R.id.item_time)).setText(row
					.optString("LastMsgTime"));

			int newMsgCnt = row.optInt("NewMsgCnt");
			TextView badge = (TextView) convertView.findViewById(R.id.item_badge);
			badge.setText("" + newMsgCnt);
			// A missing NewMsgCnt reads as 0, so the badge shows only for positive counts.
			badge.setVisibility(newMsgCnt > 0 ? View.VISIBLE : View.GONE);

			convertView.findViewById(R.id.item_delete).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							new AlertDialog.Builder(getActivity())
									.setMessage(R.string.chat_delete_confirm)
									.setPositiveButton(R.string.shell_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// row and position are those captured when the row
													// was bound.
													onDeleteClick(row.optString("ChatUserCode"),
															position);
												}
											}).setNegativeButton(R.string.btn_cancel, null)
									.show();
						}
					});
			return convertView;
		}
	}
}
