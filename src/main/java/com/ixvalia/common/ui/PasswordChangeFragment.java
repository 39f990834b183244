/*
 * Change-password form. onClick validates the three fields, queues a CHANGE_PASSWORD task with the
 * old and new password, and shows a progress view. refresh hides the progress view when the result
 * arrives; on Result 0 it toasts and goes back to MainFragment, otherwise it shows ErrMsg.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.R;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.fragment.MainFragment;
import com.dalvono.tsxt_parent.service.TaskService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改密码: 原密码、新密码、再次输入新密码; 都填了且两次新密码一致时发任务 15, 成功后回首页。
 */
public class PasswordChangeFragment extends MyFragmentBase implements IFragment, View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".PasswordChangeFragment";
		FRAG_ID = TSXT_Define.FRAGID_PASSWORD_CHANGE;
		return inflater.inflate(R.layout.password_change_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		getView().findViewById(R.id.btn_titleLeft).setOnClickListener(this);
		getView().findViewById(R.id.btnOK).setOnClickListener(this);
	}

	private String textOf(int id) {
		// Concatenating with "" turns the view's CharSequence into a String.
		return "" + ((TextView) getView().findViewById(id)).getText();
	}

	@Override
	public void onClick(View v) {
		// Runs for both buttons, so the keyboard also closes when going back.
		MyUIHelper.hideKeyBoard(getActivity());
		if (v.getId() == R.id.btn_titleLeft) {
			onBackClick();
			return;
		}
		String oldPassword = textOf(R.id.oldPassword);
		String newPassword = textOf(R.id.newPassword);
		// All three fields must be non-blank before the match is checked, so an empty form gets
		// the empty-password message rather than the mismatch one.
		if (MyUtils.isBlank(oldPassword) || MyUtils.isBlank(newPassword)
				|| MyUtils.isBlank(textOf(R.id.newPassword2))) {
			MyUIHelper.showShortToast(getActivity(), "密码不能为空");
		} else if (!newPassword.equals(textOf(R.id.newPassword2))) {
			MyUIHelper.showShortToast(getActivity(), "两次输入的新密码不一致");
		} else {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("OldPassword", oldPassword);
			// Only the old and new passwords are sent; the repeated entry serves only the check
			// above.
			params.put("NewPassword", newPassword);
			List<ServiceTask> taskList = new ArrayList<ServiceTask>();
			taskList.add(new ServiceTask(CommonServiceTaskDefine.CHANGE_PASSWORD, params));
			TaskService.AddToTaskQuene(false, taskList);
			// This progress view stays up until the CHANGE_PASSWORD result reaches refresh.
			MyUIHelper.showProgressView(getActivity(), getString(R.string.msg_processing),
					getResources().getColor(android.R.color.white));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		if (taskId == CommonServiceTaskDefine.CHANGE_PASSWORD) {
			MyUIHelper.hideProgressView(getActivity());
			Map<String, Object> result = (Map<String, Object>) args;
			// The progress view is hidden for any result. On failure the fields keep their text
			// for another try, and a missing ErrMsg shows as "null".
			if ((Integer) result.get("Result") == 0) {
				MyUIHelper.showShortToast(getActivity(), "密码修改成功");
				onBackClick();
			} else {
				MyUIHelper.showShortToast(getActivity(), "" + result.get("ErrMsg"));
			}
		}
	}

	@Override
	public void onBackClick() {
		// Unregisters this screen by TAG and shows the registered MainFragment, creating one if
		// none exists.
		MyFragmentManager.getInstance().removeFragmentByName(TAG);
		Fragment fragment = MyFragmentManager.getInstance().getFragmentByName(".MainFragment");
		if (fragment == null) {
			fragment = new MainFragment();
		}
		MyFragmentManager.getInstance().changeFragment(getActivity(), fragment, 2);
	}
}
