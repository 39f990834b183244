/*
 * Base fragment for screens where a parent switches between several children through a drop-down
 * in the title bar. initPopupMenu must run after the view exists, because it reads "ChildArray"
 * from shared preferences and then works on getView(). With one child it hides the menu button;
 * with more it builds one MenuInfo per child and titles the screen with the child name plus the
 * function text. Checking the CheckBox opens the popup from showPopMenu, listing every child
 * except the shown one. Tapping a row sets the title and curSelectIndex, unchecks the button to
 * close the popup, then calls updateUI.
 */
package com.dalvono.tsxt_parent.fragment;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.models.MenuInfo;
import com.dalvono.tsxt_parent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupMenuFragment extends MyFragmentBase {
	/**
	 * Parsed child list; curSelectIndex and the menu item IDs are indices into it.
	 */
	protected JSONArray childArray = null;
	/**
	 * Starts at 0 and is later set by parsing the tapped row's itemID text.
	 */
	protected int curSelectIndex = 0;
	
	/**
	 * Built only when there is more than one child, and showPopMenu reads it without a null or
	 * size check.
	 */
	protected List<MenuInfo> popMenuList = null;
	/**
	 * Kept so that unchecking the button can close the popup.
	 */
	protected PopupWindow popMenu = null;
	protected CheckBox btnPopMenu = null;
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected void initPopupMenu(String functionStr) {
		String childArrayStr = MyUtils.getSharedPreference(getActivity()).getString("ChildArray", "");
		try { 
			childArray = new JSONArray(childArrayStr); 
			int childCnt = childArray.length();
			// An empty or unreadable list throws and is caught below, leaving the title and the
			// button visibility as they were.
			if(childCnt == 1) {
				getView().findViewById(R.id.btnPopMenu).setVisibility(View.INVISIBLE);
				curSelectIndex = 0;
			} else if(childCnt > 1) {
				getView().findViewById(R.id.btnPopMenu).setVisibility(View.VISIBLE);
				curSelectIndex = 0;
				
				popMenuList = new ArrayList<MenuInfo>();
				for(int i = 0; i < childArray.length(); i++) {
					JSONObject childObject = childArray.getJSONObject(i);
					
					MenuInfo menuItem = new MenuInfo();
					// The ID is the array position as text; the click handler parses it back into
					// curSelectIndex, so IDs must stay numeric indices.
					menuItem.setID("" + i);
					menuItem.setName(childObject.getString("ChildName") + "的" + functionStr);
					
					popMenuList.add(menuItem);
				}
			}
			
			JSONObject childObject = childArray.getJSONObject(curSelectIndex);
			((TextView)getView().findViewById(R.id.title)).setText(childObject.getString("ChildName") + "的" + functionStr);
		} catch(Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
		
		// The listener is attached only when the button ended up visible after the step above.
		if(getView().findViewById(R.id.btnPopMenu).getVisibility() == View.VISIBLE) {
			btnPopMenu = ((CheckBox)getView().findViewById(R.id.btnPopMenu));
			btnPopMenu.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The checked state follows the popup: checking opens it, unchecking closes
					// it. Both a row tap and an outside touch close it by unchecking.
					if(isChecked) {
						// 弹出菜单
						showPopMenu(getView().findViewById(R.id.title_bar), "" + curSelectIndex, new View.OnClickListener() { 
							@Override
							public void onClick(View v) {
								String tempStr = "" + ((TextView)(v.findViewById(R.id.itemName))).getText();
								((TextView)getView().findViewById(R.id.title)).setText(tempStr);
								
								// For example, tapping the row whose hidden itemID reads "1" makes
								// curSelectIndex 1.
								curSelectIndex = Integer.parseInt("" + ((TextView)(v.findViewById(R.id.itemID))).getText());
								
								// Unchecking runs the else branch below, which closes the popup
								// before updateUI runs.
								btnPopMenu.setChecked(false);
								updateUI(getView());
							}
						});
					} else {
						MyUIHelper.closePopupWindow(popMenu);
					}
				}
			});
		}
	}
	
	/**
	 * 显示功能的下拉menu, 忽略当前显示项目
	 * 传入参数的popMenuList必须合法
	 * @param attachView 此弹出框显示的参考对象
	 * @param curItemID 当前显示项目
	 * @param mOnPopMenuClickListener 弹出menu点击事件的回调
	 */
	@SuppressLint("InflateParams")
	protected void showPopMenu(View attachView, String curItemID, View.OnClickListener mOnPopMenuClickListener) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflated without a parent; only the drop_menu container is kept and filled.
		ViewGroup menu = (ViewGroup) inflater.inflate(R.layout.dropmenu_title, null).findViewById(R.id.drop_menu);
		
		// 检测最后一个选项是否是当前选中项
		boolean bLastType = curItemID.equals(popMenuList.get(popMenuList.size() - 1).getID());
		
		// 动态添加所有选项
		menu.removeAllViews();
		for(int i = 0; i < popMenuList.size(); i++) {
			String itemID = popMenuList.get(i).getID();
			String itemName = popMenuList.get(i).getName(); 
			if(!itemID.equals(curItemID)) { // 过滤当前项
				if((bLastType && i == (popMenuList.size() - 2)) || (!bLastType && i == (popMenuList.size() - 1))) { 
					addMenuItem(menu, itemID, itemName, 1, mOnPopMenuClickListener); // 最后一项
				} else {
					addMenuItem(menu, itemID, itemName, 0, mOnPopMenuClickListener); // 其他项目
				}
			}
		}
		popMenu = MyUIHelper.showPopupWindow(menu, attachView, 0, 0, new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent event) { 
				boolean bConsumed = false;
				
				// Unchecking the button closes the popup through the checked-change listener, and
				// the touch is reported as consumed.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE) { // 点击空白区域进行关闭
					btnPopMenu.setChecked(false);
					bConsumed = true;
				}
				return bConsumed; 
			}
		}, new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {} 
		});
	}
	
	/**
	 * 下拉menu 添加子项目
	 * @param menu 下拉菜单容器
	 * @param id 项目ID
	 * @param name 项目名称
	 * @param position 0-普通项目, 1-最后一项目
	 * @param mOnMenuClickListener 项目事件监听器
	 */
	protected void addMenuItem(ViewGroup menu, String id, String name, int position, View.OnClickListener mOnMenuClickListener) {
		// The parent is passed only for layout parameters; attachToRoot is false, so the row is
		// added explicitly below.
		View row = getActivity().getLayoutInflater().inflate(R.layout.dropmenu_title_item, menu, false);
		
		((TextView)row.findViewById(R.id.itemID)).setText(id);
		((TextView)row.findViewById(R.id.itemName)).setText(name);
		
    	row.setOnClickListener(mOnMenuClickListener);
		menu.addView(row);
	}
	
	/**
	 * Called after the selected child changes; override to reload content for the new
	 * curSelectIndex.
	 */
	protected void updateUI(View rootView) {
		
	}
}
