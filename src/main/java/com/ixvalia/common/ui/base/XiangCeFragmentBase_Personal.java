/*
 * Child album for the current child: initParams reads StudentCode and StudentName from
 * CurModelParams, or ChildCode and ChildName from CurChildInfo when that code is blank, then
 * clears list on a change and titles the view. isOwner is true, and the album switch opens the
 * class album.
 */
package com.ixvalia.common.ui.base;

import android.widget.TextView;

import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;

import org.json.JSONObject;

/**
 * 宝宝相册: 当前孩子 (CurModelParams 的 StudentCode, 否则 CurChildInfo 的 ChildCode) 的相册,
 * 可发布文字、图片、音频、视频, 编辑、删除、删除图片、点赞、保存到手机, 可切换到班级相册。
 */
public abstract class XiangCeFragmentBase_Personal extends XiangCeFragmentBase {

	protected String curUserCode = "";

	@Override
	protected void initParams() {
		JSONObject params = getPrefJSON("CurModelParams");
		String code = params.optString("StudentCode");
		String name = params.optString("StudentName");
		if (MyUtils.isBlank(code)) {
			params = getPrefJSON("CurChildInfo");
			code = params.optString("ChildCode");
			name = params.optString("ChildName");
		}
		// 换了孩子时重新加载
		if (!code.equals(curUserCode)) {
			list.clear();
			curUserCode = code;
		}
		if (!MyUtils.isBlank(name)) {
			((TextView) getView().findViewById(R.id.title)).setText(name + "的相册");
		}
	}

	@Override
	protected boolean isOwner() {
		return true;
	}

	@Override
	protected void onAlbumClick() {
		onClick_btnClassAlbum();
	}

	protected abstract void onClick_btnClassAlbum();
}
