/*
 * Settings screen where each button starts one action. About switches to AboutFragment; clearing
 * the cache, checking for updates and logging out are each queued as a single task on TaskService
 * through addTask. Only the cache result is handled here, in refresh; this class does not act on
 * the results of the other tasks.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置: 关于、清除缓存 (16)、检查更新 (2, 结果由界面的 init 弹出升级对话框)、退出登录 (12, 结果由
 * MainActivity 处理, 回到登录界面)。
 */
public class SettingFragment extends MyFragmentBase implements IFragment, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".SettingFragment";
		FRAG_ID = TSXT_Define.FRAGID_SETTING;
		return inflater.inflate(R.layout.setting_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		View rootView = getView();
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btnAbout).setOnClickListener(this);
		rootView.findViewById(R.id.btnClearCache).setOnClickListener(this);
		rootView.findViewById(R.id.btnCheckUpdate).setOnClickListener(this);
		rootView.findViewById(R.id.btnLogout).setOnClickListener(this);
	}

	/**
	 * Wraps one task in a one-element list and queues it. params may be null, as the update and
	 * logout calls pass.
	 */
	private void addTask(int taskId, Map<String, Object> params) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(taskId, params));
		TaskService.AddToTaskQuene(false, taskList);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
			onBackClick();
			break;
		case R.id.btnAbout:
			// Reuses a registered AboutFragment if there is one, and removes this screen before
			// switching.
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".AboutFragment");
			if (fragment == null) {
				fragment = new AboutFragment();
			}
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 1);
			break;
		case R.id.btnClearCache:
			// The progress view opened here is closed only by the CLEAR_CACHE branch of refresh.
			MyUIHelper.showProgressView(getActivity(), "正在清除缓存...",
					getResources().getColor(android.R.color.white));
			addTask(CommonServiceTaskDefine.CLEAR_CACHE, new HashMap<String, Object>());
			break;
		case R.id.btnCheckUpdate:
			// Unlike the cache and logout actions, this opens no progress view, only a toast, and
			// passes null params.
			MyUIHelper.showShortToast(getActivity(), "正在检查更新...");
			addTask(CommonServiceTaskDefine.CHECK_UPGRADE, null);
			break;
		case R.id.btnLogout:
			// This class's refresh never hides the progress view opened here.
			MyUIHelper.showProgressView(getActivity(), "正在退出...",
					getResources().getColor(android.R.color.white));
			addTask(CommonServiceTaskDefine.QUIT_LOGIN, null);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		// Result 0 toasts success and anything else shows ErrMsg; the progress view is hidden in
		// both cases.
		if (taskId == CommonServiceTaskDefine.CLEAR_CACHE) {
			MyUIHelper.hideProgressView(getActivity());
			Map<String, Object> result = (Map<String, Object>) args;
			if ((Integer) result.get("Result") == 0) {
				MyUIHelper.showShortToast(getActivity(), "缓存已清除");
			} else {
				MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
			}
		}
	}

	@Override
	public void onBackClick() {
		// Unregisters this screen by TAG and returns to MainFragment, creating it if none is
		// registered.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
