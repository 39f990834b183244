/*
 * Shows the user's head image, name and score, and sends the user on to other fragments. On each
 * resume it registers itself with MyFragmentManager and rebuilds the screen: button listeners,
 * head image and name from shared preferences, the score from the "CurUserInfo" JSON, and a bottom
 * bar with btn_wode checked. Bottom-bar switches and back pass 0 to changeFragment and header
 * buttons pass 1. Each switch first unregisters this fragment by TAG.
 */
package com.dalvono.tsxt_parent.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.ui.FaXianFragment;
import com.ixvalia.common.ui.FuWuFragment;
import com.ixvalia.common.ui.JiFenFragment;
import com.ixvalia.common.ui.PersonalFragment;
import com.ixvalia.common.ui.SettingFragment;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WoDeFragment extends MyFragmentBase implements IFragment, View.OnClickListener {

	/**
	 * 创建View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".WoDeFragment";
		FRAG_ID = TSXT_Define.FRAGID_WODE;

		View rootView = inflater.inflate(R.layout.wode_fragment, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		initUI(getView());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * 初始化UI
	 */
	private void initUI(View rootView) {
		rootView.findViewById(R.id.btn_titleRight).setOnClickListener(this);
		rootView.findViewById(R.id.btnName).setOnClickListener(this);
		rootView.findViewById(R.id.btnScore).setOnClickListener(this);
		rootView.findViewById(R.id.btnChild).setOnClickListener(this);
		rootView.findViewById(R.id.btnSetting).setOnClickListener(this);

		// 显示个人信息
		SharedPreferences preference = MyUtils.getSharedPreference(getActivity());
		// With no stored HeadImageUrl, the "Local:system" default goes to showHeadImage. A missing
		// UserName shows as empty text.
		MyImageViewHelper.showHeadImage((ImageView) rootView.findViewById(R.id.headView), preference.getString("HeadImageUrl", "Local:system"), Common_Define.USER_DATA_HEAD);
		((TextView) rootView.findViewById(R.id.name)).setText(preference.getString("UserName", ""));
		try {
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", ""));
			((TextView) rootView.findViewById(R.id.myScore)).setText("" + curUserInfo.get("Integral"));
		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}

		RadioGroup bottomBar = (RadioGroup) rootView.findViewById(R.id.bottom_bar);
		// The check is made before this call attaches its listener, so that listener does not
		// react to it.
		bottomBar.check(R.id.btn_wode);
		bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only btn_goutong, btn_fuwu and btn_faxian lead anywhere; any other id leaves
				// fragment null and nothing changes. Each target is reused from the manager by
				// name or created new.
				Fragment fragment = null;
				switch (checkedId) {
				case R.id.btn_goutong:
					fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
					if (fragment == null) {
						fragment = new MainFragment();
					}
					break;
				case R.id.btn_fuwu:
					fragment = MyFragmentManager.getInstance().getFragmentByName(".FuWuFragment");
					if (fragment == null) {
						fragment = new FuWuFragment();
					}
					break;
				case R.id.btn_faxian:
					fragment = MyFragmentManager.getInstance().getFragmentByName(".FaXianFragment");
					if (fragment == null) {
						fragment = new FaXianFragment();
					}
					break;
				}
				if (fragment != null) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		Fragment fragment = null;
		switch (view.getId()) {
		case R.id.btn_titleRight:
			// Queues an INTEGRAL_SEND task with no data and stays on this screen, because fragment
			// remains null.
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(ServiceTaskDefine.INTEGRAL_SEND, null));
			TaskService.AddToTaskQuene(false, taskList);
			break;
		case R.id.btnName:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".PersonalFragment");
			if (fragment == null) {
				fragment = new PersonalFragment();
			}
			break;
		case R.id.btnChild:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".ChildFragment");
			if (fragment == null) {
				fragment = new ChildFragment();
			}
			break;
		case R.id.btnSetting:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".SettingFragment");
			if (fragment == null) {
				fragment = new SettingFragment();
			}
			break;
		case R.id.btnScore:
			fragment = MyFragmentManager.getInstance().getFragmentByName(".JiFenFragment");
			if (fragment == null) {
				fragment = new JiFenFragment();
			}
			break;
		}
		// fragment is still null for btn_titleRight and for ids without a case, which skips the
		// switch.
		if (fragment != null) {
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 1);
		}
	}

	/**
	 * Task results are not handled here.
	 */
	@Override
	public void refresh(int taskID, Object data) {

	}

	@Override
	public void onBackClick() {
		// Back always returns to MainFragment, reusing the registered one when present.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);

		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
	}
}
