/*
 * Hosts a web page in a tabbed screen. Each time it resumes, it registers itself with
 * MyFragmentManager under FRAG_ID and wires the back and close buttons and the bottom RadioGroup.
 * It then prepares the base class's web view and, if no page is showing yet, builds a URL from
 * child and user JSON kept in shared preferences and loads it. Picking another tab swaps in that
 * screen, reusing a registered instance where one exists. Back walks the web history before
 * closing to MainFragment.
 */
package com.dalvono.tsxt_parent.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.ui.fragment.MyWebFragmentBase;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.ui.CommunityFragment;
import com.ixvalia.common.ui.FaXianFragment;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;

import org.json.JSONObject;

public class ZiYuanKuFragment1 extends MyWebFragmentBase implements
		IFragment, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here because onResume registers this fragment under FRAG_ID, and
		// every navigation path removes it by TAG.
		TAG = ".ZiYuanKuFragment";
		FRAG_ID = TSXT_Define.FRAGID_ZIYUANKU;

		View rootView = inflater.inflate(R.layout.ziyuanku_fragment1, container, false);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		// initUI looks up views through getView(), so it can only run after onCreateView has
		// returned the inflated layout.
		initUI(getView());

		View field_webView = getView().findViewById(R.id.field_webView);

		field_webView.setOnClickListener(this);
		
		initWebView(field_webView.findViewById(R.id.webView), field_webView.findViewById(R.id.webTitle), 
				field_webView.findViewById(R.id.btn_back), field_webView.findViewById(R.id.btn_close), "");

		String curTitle = webView.getTitle();
		// A blank title means nothing has loaded yet. A resume after a page has loaded keeps the
		// current page instead of reloading the start URL.
		if (MyUtils.isBlank(curTitle)) {
			try {
				// If a preference is absent or is not JSON, or a key is missing in getString, an
				// exception goes to the catch below and no page is loaded.
				JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));
				JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", ""));
				// The query passes the child's SchoolCode and ChildCode and the user's UserCode,
				// read from the two preference objects above.
				String targetUrl = "https://www.school-portal.example/KindergartensManage/appPublicResource?schoolCode=" + curChildInfo.getString("SchoolCode") + "&parentCode=" + curUserInfo.getString("UserCode") + "&studentCode=" + curChildInfo.getString("ChildCode"); 

				webView.loadUrl(targetUrl);				
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		getView().findViewById(R.id.btn_back).setOnClickListener(this);
		getView().findViewById(R.id.btn_close).setOnClickListener(this);
		
		RadioGroup bottomBar = (RadioGroup) rootView.findViewById(R.id.bottom_bar);
		// Checking the tab before the listener is attached keeps this call from firing
		// onCheckedChanged and navigating away. The btn_ziyuanku case below does nothing, so
		// re-picking this tab has no effect.
		bottomBar.check(R.id.btn_ziyuanku);
		bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				// Each tab case looks the target up by its registered name and creates a new one
				// if none is found. It removes this fragment by TAG and then switches with mode 0,
				// where onCloseClick uses mode 2.
				case R.id.btn_main: {
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".MainFragment");
					if (fragment == null) {
						fragment = new MainFragment();
					}

					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(TAG);
						MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
					}

					break;
				}
				case R.id.btn_school: {
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".FaXianFragment");
					if (fragment == null) {
						fragment = new FaXianFragment();
					}

					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(TAG);
						MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
					}

					break;
				}
				case R.id.btn_community: {
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".CommunityFragment");
					if (fragment == null) {
						fragment = new CommunityFragment();
					}

					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(TAG);
						MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
					}

					break;
				}
				case R.id.btn_ziyuanku: {
					break;
				}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {
			onBackClick();
			break;
		}
		case R.id.btn_close: {
			onCloseClick();
			break;
		}
		}
	}

	/**
	 * The IFragment refresh hook is empty, so refresh calls have no effect on this screen.
	 */
	@Override
	public void refresh(int taskId, Object args) {
	}

	@Override
	public void onBackClick() {
		// Back steps through the web view's history first. Only when there is no page to go back
		// to does it leave the screen through onCloseClick.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			onCloseClick();
		}
	}

	public void onCloseClick() {
		// This fragment is unregistered before MainFragment is shown, so the next tab or close
		// builds the screen again through onCreateView and onResume.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);

		Fragment fragment = MyFragmentManager.getInstance()
				.getFragmentByName(".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}

		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
