/*
 * Shows a list of QingJiaInfo records for the child stored as JSON under "CurChildInfo" in shared
 * preferences. Each resume registers the fragment with MyFragmentManager, sets the title from the
 * child name, binds an adapter to the fragment's list and queues a QINGJIA_GET_LIST request for
 * that child. refresh handles that request's result by refilling the list in place, or by showing
 * the empty view or an error message. The back button leads to FaXianFragment.
 */
package com.dalvono.tsxt_parent.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyCircleImageView;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.models.QingJiaInfo;
import com.ixvalia.common.ui.FaXianFragment;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class QingJiaListFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
	private QingJiaListAdapter adapter;
	/**
	 * The adapter holds this same list object, so refresh must clear and refill it rather than
	 * assign a new list, or the adapter would keep showing the old items.
	 */
	private List<QingJiaInfo> list = new ArrayList<QingJiaInfo>();

	/**
	 * 创建View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG is the name onBackClick removes this fragment by; FRAG_ID is the key passed to
		// putToFragmentList.
		TAG = ".QingJiaListFragment";
		FRAG_ID = TSXT_Define.FRAGID_QINGJIA_LIST;

		View rootView = inflater.inflate(R.layout.qingjia_fragment_list, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		try {
			// Without CurChildInfo the "" default cannot be parsed as JSON, so the exception is
			// caught, the title keeps its layout text, and the rest of onResume still runs.
			JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));
			((TextView) getView().findViewById(R.id.title)).setText(curChildInfo.getString("ChildName") + "的请假记录");
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}

		// Runs on each resume, so the list view gets a new adapter over the same list and keeps
		// showing the earlier items until refresh replaces them.
		initUI(getView());

		getListData();
	}

	/**
	 * 初始化UI
	 */
	private void initUI(View rootView) {
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);

		ListView mListView = (ListView) getView().findViewById(R.id.list1);
		adapter = new QingJiaListAdapter(getActivity(), list);
		mListView.setAdapter(adapter);
	}

	/**
	 * 获取列表数据
	 */
	private void getListData() {
		try {
			// If CurChildInfo is missing or lacks ChildCode, ChildName or HeadImgUrl, getString
			// throws, the catch prints it and no task is queued.
			JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));

			List<ServiceTask> taskList = new ArrayList<ServiceTask>();

			Map<String, Object> data = new HashMap<String, Object>();
			// Request keys differ from the stored ones: ChildCode is sent as StudentCode,
			// ChildName as StudentName and HeadImgUrl as HeadImageUrl.
			data.put("StudentCode", curChildInfo.getString("ChildCode"));
			data.put("StudentName", curChildInfo.getString("ChildName"));
			data.put("HeadImageUrl", curChildInfo.getString("HeadImgUrl"));
			taskList.add(new ServiceTask(ServiceTaskDefine.QINGJIA_GET_LIST, data));

			TaskService.AddToTaskQuene(false, taskList);
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
	}

	@Override
	public void onBackClick() {
		// Unregisters this fragment by TAG first, then reuses a FaXianFragment registered under
		// ".FaXianFragment" or creates a new one.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);

		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".FaXianFragment");
		if (fragment == null) {
			fragment = new FaXianFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}

	/**
	 * Other task IDs are ignored. data must be a Map with an Integer under "Result", since a
	 * missing key throws on unboxing. Code 0 also needs a list of QingJiaInfo under "List".
	 */
	@Override
	public void refresh(int taskID, Object data) {
		if (taskID == ServiceTaskDefine.QINGJIA_GET_LIST) {
			@SuppressWarnings("unchecked")
			Map<String, Object> result = (Map<String, Object>) data;
			int result_code = (Integer) result.get("Result");

			if (result_code == 0) {
				// The records replace the ones shown (onResume reads them again).
				list.clear();
				list.addAll((List<QingJiaInfo>) result.get("List"));
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (result_code == 5) {
				// Code 5 keeps the current items and sets emptyView as the ListView's empty view,
				// which the ListView shows only while the adapter reports no items.
				ListView mListView = (ListView) getView().findViewById(R.id.list1);
				TextView emptyView = (TextView) getView().findViewById(R.id.emptyView);
				emptyView.setOnClickListener(this);
				mListView.setEmptyView(emptyView);
			} else {
				// Any other result code is shown as an error message.
				MyUIHelper.showErrMsg(getActivity(), result_code);
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_titleLeft:
			onBackClick();
			break;
		}
	}

	/**
	 * 请假列表适配器
	 */
	private class QingJiaListAdapter extends BaseAdapter {
		private List<QingJiaInfo> list;
		private Activity activity;

		public QingJiaListAdapter(Activity activity, List<QingJiaInfo> list) {
			this.activity = activity;
			this.list = list;
		}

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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			QingJiaListHolder holder;

			// Only a new row is inflated and has its four child views cached in a holder; a
			// recycled convertView gets its holder back from the tag.
			if (convertView == null) {
				convertView = activity.getLayoutInflater().inflate(R.layout.qingjia_list_item, null);

				holder = new QingJiaListHolder();
				holder.headView = (MyCircleImageView) convertView.findViewById(R.id.headView);
				holder.contentView = (TextView) convertView.findViewById(R.id.contentView);
				holder.beginTimeView = (TextView) convertView.findViewById(R.id.beginTime);
				holder.endTimeView = (TextView) convertView.findViewById(R.id.endTime);

				convertView.setTag(holder);
			} else {
				holder = (QingJiaListHolder) convertView.getTag();
			}

			try {
				QingJiaInfo item = list.get(position);
				MyImageViewHelper.showCircleHeadImage(holder.headView, item.getHeadImageUrl(), Common_Define.USER_DATA_HEAD);
				holder.contentView.setText(item.getContent());
				// The begin time is formatted by MyTimeHelper.parseTimeStr, while the end time is
				// shown as stored.
				holder.beginTimeView.setText(MyTimeHelper.parseTimeStr(item.getBeginTime()));
				holder.endTimeView.setText(item.getEndTime());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return convertView;
		}

		class QingJiaListHolder {
			MyCircleImageView headView;
			TextView contentView;
			TextView beginTimeView;
			TextView endTimeView;
		}
	}
}
