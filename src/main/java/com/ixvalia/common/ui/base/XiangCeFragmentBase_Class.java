/*
 * Class album for the current class. initParams takes the class code and name from the
 * CurModelParams preference object, or from CurChildInfo when that code is blank. It then titles
 * the view and has the subclass load the class list and the request list for that code. Click
 * handling covers the more panel, photo requests and keeping the viewed picture, and passes all
 * other clicks to the base class. isOwner is false, and the album switch opens the child album.
 */
package com.ixvalia.common.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;
import com.dalvono.tsxt_parent.TSXT_Define;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 班级相册: 当前班级 (CurModelParams 的 ClassCode, 否则 CurChildInfo 的 ClassCode) 的相册,
 * 可点赞、保存到手机、收藏图片到宝宝相册、向老师求照片, 可切换到宝宝相册。
 */
public abstract class XiangCeFragmentBase_Class extends XiangCeFragmentBase {

	protected String curClassCode = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".XiangCeFragment_Class";
		FRAG_ID = TSXT_Define.FRAGID_XIANGCE_CLASS;
		return inflater.inflate(R.layout.xiangce_class_fragment, container, false);
	}

	@Override
	protected void initParams() {
		JSONObject params = getPrefJSON("CurModelParams");
		String code = params.optString("ClassCode");
		String name = params.optString("ClassName");
		if (MyUtils.isBlank(code)) {
			params = getPrefJSON("CurChildInfo");
			code = params.optString("ClassCode");
			name = params.optString("ClassName");
		}
		// Only a changed class code empties list, so returning to the same class keeps the loaded
		// items.
		if (!code.equals(curClassCode)) {
			list.clear();
			curClassCode = code;
		}
		if (!MyUtils.isBlank(name)) {
			((TextView) getView().findViewById(R.id.title)).setText(name + "的相册");
		}
		// Both loads run on every initParams call, even when the class is unchanged.
		getClassList();
		getRequestList(curClassCode);
	}

	@Override
	protected boolean isOwner() {
		return false;
	}

	@Override
	protected void onAlbumClick() {
		onClick_btnChildAlbum();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_more) {
			View panel = getView().findViewById(R.id.panel_more_parent);
			// INVISIBLE rather than GONE keeps the panel's layout space while it is hidden.
			panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.INVISIBLE
					: View.VISIBLE);
		} else if (id == R.id.btn_request_photo) {
			onClick_btnRequestPhoto();
		} else if (id == R.id.btn_viewer_keep) {
			onClick_btnSaveToChildAlbum(viewerItem.getContent(),
					Arrays.asList(getViewerFile().getID()));
		} else {
			super.onClick(v);
		}
	}

	public abstract void getClassList();

	public abstract void getRequestList(String classCode);

	protected abstract void onClick_btnRequestFinish();

	protected abstract void onClick_btnRequestPhoto();

	protected abstract void onClick_btnChildAlbum();

	protected abstract void onClick_btnSaveToChildAlbum(String content, List<String> imageIDList);
}
