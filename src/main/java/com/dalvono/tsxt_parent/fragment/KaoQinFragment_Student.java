/*
 * Supplies an attendance screen built on KaoQinFragment_StudentBase with its data request and
 * navigation. getKaoQinList queues a KAOQIN_STUDENT_GET_LIST task with the student code, year and
 * month. Back goes to the main screen and switchToAskLeave opens QingJiaFragment, in both cases
 * after unregistering this fragment by TAG.
 */
package com.dalvono.tsxt_parent.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.ixvalia.common.ui.base.KaoQinFragment_StudentBase;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KaoQinFragment_Student extends KaoQinFragment_StudentBase{

	@Override
	public void onBackClick() {
		// Back first hides the help panel when it is visible. Only a back press with the panel
		// hidden leaves for the main screen.
		if(getView().findViewById(R.id.panel_help).getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.panel_help).setVisibility(View.INVISIBLE);
		}else{
		
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
			if (fragment == null) {
				fragment = new MainFragment();
			}
			if (fragment != null) {
				MyFragmentManager.getInstance().removeFragmentByName(TAG);
				MyFragmentManager.getInstance().changeFragment(getActivity(), fragment,2);
			}
		}
	}	
	@Override
	public void getKaoQinList(String studentCode, int year, int month) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		// The request carries StudentCode, Year and Month exactly as the base passes them, and is
		// queued rather than run immediately.
		param.put("StudentCode", studentCode);
		param.put("Year", year);
		param.put("Month", month);
		taskList.add(new ServiceTask(ServiceTaskDefine.KAOQIN_STUDENT_GET_LIST, param));		
		TaskService.AddToTaskQuene(false, taskList);
	}	
	@Override
	public void switchToAskLeave() {
		// Reuses a registered QingJiaFragment when one exists, otherwise creates one.
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".QingJiaFragment");
		if (fragment == null) {
			fragment = new QingJiaFragment();
		}
		if (fragment != null) {
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			MyFragmentManager.getInstance().changeFragment(getActivity(), fragment,0);
		}
		
	}
}
