/*
 * Shows a community list of FaXianInfo entries with an embedded web panel laid over it.
 * onCreateView sets TAG and FRAG_ID. Each onResume registers the fragment, wires the buttons, list
 * and bottom tab bar, prepares the web view and loads the list. Picking an entry either loads its
 * URL in the web panel and hides the list, or stores its model parameters in shared preferences
 * and moves to another fragment. Back and close unwind the web panel first and leave for the main
 * screen only when the list is showing.
 */
package com.ixvalia.common.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.ui.fragment.MyWebFragmentBase;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.models.FaXianInfo;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.adapter.CommunityListAdapter;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.fragment.ZiYuanKuFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommunityFragment extends MyWebFragmentBase implements
		IFragment, View.OnClickListener{

	private CommunityListAdapter adapterList = null;
	/**
	 * Filled once by getListData and kept across resumes. initUI wraps this same list instance in
	 * a new adapter on each resume.
	 */
	private List<FaXianInfo> list = new ArrayList<FaXianInfo>();
	/**
	 * The entry last picked in switchTo. onBackClick compares its name with the web page title, so
	 * it is read whenever the web panel is visible.
	 */
	private FaXianInfo curItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here, before onResume uses them to register this fragment and
		// later to remove it by name when switching away.
		TAG = ".CommunityFragment";
		FRAG_ID = TSXT_Define.FRAGID_COMMUNITY;
		View rootView = inflater.inflate(R.layout.community_fragment, container,
				false);
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		
		initUI(getView());
		
		View field_webView = getView().findViewById(com.ixvalia.common.R.id.field_webView);
		field_webView.setOnClickListener(this);
		initWebView(field_webView.findViewById(R.id.webView), 
				field_webView.findViewById(com.ixvalia.common.R.id.webTitle), 
				field_webView.findViewById(R.id.btn_back), 
				field_webView.findViewById(R.id.btn_close), 
				"",false);
		
		// This is called on every resume, but getListData fetches only while the list is empty, so
		// entries are not appended twice.
		getListData();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView){
		// These lookups search the whole fragment view, so btn_back and btn_close may resolve to
		// the buttons inside the web panel. All three clicks route to onClick.
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		getView().findViewById(R.id.btn_back).setOnClickListener(this);
		getView().findViewById(R.id.btn_close).setOnClickListener(this);
		
		ListView listView = (ListView) getView().findViewById(com.ixvalia.common.R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switchTo(position);
			}
		});
		adapterList = new CommunityListAdapter(getActivity(), list);
		listView.setAdapter(adapterList);
		
		RadioGroup bottomBar = (RadioGroup) rootView.findViewById(com.ixvalia.common.R.id.bottom_bar);
		// The tab is checked before the listener is attached, so marking the community tab does
		// not fire a switch.
		bottomBar.check(R.id.btn_community);
		bottomBar.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case reuses the named fragment or makes a new one, drops this fragment by
				// TAG, then switches. Any other id, including the community tab, does nothing.
				switch(checkedId){
				case R.id.btn_main:{
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".MainFragment");
					if (fragment == null) {
						fragment = new MainFragment();
					}
					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(TAG);
						MyFragmentManager.getInstance().changeFragment(getActivity(),
								fragment, 0);
					}
					break;}
				case R.id.btn_school:{
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".FaXianFragment");
					if (fragment == null) {
						fragment = new FaXianFragment();
					}
					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(TAG);
						MyFragmentManager.getInstance().changeFragment(getActivity(),
								fragment, 0);
					}
					break;}
				case R.id.btn_ziyuanku:{
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".ZiYuanKuFragment");
					if (fragment == null) {
						fragment = new ZiYuanKuFragment();
					}
					if (fragment != null) {
						MyFragmentManager.getInstance().removeFragmentByName(TAG);
						MyFragmentManager.getInstance().changeFragment(getActivity(),
								fragment, 0);
					}
					break;}
				}
			}
		});
	}
	
	private void getListData(){
		try {
			if (list.size() == 0) {
				// A fetch failure that returns a non-zero Result leaves the list empty, so the
				// next resume tries again. Any exception from parsing the stored JSON, the fetch
				// or the casts is printed and swallowed, and the list stays as it was.
				JSONObject curUserInfo = new JSONObject(MyUtils
						.getSharedPreference(getActivity()).getString(
								"CurUserInfo", ""));
				JSONObject curChildInfo = new JSONObject(MyUtils
						.getSharedPreference(getActivity()).getString(
								"CurChildInfo", ""));
				Map<String, Object> result = ParentsDataMgr.CommunityGetList(curUserInfo, curChildInfo);
				// Only a Result of 0 appends. The casts expect an Integer under "Result" and a
				// List of FaXianInfo under "List".
				int res = (Integer) result.get("Result");
				if (res == 0) {
					list.addAll((List<FaXianInfo>)result.get("List"));
					// initUI builds adapterList before onResume calls this method, so on that path
					// the check passes.
					if (adapterList != null) {
						adapterList.notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		} 
	}
	
	protected void switchTo(int position) {
		// The position comes straight from the list view click, so it indexes the same list the
		// adapter shows.
		curItem = list.get(position);
		String targetUrl = curItem.getTargetUrl();
		int displayMode = curItem.getDisplayMode();
		// Mode 2 opens targetUrl in the web panel. Mode 1 saves the item's model parameters and
		// navigates by the URL's suffix. Any other mode, or a blank URL, does nothing. For
		// example, a mode 1 item ending ":FuWu" switches to FuWuFragment, while one ending
		// ":Notice" only gets its parameters saved.
		if(displayMode==2 && !MyUtils.isBlank(targetUrl)){
			((TextView)getView().findViewById(com.ixvalia.common.R.id.webTitle)).setText(curItem.getName());
			webView.loadUrl(targetUrl);
			
			// The list is hidden and the web panel shown here; onCloseClick reverses both steps.
			getView().findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
			getView().findViewById(com.ixvalia.common.R.id.field_webView).setVisibility(View.VISIBLE);
			
		}else if (displayMode == 1 && !MyUtils.isBlank(targetUrl)) {
			// This is committed before the switch so the target can read CurModelParams when it
			// starts. It is saved even if the suffix matches no screen.
			MyUtils.getSharedPreference(getActivity()).edit()
			.putString("CurModelParams", curItem.getModelParams()).commit();
			
			if (targetUrl.endsWith(":FuWu")) {
				MyFragmentManager.getInstance().removeFragmentByName(TAG);				
				Fragment fragment = MyFragmentManager.getInstance()
						.getFragmentByName(".FuWuFragment");
				if (fragment == null) {
					fragment = new FuWuFragment();
				}
				MyFragmentManager.getInstance().changeFragment(getActivity(),
						fragment, 0);
			}
		
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The title-left and back buttons share the same back handling.
		case R.id.btn_titleLeft:
		case R.id.btn_back:
			onBackClick();
			break;
		case R.id.btn_close:
			onCloseClick();
			break;
		}
	}


	/**
	 * Left empty because this fragment takes its list straight from the return value of
	 * CommunityGetList.
	 */
	@Override
	public void refresh(int taskId, Object args) {
	}

	@Override
	public void onBackClick() {
		// While the web panel is showing, back walks the web history first. It closes the panel
		// instead once history runs out, once the page title equals the picked item's name, or
		// once the page is about:blank.
		if(getView().findViewById(com.ixvalia.common.R.id.field_webView).getVisibility()==View.VISIBLE){
			String webViewTitle = webView.getTitle();
			MyLogger.d(MyLogger.DEBUG, TAG, "webViewTitle="+webViewTitle);
			if(webView.canGoBack() && !curItem.getName().equals(webViewTitle) && !"about:blank".equals(webViewTitle)){
				webView.goBack();
			}else{
				onCloseClick();
			}
		}else{
			// With the list showing, back leaves for the main screen, after removing this fragment
			// by TAG.
			MyFragmentManager.getInstance().removeFragmentByName(TAG);	
			Fragment fragment = MyFragmentManager.getInstance()
					.getFragmentByName(".MainFragment");
			if (fragment == null) {
				fragment = new MainFragment();
			}
			MyFragmentManager.getInstance().changeFragment(getActivity(),
					fragment, 0);
		}
	}
	
	private void onCloseClick(){
		getView().findViewById(com.ixvalia.common.R.id.field_webView).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
		// Loading about:blank clears the old page. This matches the about:blank title check in
		// onBackClick.
		webView.loadUrl("about:blank");
	}


}
