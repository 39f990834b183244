/*
 * Lets the parent choose which child is current. Each resume registers the fragment, attaches a
 * ChildSelectAdapter over the shared list and queues a CHILD_GET_LIST task, and refresh replaces
 * the list when that task's Result is 0. The OK button queues a CHILD_SWITCH task for the first
 * checked child and shows a progress view. refresh then hides that view and, on success, returns
 * to MainFragment.
 */
package com.dalvono.tsxt_parent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.ixvalia.common.models.StudentInfo;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.adapter.ChildSelectAdapter;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildSwitchFragment extends MyFragmentBase implements View.OnClickListener, IFragment {
	private ChildSelectAdapter adapter;
	/**
	 * The adapter is given this same list, so refresh fills it in place and then notifies the
	 * adapter.
	 */
	private List<StudentInfo> list = new ArrayList<StudentInfo>();
	
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        TAG = ".ChildSwitchFragment";
        FRAG_ID = TSXT_Define.FRAGID_CHILD_SWITCH;
        
		View rootView = inflater.inflate(R.layout.child_fragment_select, container, false);
    	return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID,this);
		
		initUI(getView());
	}

	private void initUI(View rootView){
		rootView.findViewById(R.id.btnOK).setOnClickListener(this);
		
		ListView listView = (ListView)rootView.findViewById(R.id.list);
		adapter = new ChildSelectAdapter(getActivity(), list, true);
		listView.setAdapter(adapter); 
		
		// The request is made from initUI, so the child list is fetched again on every resume.
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();  
	   	taskList.add( new ServiceTask(ServiceTaskDefine.CHILD_GET_LIST,null));
	   	TaskService.AddToTaskQuene(false, taskList); 		
   	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void refresh(int taskId, Object args) {
		// A non-zero Result for CHILD_GET_LIST is ignored, and the list keeps its earlier
		// contents.
		if(taskId==ServiceTaskDefine.CHILD_GET_LIST){
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer)result.get("Result");
			if(res==0){
				list.clear();
				// The list is replaced whole, so any check marks set before the reload are lost
				// unless the new StudentInfo objects carry them.
				list.addAll((List<StudentInfo>)result.get("List"));
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
		else if(taskId==ServiceTaskDefine.CHILD_SWITCH){
			Map<String, Object> result = (Map<String, Object>) args;
			int res = (Integer)result.get("Result");
			// The progress view from the OK click is hidden either way; the fragment navigates back
			// only when Result is 0.
			MyUIHelper.hideProgressView(getActivity());
			if(res==0){
				onBackClick();
			}else{
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
	}
	
	/**
	 * An existing MainFragment is reused by name or a new one is created; this fragment is removed
	 * by the TAG set in onCreateView.
	 */
	public void onBackClick() {
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if(fragment ==null)
			fragment = new MainFragment();
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 0);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btnOK:
			{
				try{
					// switch to the first checked child; nothing is sent if none is checked
					for(int i=0; i<list.size(); i++)
						if(list.get(i).getCheck()){
							List<ServiceTask> taskList = new ArrayList<ServiceTask>();  
							Map<String, Object>	param = new HashMap<String, Object>();
							// The checked StudentInfo object itself is passed as the task
							// parameter, not a copy of its fields.
							param.put("StudentInfo", list.get(i));
					   		taskList.add( new ServiceTask(ServiceTaskDefine.CHILD_SWITCH,param));
					   		TaskService.AddToTaskQuene(true, taskList); 
					   		
					   		// The progress view stays up until refresh handles the CHILD_SWITCH
					   		// result.
					   		MyUIHelper.showProgressView(getActivity(),this.getString(R.string.msg_processing),getResources().getColor(android.R.color.black));
							break;
						}
				}
				catch(Exception e){
					// Any exception is only logged, and no progress view is shown if it is thrown
					// before showProgressView.
					MyExceptionHelper.printStackTrace(e);
				}
				break;
			}
		}
	}

}
