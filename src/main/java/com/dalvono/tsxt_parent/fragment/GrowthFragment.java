/*
 * Shows the child's growth record and returns to FaXianFragment when closed. onResume registers
 * the fragment, sets the title from ChildName in the CurModelParams preference JSON, then wires
 * the back and close buttons. Both buttons end in onCloseClick, which empties CurModelParams,
 * unregisters this fragment by TAG and switches to an existing or new FaXianFragment. refresh does
 * nothing, so queued task results are not handled here.
 */
package com.dalvono.tsxt_parent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.ui.FaXianFragment;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;

import org.json.JSONObject;

public class GrowthFragment extends MyFragmentBase implements View.OnClickListener, IFragment{
	private static boolean DEBUG = MyLogger.DEBUG;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// onCloseClick unregisters the fragment under this TAG.
		TAG = ".BabyOnlineFragment";
		FRAG_ID = TSXT_Define.FRAGID_GROWTH;
		View rootView = inflater.inflate(R.layout.growth_fragment, container, false);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG,"onResume");
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		
		try{
			String paramsStr = MyUtils.getSharedPreference(getActivity()).getString("CurModelParams", "");
			// An empty or malformed CurModelParams value throws here and the title is skipped. The
			// buttons are still wired, because initUI runs after the try block.
			JSONObject modelParams = new JSONObject(paramsStr);
			((TextView)getView().findViewById(R.id.title)).setText(modelParams.getString("ChildName")+"的成长档案");
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}		
		
		initUI(getView());
	}
	private void initUI(View rootView){
		getView().findViewById(R.id.btn_back).setOnClickListener(this);
		getView().findViewById(R.id.btn_close).setOnClickListener(this);
	}
	@Override
	public void onBackClick() {
		onCloseClick();
	}
	/**
	 * 关闭
	 */
	private void onCloseClick(){
		
		// CurModelParams is emptied before leaving, so reopening this screen without new params
		// makes the title lookup fail.
		MyUtils.getSharedPreference(getActivity()).edit().putString("CurModelParams", "").commit();
		MyFragmentManager.getInstance().removeFragmentByName(TAG);	
		
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".FaXianFragment");
		if(fragment == null){
			fragment = new FaXianFragment();
		}
		
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
		
	}
	@Override
	public void refresh(int taskId, Object args) {
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:{
			onBackClick();
		}
			break;
		case R.id.btn_close:{
			onCloseClick();
		}
			break;

			
		default:
			break;
		}
	}

}
