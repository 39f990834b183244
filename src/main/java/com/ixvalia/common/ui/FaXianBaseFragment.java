/*
 * Base for fragments that show FaXianInfo entries as a list or a grid, with an embedded web panel.
 * onResume binds whichever of listView or gridView the layout contains to the shared list and sets
 * up the web view. The list starts empty and nothing in this class fills it. A tap goes to
 * switchTo, which opens a mode 2 URL in the web panel. For mode 1 it navigates to a screen chosen
 * by the URL's suffix or starts the scan activity, or, when the URL is blank, records the item's
 * parent through switchToSubItem.
 */
package com.ixvalia.common.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.ui.fragment.MyWebFragmentBase;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;
import com.ixvalia.common.adapter.FaXianGridAdapter;
import com.ixvalia.common.adapter.FaXianListAdapter;
import com.ixvalia.common.models.FaXianInfo;
import com.dalvono.tsxt_parent.activity.CaptureActivity;
import com.dalvono.tsxt_parent.fragment.BabyOnlineFragment;
import com.dalvono.tsxt_parent.fragment.ContactsFragment;
import com.dalvono.tsxt_parent.fragment.GrowthFragment;
import com.dalvono.tsxt_parent.fragment.KaoQinFragment_Student;
import com.dalvono.tsxt_parent.fragment.NoticeFragment2;
import com.dalvono.tsxt_parent.fragment.QingJiaFragment;
import com.dalvono.tsxt_parent.fragment.QingJiaListFragment;
import com.dalvono.tsxt_parent.fragment.ShaYouFragment;
import com.dalvono.tsxt_parent.fragment.XiangCeFragment_Child;

import java.util.ArrayList;
import java.util.List;

public class FaXianBaseFragment extends MyWebFragmentBase {
	
	/**
	 * The path of parent IDs appended by switchToSubItem. It starts empty, and that method makes
	 * "0" its first entry.
	 */
	protected List<String> parentList = null;
	protected List<FaXianInfo> list = null; 
	protected FaXianListAdapter adapterList = null;
	protected FaXianGridAdapter adapterGrid = null;
	/**
	 * Column count passed to the grid adapter when onResume builds it. It is read only there, so a
	 * change must be made before resume.
	 */
	protected int columnNum = 5;

	/**
	 * Both lists are created once here, so the adapters built on each resume and the click
	 * handlers all share the same instances.
	 */
	public FaXianBaseFragment() {
		parentList = new ArrayList<String>();
		list = new ArrayList<FaXianInfo>();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// When the layout has both views, the list view wins. Only one adapter is built, and the
		// other field keeps whatever it held before (null on first use).
		if (getView().findViewById(R.id.listView) != null) {
			ListView listView = (ListView) getView().findViewById(R.id.listView);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes list directly, so the adapter must show list in the
					// same order.
					switchTo(list.get(position));
				}
			});
			adapterList = new FaXianListAdapter(getActivity(), list);
			listView.setAdapter(adapterList);
		} else if (getView().findViewById(com.dalvono.tsxt_parent.R.id.gridView) != null) {
			GridView gridView = (GridView) getView().findViewById(com.dalvono.tsxt_parent.R.id.gridView);
			adapterGrid = new FaXianGridAdapter(getActivity(), list, columnNum);
			gridView.setAdapter(adapterGrid);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					switchTo(list.get(position));
				}
			});
		}
				
		// Every layout using this base must contain field_webView, because it is used here without
		// a null check.
		View field_webView = getView().findViewById(R.id.field_webView);
		initWebView(field_webView.findViewById(com.dalvono.tsxt_parent.R.id.webView), 
				field_webView.findViewById(R.id.webTitle), 
				field_webView.findViewById(com.dalvono.tsxt_parent.R.id.btn_back), 
				field_webView.findViewById(com.dalvono.tsxt_parent.R.id.btn_close), 
				"");
	}
	
	protected void switchTo(FaXianInfo item) {
		String targetUrl = item.getTargetUrl();
		int displayMode = item.getDisplayMode();
		
		// Mode 2 with a URL is loaded in the web panel. Mode 1 with a URL is routed by its suffix.
		// Mode 1 with a blank URL goes to switchToSubItem with the item's parent ID and own ID.
		// Any other case is ignored.
		if(displayMode==2 && !MyUtils.isBlank(targetUrl)){
			getView().findViewById(R.id.field_webView).setVisibility(View.VISIBLE);
			// A click listener makes the panel consume taps, so they do not reach the list or grid
			// beneath it.
			getView().findViewById(R.id.field_webView).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// 不响应WebView的事件					
				}
			});
			
			MyLogger.d(MyLogger.DEBUG, TAG, "load Url = " + targetUrl);
			webView.loadUrl(targetUrl);
			
		}else if (displayMode == 1){
			if(!MyUtils.isBlank(targetUrl)){
				// This is committed before any switch, and even when the suffix matches nothing,
				// so every target screen can read CurModelParams.
				MyUtils.getSharedPreference(getActivity()).edit()
				.putString("CurModelParams", item.getModelParams()).commit();
				
				// A suffix matches only at the very end of the URL. For example, "x:Notice2" goes
				// to NoticeFragment2, "x:Notice" goes to NoticeFragment, and "x:NoticeA" matches
				// nothing and leaves this screen in place. Each screen branch removes this
				// fragment by TAG, reuses the fragment registered under the target's name or
				// creates one, then switches with index 0.
				if (targetUrl.endsWith(":Notice2")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".NoticeFragment2");
					if (fragment == null) {
						fragment = new NoticeFragment2();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":Notice")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".NoticeFragment");
					if (fragment == null) {
						fragment = new NoticeFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":KaoQin_Student")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".KaoQinFragment_Student");
					if (fragment == null) {
						fragment = new KaoQinFragment_Student();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				}  else if (targetUrl.endsWith(":Alert")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".AlertFragment");
					if (fragment == null) {
						fragment = new AlertFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				}else if (targetUrl.endsWith(":Chat")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);	
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".ChatListFragment");
					if (fragment == null) {
						fragment = new ChatListFragment();
						
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":Contacts")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".ContactsFragment");
					if (fragment == null) {
						fragment = new ContactsFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":XiangCe_Child")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".XiangCeFragment_Child");
					if (fragment == null) {
						fragment = new XiangCeFragment_Child();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":XiangCe_Class")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".XiangCeFragment_Class");
					if (fragment == null) {
						fragment = new XiangCeFragment_Class();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				}  else if (targetUrl.endsWith(":ShaYou")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".ShaYouFragment");
					if (fragment == null) {
						fragment = new ShaYouFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				}else if (targetUrl.endsWith(":FuWu")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".FuWuFragment");
					if (fragment == null) {
						fragment = new FuWuFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				}else if (targetUrl.endsWith(":ScanCode")) {
					// 打开扫描界面扫描条形码或二维码
					Intent openCameraIntent = new Intent(getActivity(),
							CaptureActivity.class);
					// Request code 7000 identifies the scan result when it comes back. Unlike the
					// screen branches, this one does not remove the fragment by TAG.
					startActivityForResult(openCameraIntent, 7000);
				} else if (targetUrl.endsWith(":QingJiaList_Student")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".QingJiaListFragment");
					if (fragment == null) {
						fragment = new QingJiaListFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":AskLeave")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".QingJiaFragment");
					if (fragment == null) {
						fragment = new QingJiaFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":BabyOnline")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".BabyOnlineFragment");
					if (fragment == null) {
						fragment = new BabyOnlineFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				} else if (targetUrl.endsWith(":Growth")) {
					MyFragmentManager.getInstance().removeFragmentByName(TAG);
					Fragment fragment = MyFragmentManager.getInstance()
							.getFragmentByName(".GrowthFragment");
					if (fragment == null) {
						fragment = new GrowthFragment();
					}
					MyFragmentManager.getInstance().changeFragment(getActivity(),
							fragment, 0);
				}
			}else{
				// Reached only for mode 1 with a blank URL.
				switchToSubItem(item.getParentID(), item.getID());
			}
		}
		
	}
	
	protected void switchToSubItem(String parentID, String subItemID) {
		// The first call records "0" instead of the given parentID; later calls append parentID.
		// For example, tapping items with parents "A" then "B" gives ["0", "B"]. subItemID is not
		// used here.
		if (parentList.size() == 0) {
			parentList.add("0");
		} else {
			parentList.add(parentID);
		}
	}
	
}
