/*
 * Shows the parent's integral count and a paged record list. onResume reads Integral from the
 * CurUserInfo JSON in shared preferences, binds a SimpleAdapter over the list field, and requests
 * page 1 only when nothing is loaded yet. Requests go onto TaskService's queue. Their results come
 * back through refresh, which appends rows, records the server's page index, and turns load-more
 * off after a short page or an error. The back button and onBackClick both return to the WoDe
 * fragment.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyPullRefreshListView;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.fragment.WoDeFragment;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的糖果: 当前糖果数 (CurUserInfo.Integral) 和糖果记录 (任务 193, 每页 10 条, 滚到底加载下一页)。
 */
public class JiFenFragment extends MyFragmentBase implements IFragment, View.OnClickListener {
	/**
	 * Backing rows for the adapter. The list is kept across resumes, so a rebuilt adapter still
	 * shows earlier pages, and a non-empty list skips the first fetch.
	 */
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	/**
	 * Last page index reported by the server. It stays 0 until the first successful response; the
	 * next load-more asks for this value plus one.
	 */
	private int pageIndex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".JiFenFragment";
		FRAG_ID = TSXT_Define.FRAGID_JIFEN;
		return inflater.inflate(R.layout.jifen_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		try {
			// If CurUserInfo is missing or malformed, this throws and leaves the count as laid
			// out. Integral is read with opt, so a missing key shows the text "null".
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity())
					.getString("CurUserInfo", ""));
			((TextView) getView().findViewById(R.id.myScore)).setText("" + curUserInfo.opt("Integral"));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}

		MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.listView1);
		// Each row map must carry Content, Count and Time keys, bound in that order to content,
		// count and time.
		adapter = new SimpleAdapter(getActivity(), list, R.layout.jifen_list_item,
				new String[] { "Content", "Count", "Time" }, new int[] { R.id.content, R.id.count, R.id.time });
		listView.setAdapter(adapter);
		listView.setOnLoadMoreListener(loadMoreListener);
		// Only the first resume fetches; coming back with rows already loaded keeps them instead
		// of refetching.
		if (list.size() == 0) {
			getList(1);
		}
	}

	private MyPullRefreshListView.OnLoadMoreListener loadMoreListener = new MyPullRefreshListView.OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			getList(pageIndex + 1);
		}
	};

	private void getList(int page) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("PageIndex", page);
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(CommonServiceTaskDefine.INTEGRAL_GET_LIST, params));
		TaskService.AddToTaskQuene(false, taskList);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		if (taskId == CommonServiceTaskDefine.INTEGRAL_GET_LIST) {
			Map<String, Object> result = (Map<String, Object>) args;
			MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(R.id.listView1);
			// The load-more indicator is stopped before the result is checked, so it also ends on
			// failure.
			listView.onLoadMoreComplete();
			int res = (Integer) result.get("Result");
			if (res == 0) {
				List<Map<String, Object>> tempList = (List<Map<String, Object>>) result.get("List");
				// The page index comes from the response, not from the request. After page 2
				// arrives, the next scroll to the bottom asks for page 3.
				pageIndex = (Integer) result.get("PageIndex");
				list.addAll(tempList);
				adapter.notifyDataSetChanged();
				// Pages hold 10 rows, so for example 7 rows means this was the last page.
				if (tempList.size() < 10) {
					listView.setOnLoadMoreListener(null);
				}
			} else {
				// Any non-zero Result ends paging. The toast appears only once at least one page
				// has loaded, so a failing first page shows no message.
				listView.setOnLoadMoreListener(null);
				if (pageIndex > 0) {
					MyUIHelper.showShortToast(getActivity(),
							getString(com.zalmerio.framework.R.string.errmsg_no_more_data));
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		onBackClick();
	}

	@Override
	public void onBackClick() {
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".WoDeFragment");
		if (fragment == null) {
			fragment = new WoDeFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
