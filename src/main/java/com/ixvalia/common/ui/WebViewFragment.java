/*
 * Shows one web page. onResume reads Title and Url from the CurWebView JSON in shared preferences
 * and passes the web view, title, back and close views to the base class's initWebView. Back walks
 * the page history first and closes only when none is left; close returns to MainFragment.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.ui.fragment.MyWebFragmentBase;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.fragment.MainFragment;

import org.json.JSONObject;

/**
 * 网页: 标题和地址来自 CurWebView {Title, Url, StartFrom}。返回先退网页历史, 退完或关闭时回首页
 * (打开它的只有首页, StartFrom 0)。
 */
public class WebViewFragment extends MyWebFragmentBase implements IFragment, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".WebViewFragment";
		FRAG_ID = TSXT_Define.FRAGID_WEBVIEW;
		return inflater.inflate(R.layout.webview_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		View field_webView = getView().findViewById(R.id.field_webView);
		field_webView.findViewById(R.id.btn_back).setOnClickListener(this);
		field_webView.findViewById(R.id.btn_close).setOnClickListener(this);
		try {
			// A missing or malformed CurWebView, or a missing Title or Url, throws here; the
			// exception is logged and initWebView is never called.
			JSONObject curWebView = new JSONObject(MyUtils.getSharedPreference(getActivity())
					.getString("CurWebView", ""));
			((TextView) field_webView.findViewById(R.id.webTitle)).setText(curWebView.getString("Title"));
			initWebView(field_webView.findViewById(R.id.webView), field_webView.findViewById(R.id.webTitle),
					field_webView.findViewById(R.id.btn_back), field_webView.findViewById(R.id.btn_close),
					curWebView.getString("Url"), false);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public void onClick(View v) {
		// Any other click, which here can only be btn_close, closes without walking the history.
		if (v.getId() == R.id.btn_back) {
			onBackClick();
		} else {
			close();
		}
	}

	@Override
	public void refresh(int taskId, Object args) {
	}

	@Override
	public void onBackClick() {
		// A null webView, for example after initialization failed, is treated like an empty
		// history and closes.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			close();
		}
	}

	private void close() {
		// Unregisters this screen and shows MainFragment, creating it if none is registered.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
