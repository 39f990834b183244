/*
 * Hosts a page for the current child in the inherited web view. On each resume it registers itself
 * with MyFragmentManager, wires the back and close buttons, and initialises the web view from the
 * views inside field_webView. A page is loaded only when the view has no title yet. Back steps
 * through the web history before closing to MainFragment.
 */
package com.dalvono.tsxt_parent.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.ui.fragment.MyWebFragmentBase;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;

import org.json.JSONObject;

public class ShaYouFragment extends MyWebFragmentBase implements IFragment, View.OnClickListener {

	/**
	 * 创建View
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".ShaYouFragment";
		FRAG_ID = TSXT_Define.FRAGID_SHAYOU;

		View rootView = inflater.inflate(R.layout.shayou_fragment, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		initUI(getView());

		View field_webView = getView().findViewById(R.id.field_webView);
		field_webView.setOnClickListener(this);
		initWebView(field_webView.findViewById(R.id.webView), field_webView.findViewById(R.id.webTitle), field_webView.findViewById(R.id.btn_back), field_webView.findViewById(R.id.btn_close), "");
		// Loading only on a blank title lets a resume keep whatever page the view already has a
		// title for, instead of reloading it.
		String curTitle = webView.getTitle();
		if (MyUtils.isBlank(curTitle)) {
			try {
				JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));

				// The query carries SchoolCode and ChildCode from CurChildInfo. If that JSON is
				// missing or lacks either key, the exception is caught and nothing is loaded.
				String targetUrl = "http://www.partner-site.example/SandboxGameApp/Parentsindex?schoolCode=" + curChildInfo.getString("SchoolCode") + "&studentCode=" + curChildInfo.getString("ChildCode");
				webView.loadUrl(targetUrl);
			} catch (Exception ex) {
				MyExceptionHelper.printStackTrace(ex);
			}
		}
	}

	/**
	 * 初始化UI
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		getView().findViewById(R.id.btn_back).setOnClickListener(this);
		getView().findViewById(R.id.btn_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			onBackClick();
			break;
		case R.id.btn_close:
			onCloseClick();
			break;
		}
	}

	@Override
	public void refresh(int taskID, Object data) {

	}

	@Override
	public void onBackClick() {
		// Back walks the page history first and leaves the fragment only when there is nothing
		// left to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			onCloseClick();
		}
	}

	public void onCloseClick() {
		// Unregisters by TAG, then reuses a registered ".MainFragment" or creates one before
		// switching.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);

		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
