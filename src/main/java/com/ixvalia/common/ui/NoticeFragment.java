/*
 * Adds a category level in front of the inherited notice list, detail and reply panels. The
 * field_type panel starts visible, and loadData fetches the categories with their unread counts
 * for the current child's school. Tapping a category sets curType, switches to field_list,
 * requests that category's notices and, if it has unread items, marks it read. refresh keeps
 * category results for itself and passes the parent only the notice lists of the current category;
 * onBackClick steps from the list back to the categories.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;
import com.ixvalia.common.models.NoticeInfo;
import com.ixvalia.common.models.NoticeTypeInfo;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 学校的通知: 先列出通知类别 (任务 110, 带未读数), 选中一类后显示该类的通知列表、详情和回复
 * (同 AlertFragment), 并把该类标为已读 (任务 111)。
 */
public class NoticeFragment extends AlertFragment {

	private List<NoticeTypeInfo> typeList = new ArrayList<NoticeTypeInfo>();
	private NoticeAdapter typeAdapter = null;
	/**
	 * Null until a category is picked. getListData dereferences it, so list requests must wait for
	 * showType.
	 */
	private NoticeTypeInfo curType = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		TAG = ".NoticeFragment";
		FRAG_ID = TSXT_Define.FRAGID_NOTICE;
		rootView.findViewById(R.id.field_type).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
		return rootView;
	}

	@Override
	public void onResume() {
		ListView typeListView = (ListView) getView().findViewById(R.id.typeListView);
		// The adapter is rebuilt on every resume over the same typeList, so categories loaded
		// earlier show again at once; its rows are drawn through getRowTexts below.
		typeAdapter = new NoticeAdapter(typeList);
		typeListView.setAdapter(typeAdapter);
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showType(typeList.get(position));
			}
		});
		super.onResume();
	}

	/** 类别列表显示时刷新类别 (未读数) */
	@Override
	protected void loadData() {
		// Replaces the parent's first-page fetch. It runs only while categories are shown, so
		// resuming on an open category neither reloads the categories nor sends a list request
		// with a null curType.
		if (getView().findViewById(R.id.field_type).getVisibility() != View.VISIBLE) {
			return;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// If CurChildInfo or its SchoolCode is missing, the exception is logged and the
			// request goes out without SchoolCode.
			params.put("SchoolCode", new JSONObject(MyUtils.getSharedPreference(getActivity())
					.getString("CurChildInfo", "")).getString("SchoolCode"));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		addTask(CommonServiceTaskDefine.NOTICE_GET_TYPE, params);
	}

	private void showType(NoticeTypeInfo type) {
		curType = type;
		getView().findViewById(R.id.field_type).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.title)).setText(type.getName());
		// Old rows are cleared before the request so the previous category's notices don't stay
		// under the new title. Because the list is now empty, getListData sends no FirstNotice or
		// LastNotice.
		list.clear();
		adapter.notifyDataSetChanged();
		getListData(1, list);

		// The local NewMsgCnt is not changed here; the counts are fetched again by loadData when
		// back returns to the categories.
		if (type.getNewMsgCnt() > 0) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("NoticeCategoryID", type.getID());
			addTask(CommonServiceTaskDefine.NOTICE_TYPE_UPDATE_STATUS, params);
		}
	}

	private void addTask(int taskId, Map<String, Object> params) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(taskId, params));
		TaskService.AddToTaskQuene(false, taskList);
	}

	@Override
	protected void getListData(int lastNoticeID, List<NoticeInfo> dataList) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("NoticeCategoryID", curType.getID());
		params.put("NoticeCategoryName", curType.getName());
		params.put("StartIndex", lastNoticeID);
		if (dataList.size() > 0) {
			params.put("FirstNotice", dataList.get(0));
			params.put("LastNotice", dataList.get(dataList.size() - 1));
		}
		addTask(CommonServiceTaskDefine.NOTICE_GET_LIST, params);
	}

	@Override
	protected String[] getRowTexts(Object item) {
		if (item instanceof NoticeTypeInfo) {
			NoticeTypeInfo type = (NoticeTypeInfo) item;
			// Category rows fill only the title and badge slots, and the adapter hides the empty
			// content and time slots. For example, 3 unread gives notice_unread formatted with 3.
			return new String[] { type.getName(), "", "", type.getNewMsgCnt() > 0 ? getString(
					R.string.notice_unread, type.getNewMsgCnt()) : "" };
		}
		return super.getRowTexts(item);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		// Category results replace the whole list. Every other task goes to the parent, except
		// NOTICE_GET_LIST results whose NoticeCategoryID differs from curType's; while no category
		// is picked, all list results are dropped.
		if (taskId == CommonServiceTaskDefine.NOTICE_GET_TYPE) {
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer) result.get("Result");
			if (res == 0) {
				typeList.clear();
				typeList.addAll((List<NoticeTypeInfo>) result.get("List"));
				typeAdapter.notifyDataSetChanged();
			} else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		} else if (taskId != CommonServiceTaskDefine.NOTICE_GET_LIST || (curType != null
				&& curType.getID().equals(((Map<String, Object>) args).get("NoticeCategoryID")))) {
			// 只显示当前类别的通知 (别的界面请求的通知列表不显示)
			super.refresh(taskId, args);
		}
	}

	/** 回复 > 详情 > 列表 > 类别, 类别列表时离开 */
	@Override
	public void onBackClick() {
		View rootView = getView();
		// Back goes to the categories only when the list itself is on top, and it reloads them for
		// fresh unread counts. From the reply or detail panel, or from the category panel, the
		// parent handles back.
		if (rootView.findViewById(R.id.field_reply).getVisibility() != View.VISIBLE
				&& rootView.findViewById(R.id.field_detail).getVisibility() != View.VISIBLE
				&& rootView.findViewById(R.id.field_list).getVisibility() == View.VISIBLE) {
			rootView.findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.field_type).setVisibility(View.VISIBLE);
			loadData();
		} else {
			super.onBackClick();
		}
	}
}
