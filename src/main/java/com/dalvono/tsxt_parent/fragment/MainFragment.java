/*
 * Fills in MainFragmentBase's data hooks for the parent app. Five of the six methods queue a
 * ServiceTask on TaskService, for the advert list, the notice list and three integral requests.
 * getMainList instead builds the grid entries synchronously through ParentsDataMgr.MainGetList
 * from the stored user and child JSON, then appends them to the base's list.
 */
package com.dalvono.tsxt_parent.fragment;

import android.content.SharedPreferences;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.models.NoticeInfo;
import com.ixvalia.common.ui.MainFragmentBase;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainFragment extends MainFragmentBase {

	@Override
	protected void getAdvertList_Main() {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(ServiceTaskDefine.ADVERT_MAIN_GET_LIST, null));
		TaskService.AddToTaskQuene(false,taskList);

	}

	@Override
	protected void getMainList() {
		try{
			// Loads only while the base list is empty, so repeated calls don't duplicate entries.
			// Empty stored JSON throws, and the exception is only printed.
			if(list.size() == 0){
				JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity())
								.getString("CurUserInfo",""));
				JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(getActivity())
						.getString("CurChildInfo",""));
				
				Map<String, Object> result = ParentsDataMgr.MainGetList(curUserInfo,curChildInfo);
				int res = (Integer)result.get("Result");
				// Result 0 appends the entries and refreshes the grid. Any other code leaves the
				// list empty with no message shown.
				if(res == 0){
					list.addAll((List)result.get("List"));
					if(adapterGrid != null){
						adapterGrid.notifyDataSetChanged();
					}
				}
			}
		}catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		
	}
	@Override
	protected void getAlertListData(int startIndex,String noticeCategoryID,List<NoticeInfo> list_notice) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("NoticeCategoryID",noticeCategoryID);
		params.put("StartIndex", startIndex);
		// When notices are already loaded, the first and last NoticeInfo go with the start index.
		// An empty list sends only the category and start index.
		if(list_notice.size() > 0){
			params.put("FirstNotice",list_notice.get(0));
			params.put("LastNotice",list_notice.get(list_notice.size()-1));
		}	
		taskList.add(new ServiceTask(ServiceTaskDefine.NOTICE_GET_LIST, params));
		TaskService.AddToTaskQuene(false,taskList);
		
	}
	@Override
	protected void queryIntegralSingedDay() {
		SharedPreferences myPreference = MyUtils.getPrivatePreference(getActivity());
		// A null preference object skips the signed-day query entirely.
		if(myPreference != null) {
			String lastSignedDate = MyUtils.getPrivatePreference(getActivity()).getString("LastSignedDate", "");
			// Queries only when LastSignedDate differs from today's date as given by
			// MyTimeHelper.getCurDate(). An unset value is "", which never matches, so the query
			// runs.
			if(!lastSignedDate.equals(MyTimeHelper.getCurDate())) {
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				taskList.add(new ServiceTask(ServiceTaskDefine.INTEGRAL_QUERY_SIGNED_DAY, null));
		
				TaskService.AddToTaskQuene(false,taskList);
			}
		}
	}
	@Override
	protected void queryIntegral() {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(ServiceTaskDefine.INTEGRAL_QUERY, null));
		
		TaskService.AddToTaskQuene(false,taskList);
		
	}
	@Override
	protected void getIntegral() {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		taskList.add(new ServiceTask(ServiceTaskDefine.INTEGRAL_SEND, null));
		
		TaskService.AddToTaskQuene(false,taskList);
		
	}	
}
