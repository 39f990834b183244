/*
 * Child's personal album screen: each user action becomes a parameter map wrapped in a ServiceTask
 * and queued on TaskService. The methods rely on state held by the base class: curUserCode, list,
 * addFileList, fileType, adapter, mediaPlayer and the audio listeners. Posting depends on
 * addFileList and fileType, which are filled by picking media in MediaSelecterActivity. That
 * activity is started with request codes 6001 (pictures), 6002 (audio) and 6003 (video). Audio
 * play and stop tasks are queued with true as the first argument, while every album operation
 * passes false.
 */
package com.dalvono.tsxt_parent.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.model.ResFileInfo;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.models.XiangCeResInfo;
import com.ixvalia.common.ui.XiangCeFragment_Class;
import com.ixvalia.common.ui.base.XiangCeFragmentBase_Personal;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;
import com.dalvono.tsxt_parent.activity.VideoActivity;
import com.dalvono.tsxt_parent.service.ServiceTaskDefine;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XiangCeFragment_Child extends XiangCeFragmentBase_Personal {
	
	private static final boolean DEBUG = MyLogger.DEBUG;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		MyLogger.d(DEBUG, TAG, "onCreateView");

		// TAG and FRAG_ID are set here rather than at declaration, so the base-class values stay
		// in place until the view is first created. The MyFragmentManager calls in this class
		// remove the fragment by this TAG.
		TAG = ".XiangCeFragment_Child";
		FRAG_ID = TSXT_Define.FRAGID_XIANGCE_PERSONAL;
        
        View rootView = inflater.inflate(
				R.layout.xiangce_personal_fragment, container,
				false);
        
        return rootView;
	}
	
    @Override
    public void getListData(String lastAlbumItemID, String lastAlbumItemTime) {
    	try {
    		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("StudentCode", curUserCode);
			params.put("LastAlbumItemID", lastAlbumItemID);
			params.put("LastAlbumItemTime", lastAlbumItemTime);
			taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_GET_LIST, params));
			
			if (lastAlbumItemID.equals("0")) {
				//上次成功更新时间
				MyUtils.getPrivatePreference(getActivity()).getString("AlbumUpdate_"+curUserCode, "");
			}
			
			TaskService.AddToTaskQuene(false, taskList);
        } catch (Exception e) {
    		MyExceptionHelper.printStackTrace(e);
    	}
    }
    
    @Override
    protected void onAddClick() {
    	// Concatenating with "" turns the CharSequence from the input view into a String.
    	String contentStr = ""+((TextView)getView().findViewById(R.id.inputEt)).getText();
    	if(MyUtils.isBlank(contentStr)){
    		MyUIHelper.showShortToast(getActivity(), "请填写简单描述哦~~");
    	}else{
    		MyUIHelper.hideKeyBoard(getActivity());
    		try {
        		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
    			Map<String, Object> params = new HashMap<String, Object>();
    			params.put("StudentCode", curUserCode);
    			params.put("Content", contentStr);
    			
    			// With no attached files, the post goes out as text only. Otherwise fileType picks
    			// the request: 4 for photo, 2 for audio, 1 for video, the same values the picker
    			// launchers pass as FileType.
    			if(addFileList.size() == 0){
    				taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_ADD_TEXT, params));
    				TaskService.AddToTaskQuene(false, taskList);
    				MyUIHelper.showProgressView(getActivity(), "提交中...", getResources().getColor(android.R.color.black));
    			}else{
    				params.put("FileList", addFileList);
    				if(fileType == 4){
    					taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_ADD_PHOTO, params));
    				}else if(fileType == 2){
    					taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_ADD_AUDIO, params));
    				}else if(fileType == 1){
    					taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_ADD_VIDEO, params));
    				}
    				
    				// Any other fileType adds no task, so nothing is queued and no progress view
    				// appears.
    				if(taskList.size() > 0){
        				TaskService.AddToTaskQuene(false, taskList);
        				MyUIHelper.showProgressView(getActivity(), "提交中...", getResources().getColor(android.R.color.black));
    				}
    			}
    			
            } catch (Exception e) {
        		MyExceptionHelper.printStackTrace(e);
        	}
    	}
    }
    
    /**
	 * 功能: 删除
	 */
	@Override
	protected void onClick_btnDelete(int position) {
		try {
			// position indexes the inherited list. An out-of-range position throws here, and the
			// catch swallows it, so no delete is queued.
			XiangCeResInfo info = list.get(position);
    		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ItemID", info.getID());
			params.put("position", position);
			taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_DELETE, params));
			TaskService.AddToTaskQuene(false, taskList);
        } catch (Exception e) {
    		MyExceptionHelper.printStackTrace(e);
    	}
	}
	
	/**
	 * 功能: 修改
	 */
	@Override
	protected void onClick_btnUpdateContent(String itemID, String contentStr) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ItemID", itemID);
			params.put("Content", contentStr);
			taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_EDIT_CONTENT, params));
			TaskService.AddToTaskQuene(false, taskList);
			MyUIHelper.showProgressView(getActivity(), "保存中...", getResources().getColor(android.R.color.black));
        } catch (Exception e) {
    		MyExceptionHelper.printStackTrace(e);
    	}
	}
	
	/**
	 * 功能: 删除子项
	 */
	@Override
	protected void onClick_btnDeleteSub(String itemID, List<String> imageIDList) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ItemID", itemID);
			params.put("ImageIDList", imageIDList);
			taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_DELETE_SUB, params));
			TaskService.AddToTaskQuene(false, taskList);
			MyUIHelper.showProgressView(getActivity(), "删除中...", getResources().getColor(android.R.color.black));
        } catch (Exception e) {
    		MyExceptionHelper.printStackTrace(e);
    	}
	}
	
	/**
	 * 功能: 下载文件至本地
	 */
	@Override
	protected void onClick_btnSaveToLocal(List<String> fileList) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("FileList", fileList);
			taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_SAVE_TO_LOCAL, params));
			TaskService.AddToTaskQuene(false, taskList);
			MyUIHelper.showShortToast(getActivity(), "后台下载中...");
        } catch (Exception e) {
    		MyExceptionHelper.printStackTrace(e);
    	}
	}
	
	/**
	 * 功能: 赞或取消赞
	 */
	@Override
	protected void onClick_btnGood(int position) {
		try {
    		XiangCeResInfo info = list.get(position);
    		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("ItemID", info.getID());
			// The current like count is sent with the item ID and position. This method does not
			// itself choose between liking and unliking.
			params.put("GoodCount", list.get(position).getGoodCount());
			params.put("position", position);
			taskList.add(new ServiceTask(ServiceTaskDefine.XIANGCE_CHILD_ADD_GOOD, params));
			TaskService.AddToTaskQuene(false, taskList);
        } catch (Exception e) {
    		MyExceptionHelper.printStackTrace(e);
    	}
	}
	
	/**
	 * 功能: 进入班级相册
	 */
	@Override
	protected void onClick_btnClassAlbum() {
		// This fragment is removed by TAG before switching, and an instance of the class album
		// still held by the manager is reused instead of a new one being created.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".XiangCeFragment_Class");
        if(fragment==null){
        	fragment = new XiangCeFragment_Class();
        }
        MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 1);
	}
	
	/**
	 * 功能: 打开选择相册列表
	 */
	@Override
	protected void startSelectPicture() {
         Intent intent = new Intent(getActivity().getApplicationContext(), MediaSelecterActivity.class);
           if(intent != null){
        	   // The picker may return only as many files as the post has room left for: if
        	   // MAX_FILE_COUNT were 9 with 3 already attached, it allows 6 more.
        	   intent.putExtra("MaxSelectCount", MAX_FILE_COUNT - addFileList.size());
        	   intent.putExtra("FileType", 4);
        	   // Selection and SelectionArgs form a query restricted to JPEG, and FileExts lists
        	   // accepted extensions separated by '|'.
        	   intent.putExtra("Selection", "mime_type=?");
        	   intent.putExtra("SelectionArgs", new String[]{"image/jpeg"});
        	   intent.putExtra("FileExts", ".jpg|.jpeg");
        	   // Request code 6001 marks picture results, as opposed to 6002 for audio and 6003
        	   // for video.
        	   MyUIHelper.startActivitySafelyForResult(getActivity(), intent, 6001);
           }
	}
	
	/**
	 * 功能: 打开选择音频列表
	 */
	@Override
	protected void startSelectAudio() {
         Intent intent = new Intent(getActivity().getApplicationContext(), MediaSelecterActivity.class);
           if(intent != null){
        	   intent.putExtra("MaxSelectCount", MAX_FILE_COUNT - addFileList.size());
        	   intent.putExtra("FileType", 2);
        	   // Selection is empty here, unlike the picture and video pickers; FileExts limits
        	   // the choice to .mp3.
        	   intent.putExtra("Selection", "");
        	   intent.putExtra("SelectionArgs", new String[]{"audio/x-mpeg"});
        	   intent.putExtra("FileExts", ".mp3");
        	   MyUIHelper.startActivitySafelyForResult(getActivity(), intent, 6002);
           }
	}
	
	/**
	 * 功能: 打开选择视频列表
	 */
	@Override
	protected void startSelectVideo() {
         Intent intent = new Intent(getActivity().getApplicationContext(), MediaSelecterActivity.class);
           if(intent != null){
        	   intent.putExtra("MaxSelectCount", MAX_FILE_COUNT - addFileList.size());
        	   intent.putExtra("FileType", 1);
        	   intent.putExtra("Selection", "mime_type=?");
        	   intent.putExtra("SelectionArgs", new String[]{"video/mp4"});
        	   intent.putExtra("FileExts", ".mp4");
        	   MyUIHelper.startActivitySafelyForResult(getActivity(), intent, 6003);
           }
	}
    
	/**
	 * 功能: 返回按钮事件
	 */
	@Override
	public void onBackClick() {
		
		// Back closes the topmost overlay first, checked in order: resource viewer, edit field,
		// then add field. Only when none is visible does it leave for the main fragment.
		if(getView().findViewById(R.id.panel_res_viewer).getVisibility() == View.VISIBLE){
			getView().findViewById(R.id.panel_res_viewer).setVisibility(View.INVISIBLE);
		}else if(getView().findViewById(R.id.field_edit).getVisibility() == View.VISIBLE){
			hideFieldEdit();
		}else if(getView().findViewById(R.id.field_add).getVisibility() == View.VISIBLE){
			hideFieldAdd();
		}else{
			
			if(adapter!=null){
				// The adapter's cache is cleared only when actually leaving the screen, not when
				// an overlay closes.
				adapter.clearCache();
			}
	        
			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
	        if(fragment==null){
	        	fragment = new MainFragment();
	        }
	        MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
		}
	}
	
	/**
	 * 实现: 播放音频
	 */
	@Override
	public void playAudio(ResFileInfo fileInfo) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		// If a player already exists, a stop task for it is placed before the play task in the
		// same list, so both go to the queue together.
		if(mediaPlayer!=null){
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("FileType", 2);
			param.put("MediaPlayer", mediaPlayer);
			taskList.add(new ServiceTask(ServiceTaskDefine.MEDIA_STOP, param));
		}
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FileType", 2);
		// Url is the remote file and Location its local cache path. The four listeners are the
		// base class's audio callbacks, handed to the task so playback events reach this screen.
		param.put("Url", fileInfo.getFileUrl());
		param.put("Location", fileInfo.getCacheFile()); 
		param.put("BufferingUpdateListener", mAudioBufferingUpdateListener);
		param.put("ErrorListener", mAudioErrorListener);
		param.put("InfoListener", mAudioInfoListener);
		param.put("CompleteListener", mAudioCompletionListener);
		taskList.add(new ServiceTask(ServiceTaskDefine.MEDIA_PLAY, param));
		TaskService.AddToTaskQuene(true, taskList);
	}
	
	/**
	 * 实现: 停止播放音频
	 */
	@Override
	public void stopAudio(MediaPlayer mediaPlayer) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FileType", 2);
		param.put("MediaPlayer", mediaPlayer);
		taskList.add(new ServiceTask(ServiceTaskDefine.MEDIA_STOP, param));
		TaskService.AddToTaskQuene(true, taskList);
	}
	
	/**
	 * 实现: 播放视频
	 */
	@Override
	public void playVideo(ResFileInfo fileInfo) {
         // Video is not played through the task queue. Name, cached path and URL go to
         // VideoActivity instead.
         Intent intent = new Intent(getActivity().getApplicationContext(), VideoActivity.class);
           if(intent != null){
        	   intent.putExtra("FileName", fileInfo.getShowFileName());
        	   intent.putExtra("FilePath", fileInfo.getCacheFile());
        	   intent.putExtra("Url", fileInfo.getFileUrl());
        	   MyUIHelper.startActivitySafely(getActivity(), intent);
           }
	}
}
