/*
 * Shows an about screen whose only control is a back button that returns to the settings screen.
 * onCreateView sets TAG and FRAG_ID, and onResume then registers the fragment with
 * MyFragmentManager under that id and wires the button, so both steps rely on creation running
 * first.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;

public class AboutFragment extends MyFragmentBase implements IFragment,View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TAG = ".AboutFragment";
		FRAG_ID = TSXT_Define.FRAGID_ABOUT;
		
		View rootView = inflater.inflate(R.layout.about_fragment, container,
				false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration repeats on every resume; the back handler later removes the entry by TAG.
		MyFragmentManager.getInstance().putToFragmentList(this.FRAG_ID, this);
		
		View rootView = this.getView();
		
		// 返回按钮
		View btn_titleLeft = rootView.findViewById(R.id.btn_titleLeft);
		btn_titleLeft.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
			onBackClick();
			break;
		default:
			break;
		}
	}

	// 导航条 - 返回按钮
	@Override
	public void onBackClick(){

		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		// A settings fragment the manager still holds is reused; otherwise a fresh one is built.
		Fragment targetFragment = MyFragmentManager.getInstance().getFragmentByName(".SettingFragment");
		
		if(targetFragment == null){
			targetFragment = new SettingFragment();
		}
		
		MyFragmentManager.getInstance().changeFragment(getActivity(), targetFragment, 2);
	}

	@Override
	public void refresh(int taskFinished, Object response) {

	}
	
}
