/*
 * Drives the class album screen. It turns user actions such as loading the list, liking an item,
 * asking for photos and saving items into service tasks that are queued through TaskService. It
 * opens MediaSelecterActivity to pick pictures, audio or video, and VideoActivity to play video.
 * It works on state from the base class: curClassCode, list, addFileList, mediaPlayer and adapter.
 * Media play and stop tasks are queued with true as the first argument, while every other task
 * here uses false.
 */
package com.ixvalia.common.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.model.ResFileInfo;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.models.XiangCeResInfo;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.ixvalia.common.ui.base.XiangCeFragmentBase_Class;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;
import com.dalvono.tsxt_parent.activity.VideoActivity;
import com.dalvono.tsxt_parent.fragment.XiangCeFragment_Child;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 班级媒体Fragment_Class
 */
public class XiangCeFragment_Class extends XiangCeFragmentBase_Class {
	/**
	 * Builds a single XIANGCE_CLASS_GET_LIST task from the current class code and the two given
	 * values, which are passed through unchanged. Any exception is only logged, so nothing is
	 * queued and the user gets no feedback.
	 */
	@Override
	public void getListData(String lastAlbumItemID, String lastAlbumItemTime) {

		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("ClassCode", curClassCode);
			param.put("LastAlbumItemID", lastAlbumItemID);
			param.put("LastAlbumItemTime", lastAlbumItemTime);

			taskList.add(new ServiceTask(CommonServiceTaskDefine.XIANGCE_CLASS_GET_LIST,
					param));
			TaskService.AddToTaskQuene(false, taskList);

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	public void getClassList() {
	}

	@Override
	public void getRequestList(String classCode) {
	}

	@Override
	protected void onAddClick() {
	}

	@Override
	protected void onClick_btnDelete(int position) {
	}
	
	@Override
	protected void onClick_btnRequestFinish() {
	}

	/**
	 * list.get(position) runs inside the try, so an out-of-range position is logged and nothing is
	 * sent. The item's current GoodCount and the list position travel in the task's param map
	 * together with the class code and item ID.
	 */
	@Override
	protected void onClick_btnGood(int position) {
		try {
			XiangCeResInfo mediaInfo = list.get(position);

			List<ServiceTask> taskList = new ArrayList<ServiceTask>();

			Map<String, Object> param = new HashMap<String, Object>();

			param.put("ClassCode", curClassCode);
			param.put("ItemID", mediaInfo.getID());
			param.put("GoodCount", list.get(position).getGoodCount());

			param.put("position", position);

			taskList.add(new ServiceTask(CommonServiceTaskDefine.XIANGCE_CLASS_ADD_GOOD,
					param));

			TaskService.AddToTaskQuene(false, taskList);

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * The progress view is shown and the more panel is hidden before any parsing. On success the
	 * progress view stays visible after the task is queued. It is only hidden here on the
	 * exception path, which also covers CurChildInfo lacking ChildCode or ChildName.
	 */
	@Override
	protected void onClick_btnRequestPhoto() {
		MyUIHelper.showProgressView(getActivity(), "请求发送中...", getResources()
				.getColor(android.R.color.black));
		getView().findViewById(R.id.panel_more_parent).setVisibility(
				View.INVISIBLE);
		try {
			// If CurChildInfo is missing, parsing the empty string throws. The exception is logged,
			// no request is queued and the progress view is hidden again.
			JSONObject curChildInfo = new JSONObject(MyUtils.getSharedPreference(
					getActivity()).getString("CurChildInfo", ""));

			List<ServiceTask> taskList = new ArrayList<ServiceTask>();

			Map<String, Object> param = new HashMap<String, Object>();

			param.put("StudentCode", curChildInfo.getString("ChildCode"));
			param.put("StudentName", curChildInfo.getString("ChildName"));
			param.put("ClassCode", curClassCode);

			taskList.add(new ServiceTask(CommonServiceTaskDefine.XIANGCE_REQUEST_ADD,
					param));

			TaskService.AddToTaskQuene(false, taskList);

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			MyUIHelper.hideProgressView(getActivity());
		}
	}

	/**
	 * This fragment is removed by TAG before the switch. An already registered child album
	 * fragment is reused, and a new XiangCeFragment_Child is created only when none is found.
	 */
	@Override
	protected void onClick_btnChildAlbum() {
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(
				".XiangCeFragment_Child");
		if (fragment == null) {
			fragment = new XiangCeFragment_Child();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment,
				2);
	}

	/**
	 * The number of files that may still be picked is the cap minus the files already added. For
	 * example, with a cap of 9 and 3 files in addFileList, the selector allows 6. Only JPEG files
	 * by MIME type and extension are offered, and request code 6001 marks this as the picture
	 * pick.
	 */
	@Override
	protected void startSelectPicture() {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				MediaSelecterActivity.class);
		if (intent != null) {
			intent.putExtra("MaxSelectCount", MAX_FILE_COUNT
					- addFileList.size());
			intent.putExtra("FileType", 4);
			intent.putExtra("Selection", "mime_type=?");
			intent.putExtra("SelectionArgs", new String[] { "image/jpeg" });
			intent.putExtra("FileExts", ".jpg|.jpeg");

			MyUIHelper.startActivitySafelyForResult(getActivity(), intent,
					6001);
		}
	}

	/**
	 * Uses the same remaining-count rule as the picture picker. It allows only .mp3 files and uses
	 * request code 6002, so the result can be told apart from picture and video picks.
	 */
	@Override
	protected void startSelectAudio() {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				MediaSelecterActivity.class);
		if (intent != null) {
			intent.putExtra("MaxSelectCount", MAX_FILE_COUNT
					- addFileList.size());
			intent.putExtra("FileType", 2);
			intent.putExtra("Selection", "");
			intent.putExtra("SelectionArgs", new String[] { "audio/x-mpeg" });
			intent.putExtra("FileExts", ".mp3");

			MyUIHelper.startActivitySafelyForResult(getActivity(), intent,
					6002);
		}
	}

	/**
	 * Uses the same remaining-count rule. It limits the pick to video/mp4 and .mp4 files, and
	 * request code 6003 marks it as the video pick.
	 */
	@Override
	protected void startSelectVideo() {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				MediaSelecterActivity.class);
		if (intent != null) {
			intent.putExtra("MaxSelectCount", MAX_FILE_COUNT
					- addFileList.size());
			intent.putExtra("FileType", 1);
			intent.putExtra("Selection", "mime_type=?");
			intent.putExtra("SelectionArgs", new String[] { "video/mp4" });
			intent.putExtra("FileExts", ".mp4");

			MyUIHelper.startActivitySafelyForResult(getActivity(), intent,
					6003);
		}
	}

	/**
	 * Back closes one layer at a time, in this order: the resource viewer, then the edit field,
	 * then the add field. Only when none of them is visible does it clear the adapter cache,
	 * remove this fragment and switch to FaXianFragment, reusing a registered instance if there is
	 * one.
	 */
	@Override
	public void onBackClick() {
		if (getView().findViewById(R.id.panel_res_viewer).getVisibility() == View.VISIBLE) {
			getView().findViewById(R.id.panel_res_viewer).setVisibility(
					View.INVISIBLE);
		} else if (getView().findViewById(R.id.field_edit).getVisibility() == View.VISIBLE) {
			hideFieldEdit();
		} else if (getView().findViewById(R.id.field_add).getVisibility() == View.VISIBLE) {
			hideFieldAdd();
		} else {
			if (adapter != null) {
				adapter.clearCache();
			}

			MyFragmentManager.getInstance().removeFragmentByName(TAG);
			Fragment fragment = MyFragmentManager.getInstance()
					.getFragmentByName(".FaXianFragment");
			if (fragment == null) {
				fragment = new FaXianFragment();
			}
			MyFragmentManager.getInstance().changeFragment(getActivity(),
					fragment, 2);
		}
	}

	/**
	 * When a player exists, its stop task is placed ahead of the play task in the same list, and
	 * both go to the queue in one call. The play task carries the remote URL, the local cache file
	 * and the four audio listeners from the base class.
	 */
	@Override
	public void playAudio(ResFileInfo fileInfo) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();
		// Release the current player before preparing a new one
		if (mediaPlayer != null) {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("FileType", 2);
			param.put("MediaPlayer", mediaPlayer);
			taskList.add(new ServiceTask(CommonServiceTaskDefine.MEDIA_STOP,
					param));
		}

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FileType", 2);
		param.put("Url", fileInfo.getFileUrl());
		param.put("Location", fileInfo.getCacheFile());
		param.put("BufferingUpdateListener", mAudioBufferingUpdateListener);
		param.put("ErrorListener", mAudioErrorListener);
		param.put("InfoListener", mAudioInfoListener);
		param.put("CompleteListener", mAudioCompletionListener);
		taskList.add(new ServiceTask(
				CommonServiceTaskDefine.MEDIA_PLAY, param));

		TaskService.AddToTaskQuene(true, taskList);
	}

	/**
	 * Queues a stop task for the player passed in, which may differ from the mediaPlayer field.
	 */
	@Override
	public void stopAudio(MediaPlayer mediaPlayer) {
		List<ServiceTask> taskList = new ArrayList<ServiceTask>();

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("FileType", 2);
		param.put("MediaPlayer", mediaPlayer);

		taskList.add(new ServiceTask(CommonServiceTaskDefine.MEDIA_STOP,
				param));
		TaskService.AddToTaskQuene(true, taskList);
	}

	/**
	 * Video is not played in this fragment. The display name, cache path and URL are handed to
	 * VideoActivity, and mediaPlayer is left untouched.
	 */
	@Override
	public void playVideo(ResFileInfo fileInfo) {
		Intent intent = new Intent(getActivity().getApplicationContext(),
				VideoActivity.class);
		if (intent != null) {
			intent.putExtra("FileName", fileInfo.getShowFileName());
			intent.putExtra("FilePath", fileInfo.getCacheFile());
			intent.putExtra("Url", fileInfo.getFileUrl());

			MyUIHelper.startActivitySafely(getActivity(), intent);
		}
	}

	/**
	 * The toast appears as soon as the task is queued, so it does not mean the download has
	 * finished or succeeded.
	 */
	@Override
	protected void onClick_btnSaveToLocal(List<String> selectedMediaList) {

		try {

			List<ServiceTask> taskList = new ArrayList<ServiceTask>();

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("FileList", selectedMediaList);

			taskList.add(new ServiceTask(CommonServiceTaskDefine.XIANGCE_SAVE_TO_LOCAL,
					param));

			TaskService.AddToTaskQuene(false, taskList);

			MyUIHelper.showShortToast(getActivity(), "后台下载中...");

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * The student code is read from the CurChildInfo preference. If it cannot be parsed, the
	 * exception is logged before any task is queued, and no progress view is shown. On success the
	 * progress view is shown only after queuing, and nothing in this method hides it.
	 */
	@Override
	protected void onClick_btnSaveToChildAlbum(String content,
			List<String> imageIDList) {
		try {
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("StudentCode", new JSONObject(MyUtils.getSharedPreference(
					getActivity()).getString("CurChildInfo", "")).getString("ChildCode"));
			param.put("Content", content);
			param.put("ImageIDList", imageIDList);

			taskList.add(new ServiceTask(CommonServiceTaskDefine.XIANGCE_CLASS_SAVE_TO_CHILD,
					param));

			TaskService.AddToTaskQuene(false, taskList);

			MyUIHelper.showProgressView(getActivity(), "收藏中...", getResources()
					.getColor(android.R.color.black));

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	@Override
	protected void onClick_btnDeleteSub(String itemID, List<String> imageIDList) {
	}

	@Override
	protected void onClick_btnUpdateContent(String itemID, String contentStr) {
	}
}
