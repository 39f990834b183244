/*
 * Shows a web page inside this fragment, built from the current parent and child records stored in
 * shared preferences. On every resume it registers itself with MyFragmentManager, wires the back
 * and close buttons, and sets up the web view through the base class. The page is loaded only
 * while the web view has no title, so coming back to the screen keeps the page already shown. Back
 * steps through the web history first; close removes this fragment by TAG and switches to the main
 * fragment.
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

public class NoticeFragment2 extends MyWebFragmentBase implements IFragment, View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onCloseClick passes this TAG to removeFragmentByName, so the two must stay the same.
		TAG = ".NoticeFragment2";
		FRAG_ID = TSXT_Define.FRAGID_NOTICE;
		View rootView = inflater.inflate(R.layout.notice_fragment2, container, false); 
		return rootView; 
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, NoticeFragment2.this); 
		
		//初始化UI
		initUI(getView());
		
		//初始化浏览器
		View field_webView = getView().findViewById(R.id.field_webView);
		field_webView.setOnClickListener(this);
		initWebView(field_webView.findViewById(R.id.webView), field_webView.findViewById(R.id.webTitle), field_webView.findViewById(R.id.btn_back), field_webView.findViewById(R.id.btn_close), "", true);
		
		// A blank title is taken to mean nothing has loaded yet; once a page has a title, later
		// resumes skip the load below.
		String curTitle = webView.getTitle();
		if(MyUtils.isBlank(curTitle)) {
			try {
				// A missing preference gives an empty string, which makes the JSONObject
				// constructor throw; the catch below then leaves the web view empty.
				JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", ""));
				JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));
				
				// The address carries the school code, parent code, an MD5 of the stored password
				// and the child code, all read from the two JSON records above.
				String targetUrl = "https://www.school-portal.example/KindergartensManage/ParentIndex?schoolCode=" + curChildInfo.getString("SchoolCode") +
						"&parentCode=" + curUserInfo.getString("UserCode") +
						"&pwd=" + MyUtils.getMd5Value(curUserInfo.getString("Password")) +
						"&studentCode=" + curChildInfo.getString("ChildCode");
				
				webView.loadUrl(targetUrl);
			} catch(Exception ex) {
				// Any failure here, such as a missing key, is only logged and no message is shown.
				MyExceptionHelper.printStackTrace(ex);   
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) { 
		getView().findViewById(R.id.btn_back).setOnClickListener(this); 
		getView().findViewById(R.id.btn_close).setOnClickListener(this);
	}
	
	@Override 
	public void onClick(View v) {
		switch(v.getId()) { 
			case R.id.btn_back:
				onBackClick();
				break;
			case R.id.btn_close:
				onCloseClick();
				break;
		}
	}
	
	@Override
	public void refresh(int taskId, Object args) {
		
	}

	@Override
	public void onBackClick() {
		// Leaves the screen only when there is no earlier page in the web history.
		if(webView.canGoBack()) {
			webView.goBack();
		} else {
			onCloseClick();
		}
	}

	public void onCloseClick() {
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		// Reuses the ".MainFragment" instance if the manager still holds one, and otherwise
		// creates a new one.
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if(fragment == null) {
			fragment = new MainFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
