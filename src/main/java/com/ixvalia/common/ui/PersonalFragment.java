/*
 * Profile screen. onResume fills the head image, name, phone and integral from the CurUserInfo
 * JSON in shared preferences and wires the back, camera and album buttons. A new head image passes
 * through refresh in steps: the camera or album result arrives as a GET_PHOTO task and is sent to
 * cropping. The crop result comes back as another GET_PHOTO and is queued as a
 * MODIFY_PERSONAL_HEAD upload, whose result finally redraws the head.
 */
package com.ixvalia.common.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.media.MyImageUtils;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyCircleImageView;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.service.TaskService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人信息: 家长的头像、姓名、手机号和糖果数 (CurUserInfo)。换头像: 拍照或从相册选一张, 裁剪后
 * 用任务 170 上传。
 */
public class PersonalFragment extends MyFragmentBase implements IFragment, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".PersonalFragment";
		FRAG_ID = TSXT_Define.FRAGID_PERSONAL;
		return inflater.inflate(R.layout.personal_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		View rootView = getView();
		rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		rootView.findViewById(R.id.btn_camera).setOnClickListener(this);
		rootView.findViewById(R.id.btn_picture).setOnClickListener(this);
		try {
			JSONObject curUserInfo = new JSONObject(MyUtils.getSharedPreference(getActivity())
					.getString("CurUserInfo", ""));
			// getString throws on a missing key, so without HeadImageUrl the name, phone and score
			// below are never filled. Integral alone uses opt and shows "null" when absent.
			showHead(curUserInfo.getString("HeadImageUrl"));
			((TextView) rootView.findViewById(R.id.name)).setText(curUserInfo.getString("UserName"));
			((TextView) rootView.findViewById(R.id.myPhone)).setText(curUserInfo.getString("UserMobile"));
			((TextView) rootView.findViewById(R.id.myScore)).setText("" + curUserInfo.opt("Integral"));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	private void showHead(String headImageUrl) {
		MyImageViewHelper.showCircleHeadImage((MyCircleImageView) getView().findViewById(R.id.headView),
				headImageUrl, Common_Define.USER_DATA_HEAD);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_titleLeft:
			onBackClick();
			break;
		case R.id.btn_camera:
			// The capture file goes under USER_DATA_HEAD and is named from the formatted current
			// time and UserCode, followed by "_origin_temp.jpg".
			String desFileName = MyUtils.makeDesFileName(MyTimeHelper.formatTimeStr(MyTimeHelper.getCurTime()), 0,
					MyUtils.getSharedPreference(getActivity()).getString("UserCode", ""));
			MyImageUtils.openCameraImage(getActivity(),
					Common_Define.USER_DATA_HEAD + "/" + desFileName + "_origin_temp.jpg");
			break;
		case R.id.btn_picture:
			// Asks the picker for at most one picture.
			MediaSelecterActivity.pickPictures(getActivity(), 1);
			break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		if (taskId == CommonServiceTaskDefine.GET_PHOTO) {
			Map<String, Object> result = (Map<String, Object>) args;
			// 拍照 (5001) 或选图 (6001) 后裁剪, 裁剪结果 (5004) 上传
			int type = (Integer) result.get("Type");
			Object data = result.get("Data");
			// Without Data there is nothing to crop or upload.
			if (data == null) {
				return;
			}
			// Camera and crop results carry one path. An album result carries a list and only the
			// first path is used: [a.jpg] gives a.jpg, while an empty list gives "" and returns
			// below.
			String srcFile = "" + data;
			if (type == 6001) {
				List<String> fileList = (List<String>) data;
				srcFile = fileList.size() > 0 ? fileList.get(0) : "";
			}
			if (MyUtils.isBlank(srcFile)) {
				return;
			}
			if (type == 5001 || type == 6001) {
				// Both sources go through the crop step first; only a crop result is uploaded.
				MyImageUtils.cropImage(getActivity(), Uri.fromFile(new File(srcFile)), "");
			} else if (type == 5004) {
				Map<String, Object> params = new HashMap<String, Object>();
				// The cropped file path is the only parameter; the progress view stays up until
				// the MODIFY_PERSONAL_HEAD result arrives.
				params.put("FilePath", srcFile);
				List<ServiceTask> taskList = new ArrayList<ServiceTask>();
				taskList.add(new ServiceTask(CommonServiceTaskDefine.MODIFY_PERSONAL_HEAD, params));
				TaskService.AddToTaskQuene(false, taskList);
				MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_processing),
						getResources().getColor(android.R.color.white));
			}
		} else if (taskId == CommonServiceTaskDefine.MODIFY_PERSONAL_HEAD) {
			Map<String, Object> result = (Map<String, Object>) args;
			MyUIHelper.hideProgressView(getActivity());
			// ErrMsg is toasted whatever the outcome; the head view is redrawn from the returned
			// HeadImageUrl only on Result 0.
			MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
			if ((Integer) result.get("Result") == 0) {
				showHead("" + result.get("HeadImageUrl"));
			}
		}
	}

	@Override
	public void onBackClick() {
		// Unregisters this screen and returns to MainFragment, reusing a registered instance when
		// there is one.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
