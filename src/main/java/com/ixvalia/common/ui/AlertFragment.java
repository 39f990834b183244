/*
 * Fills in the request side of a notice screen: each method packs its values into a parameter map
 * and queues one service task with the flag false, and the results come back through the base
 * class. The back button walks a three-level view stack, from reply to detail to list, before
 * leaving for the main screen.
 */
package com.ixvalia.common.ui;

import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.model.PictureInfo;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.ixvalia.common.models.NoticeInfo;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.ixvalia.common.ui.base.AlertFragmentBase;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Notice screen fixed to one category. List, read-status and reply requests go out as the tasks
 * NOTICE_GET_LIST, NOTICE_UPDATE_STATUS and NOTICE_REPLY.
 */
public class AlertFragment extends AlertFragmentBase {

	// 获取数据
	@Override
	protected void getListData(int lastNoticeID,
			List<NoticeInfo> dataList) {

		// 添加任务

		try {

			List<ServiceTask> TaskList = new ArrayList<ServiceTask>();

			Map<String, Object> params = new HashMap<String, Object>();
			// The category id and name are fixed, so this screen lists only that one category,
			// whatever the base class passes.
			params.put("NoticeCategoryID", "1:0:0:0");
			params.put("NoticeCategoryName", "温馨提示");
			// lastNoticeID is passed through unchanged as the start index.
			params.put("StartIndex", lastNoticeID);

			// 设置最上面那条和最下的那条
			if (dataList.size() > 0) {
				// Both ends of the current list are sent only when it is non-empty; for an empty
				// list the request carries only the category and the start index.
				params.put("FirstNotice", dataList.get(0));
				params.put("LastNotice", dataList.get(dataList.size() - 1));
			}
			// 获取通报列表
			TaskList.add(new ServiceTask(CommonServiceTaskDefine.NOTICE_GET_LIST, params));

			TaskService.AddToTaskQuene(false, TaskList);

		} catch (Exception ex) {
			MyExceptionHelper.printStackTrace(ex);
		}
	}
	
	// 发送状态
	@Override
	public void updateStatus(String noticeID, JSONObject jsonNoticeStatus){
		// 添加任务
		List<ServiceTask> TaskList = new ArrayList<ServiceTask>();
		Map<String, Object> Params = new HashMap<String, Object>();
		Params.put("NoticeID", noticeID);
		// The status object travels as its JSON text, not as the object itself.
		Params.put("NoticeStatus", jsonNoticeStatus.toString());
		// 设置通报阅读状态
		TaskList.add(new ServiceTask(CommonServiceTaskDefine.NOTICE_UPDATE_STATUS,Params));

		TaskService.AddToTaskQuene(false, TaskList);

	}
	
	// 发送回复
	@Override
	protected void sendReply(String noticeID,String noticeTitle,String replyContent,List<PictureInfo> pictureInfoList, int interfaceType) {
		// 添加任务
		List<ServiceTask> TaskList = new ArrayList<ServiceTask>();

		Map<String, Object> Params = new HashMap<String, Object>();
		Params.put("NoticeID", noticeID);
		Params.put("NoticeTitle", noticeTitle);
		Params.put("ReplyContent", replyContent);
		
		// Images are attached only when a list exists and interfaceType is positive; with
		// interfaceType 0 the reply goes out as text even if pictures were picked.
		if (null != pictureInfoList && interfaceType > 0) {								//发送的图片信息
			Params.put("ImageList", pictureInfoList);
		}
		// 发送回复
		TaskList.add(new ServiceTask(CommonServiceTaskDefine.NOTICE_REPLY, Params));

		TaskService.AddToTaskQuene(false, TaskList);
	}
	
	// 导航条 - 返回按钮
	@Override
	public void onBackClick(){

		if(getView().findViewById(R.id.field_reply).getVisibility() == View.VISIBLE){
			// Each press closes only the top panel, so an open reply form returns to the detail
			// view.
			getView().findViewById(R.id.field_reply).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
		}
		else if(getView().findViewById(R.id.field_detail).getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.field_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_list).setVisibility(View.VISIBLE);
			
			WebView webView = (WebView)getView().findViewById(R.id.webView);
			// Loading a blank page replaces the previous notice in the WebView, so it is not shown
			// when the next detail opens.
			String url="about:blank";                    
			webView.loadUrl(url);
		}else{
			// The fragment leaves only when both panels are hidden, removing itself by TAG and
			// reusing a main fragment the manager still holds.
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			Fragment targetFragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
			
			if(targetFragment == null){
				targetFragment = new MainFragment();
			}
			
			MyFragmentManager.getInstance().changeFragment(getActivity(), targetFragment, 0);
		}
	}
}
