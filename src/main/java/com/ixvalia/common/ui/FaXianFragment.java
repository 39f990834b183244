/*
 * A fragment showing the current child's modules in a list held by its base class, loaded once
 * from ParentsDataMgr.FaXianGetList using the user and child JSON kept in shared preferences.
 * onResume registers it with MyFragmentManager, wires the title and bottom bar, and fills the list
 * only while it is empty. Tab changes and back presses both remove this fragment from the manager
 * by TAG before switching. refresh takes scan results, and back first unwinds the web area.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.fragment.WoDeFragment;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发现: 当前孩子的功能模块列表 (ParentsDataMgr.FaXianGetList), 点击由 FaXianBaseFragment 打开。
 * 底栏与"我的"界面相同 (沟通、服务、发现、我的)。扫码结果 (refresh 9) 是网址时在网页区打开,
 * 否则提示其内容。
 */
public class FaXianFragment extends FaXianBaseFragment implements IFragment, View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {
	/** 底栏上本界面的按钮 */
	protected int tabId = R.id.btn_faxian;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG and FRAG_ID must be set here, before onResume registers the fragment and later calls
		// remove it by TAG.
		TAG = ".FaXianFragment";
		FRAG_ID = TSXT_Define.FRAGID_FAXIAN;
		return inflater.inflate(R.layout.faxian_fragment, container, false);
	}

	/** 本界面的模块列表 */
	protected Map<String, Object> getList(JSONObject curUserInfo, JSONObject curChildInfo) {
		return ParentsDataMgr.FaXianGetList(curUserInfo, curChildInfo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the fragment under FRAG_ID, so refresh calls can reach it.
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		// 先选中本界面的按钮再设监听, 这次选中不会切换界面
		RadioGroup bottomBar = (RadioGroup) getView().findViewById(R.id.bottom_bar);
		// The listener is cleared while the bar is checked, so marking this screen's own tab does
		// not trigger onCheckedChanged and a switch.
		bottomBar.setOnCheckedChangeListener(null);
		bottomBar.check(tabId);
		bottomBar.setOnCheckedChangeListener(this);

		// Loads only while the list is empty, so a fragment that is resumed again keeps its rows.
		if (list.size() == 0) {
			try {
				// org.json throws on an empty string, so a missing preference lands in the catch,
				// leaves the list empty, and the load is retried on the next resume.
				JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity())
						.getString("CurUserInfo", ""));
				JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity())
						.getString("CurChildInfo", ""));
				Map<String, Object> result = getList(curUserInfo, curChildInfo);
				// Only a Result of 0 fills the list; any other value leaves it empty until the
				// next resume.
				if ((Integer) result.get("Result") == 0) {
					list.addAll((List) result.get("List"));
					adapterList.notifyDataSetChanged();
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the title's left button gets this listener here, so any click means back.
		onBackClick();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab reuses the fragment MyFragmentManager already holds under that name, or makes a
		// new one.
		Fragment fragment;
		if (checkedId == R.id.btn_goutong) {
			fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
			if (fragment == null) {
				fragment = new MainFragment();
			}
		} else if (checkedId == R.id.btn_fuwu) {
			fragment = MyFragmentManager.getInstance().getFragmentByName(".FuWuFragment");
			if (fragment == null) {
				fragment = new FuWuFragment();
			}
		} else if (checkedId == R.id.btn_faxian) {
			fragment = MyFragmentManager.getInstance().getFragmentByName(".FaXianFragment");
			if (fragment == null) {
				fragment = new FaXianFragment();
			}
		} else {
			fragment = MyFragmentManager.getInstance().getFragmentByName(".WoDeFragment");
			if (fragment == null) {
				fragment = new WoDeFragment();
			}
		}
		// This fragment is removed from the manager before the switch, so it is not found again
		// under its name.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
	}

	@Override
	public void refresh(int taskId, Object args) {
		if (taskId == CommonServiceTaskDefine.SCAN_CODE) {
			// Concatenation turns a null argument into the text "null" rather than throwing.
			String code = "" + args;
			if (code.startsWith("http://") || code.startsWith("https://")) {
				getView().findViewById(R.id.field_webView).setVisibility(View.VISIBLE);
				webView.loadUrl(code);
			} else {
				MyUIHelper.showShortToast(getActivity(), code);
			}
		}
	}

	@Override
	public void onBackClick() {
		// Back works through the web area first: history pages, then hiding it, and only then
		// leaving the screen.
		View field_webView = getView().findViewById(R.id.field_webView);
		if (field_webView.getVisibility() == View.VISIBLE) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				field_webView.setVisibility(View.INVISIBLE);
				// Loading about:blank clears the hidden page, so it is not shown the next time the
				// area opens.
				webView.loadUrl("about:blank");
			}
		} else {
			// Leaving always goes to MainFragment, reusing the held instance when there is one.
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
			if (fragment == null) {
				fragment = new MainFragment();
			}
			MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
		}
	}
}
