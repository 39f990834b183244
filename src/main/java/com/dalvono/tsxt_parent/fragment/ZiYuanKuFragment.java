/*
 * Resource library tab: it lists items from ParentsDataMgr.ZiYuanGetList for the user and child
 * stored in shared preferences. Each item opens either in an embedded WebView panel or as a native
 * fragment. Every onResume registers the fragment, wires the views, initialises the web view and
 * requests the list. The list is fetched only while it is empty, so later resumes keep the loaded
 * items. The bottom radio bar and the back handling move to other fragments by removing this one
 * from MyFragmentManager first.
 */
package com.dalvono.tsxt_parent.fragment;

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
import com.ixvalia.common.ui.CommunityFragment;
import com.ixvalia.common.ui.FaXianFragment;
import com.ixvalia.common.ui.FuWuFragment;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.adapter.ZiYuanKuListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ZiYuanKuFragment extends MyWebFragmentBase implements
		IFragment, View.OnClickListener {
	
	/**
	 * The item last opened by switchTo. onBackClick compares its name with the web page title.
	 */
	private FaXianInfo curItem;
	private ZiYuanKuListAdapter adapterList = null;
	/**
	 * The adapter is built over this same list object, so adding to it needs a
	 * notifyDataSetChanged to show.
	 */
	private List<FaXianInfo> list = new ArrayList<FaXianInfo>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		TAG = ".ZiYuanKuFragment";
		FRAG_ID = TSXT_Define.FRAGID_ZIYUANKU;
		
        View rootView = inflater.inflate(
				R.layout.ziyuanku_fragment, container,
				false);
        return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The fragment is registered under FRAG_ID on every resume.
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		// 初始化界面
		initUI(getView());
		
		//初始化WebView
		View field_webView = getView().findViewById(R.id.field_webView);
		// The panel takes this fragment as click listener; its ID falls to the default branch of
		// onClick.
		field_webView.setOnClickListener(this);
		initWebView(field_webView.findViewById(R.id.webView), 
				field_webView.findViewById(R.id.webTitle), 
				field_webView.findViewById(R.id.btn_back), 
				field_webView.findViewById(R.id.btn_close), 
				"", false);
		
		// 获取列表
		getListData();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI(View rootView) {
		//初始化界面控件
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		getView().findViewById(R.id.btn_back).setOnClickListener(this);
		getView().findViewById(R.id.btn_close).setOnClickListener(this);
		
		// 初始化列表
		ListView listView = (ListView) getView().findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switchTo(position);
			}
		});
		adapterList = new ZiYuanKuListAdapter(getActivity(), list);
		listView.setAdapter(adapterList);
		
        RadioGroup bottomBar = (RadioGroup) rootView.findViewById(R.id.bottom_bar);
        // The resource tab is checked before the listener is attached, so this call does not
        // trigger a switch.
        bottomBar.check(R.id.btn_ziyuanku);
        bottomBar.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                    	Fragment fragment=null;
                        switch (checkedId) {
                        case R.id.btn_main:
                        	fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
                            if(fragment==null){
                            	fragment = new MainFragment();
                            }
                            if (fragment != null) {
                        		MyFragmentManager.getInstance().removeFragmentByName(TAG);
                            	MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
                            }
                            break;
                        case R.id.btn_school:
                        	fragment = MyFragmentManager.getInstance().getFragmentByName(".FaXianFragment");
                            if(fragment==null){
                            	fragment = new FaXianFragment();
                            }
                            if (fragment != null) {
                        		MyFragmentManager.getInstance().removeFragmentByName(TAG);
                            	MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
                            }
                            break;
                        case R.id.btn_community:
                        	fragment = MyFragmentManager.getInstance().getFragmentByName(".CommunityFragment");
                            if(fragment==null){
                            	fragment = new CommunityFragment();
                            }
                            if (fragment != null) {
                        		MyFragmentManager.getInstance().removeFragmentByName(TAG);
                            	MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
                            }
                            break;
                        }
                    }
                }
        );
	}
	
	/**
	  * 获取列表
	  */
	private void getListData() {
		try {
			// Fetching only while the list is empty keeps a resume from appending the same items
			// twice.
			if(list.size() == 0){
				JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurUserInfo", ""));
				JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurChildInfo", ""));
				Map<String, Object> result = ParentsDataMgr.ZiYuanGetList(curUserInfo, curChildInfo);
		        // Result 0 means success. Any other value leaves the list as it is, and a missing
		        // Result throws and is caught below.
		        int res = ((Integer)result.get("Result")).intValue();
		        if( res == 0 ){
		            list.addAll((List<FaXianInfo>)result.get("List"));
		            if (adapterList != null) {
		            	adapterList.notifyDataSetChanged();
		            }
		        }
			}
        } catch (Exception e) {
    		MyExceptionHelper.printStackTrace(e);
    	}
	}
	
	/**
	 * Display mode 2 with a URL loads the page into the embedded WebView and swaps the list panel
	 * for the web panel. Mode 1 with a URL saves the item's model parameters, then opens the
	 * service fragment only when the URL ends in ":FuWu". Any other mode, or a blank URL, does
	 * nothing.
	 */
	protected void switchTo(int position) {
		curItem = list.get(position);
		String targetUrl = curItem.getTargetUrl();
		int displayMode = curItem.getDisplayMode();
		if(displayMode == 2 && !MyUtils.isBlank(targetUrl)){
			//网页详情
			((TextView)getView().findViewById(R.id.webTitle)).setText(curItem.getName());
			webView.loadUrl(targetUrl);
			getView().findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_webView).setVisibility(View.VISIBLE);
		}else if(displayMode == 1 && !MyUtils.isBlank(targetUrl)) {
			//原生模版
			//保存模板参数
			MyUtils.getSharedPreference(getActivity()).edit().putString("CurModelParams", curItem.getModelParams()).commit();
			if(targetUrl.endsWith(":FuWu")){
				//校园服务
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".FuWuFragment");
		        if(fragment==null){
		        	fragment = new FuWuFragment();
		        }
		        MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
			}
		}
	}
	
	/**
	 * Left empty, so no task results are handled by this fragment.
	 */
	@Override
	public void refresh(int taskId, Object args) {
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
		// The title-bar left button and the web panel's back button share the same handling.
		case R.id.btn_back:
			onBackClick();
			break;
		case R.id.btn_close:
			onCloseClick();
			break;
		default:
			break;
		}
	}
	
	/**
	  * 返回按钮事件
	  */
	@Override
	public void onBackClick() {
		if(getView().findViewById(R.id.field_webView).getVisibility() == View.VISIBLE){
			String webViewTitle = webView.getTitle();
			MyLogger.d(MyLogger.DEBUG, TAG, "webViewTitle=" + webViewTitle);
			// The web panel closes instead of stepping back in three cases: when there is no
			// history, when the title equals the item's name, or when the page is about:blank.
			// Otherwise one page of history is undone.
			if(!webView.canGoBack() 
					|| curItem.getName().equals(webViewTitle)
					|| "about:blank".equals(webViewTitle)){
				onCloseClick();
			}else{
				webView.goBack();
			}
		}else{
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
	        if(fragment==null){
	        	fragment = new MainFragment();
	        }
	        MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
		}
	}
	
	/**
	  * 关闭WebView
	  */
	private void onCloseClick() {
		getView().findViewById(R.id.field_webView).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
		// Loading about:blank drops the previous page, and onBackClick treats a page with that
		// title as having nothing to go back to.
		webView.loadUrl("about:blank");
	}
}
