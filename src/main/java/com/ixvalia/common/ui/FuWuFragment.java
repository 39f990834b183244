/*
 * Reuses the FaXianFragment screen and changes only its identity, title and data source: the
 * parent builds the view, then TAG, FRAG_ID, tabId and the title are set, and getList supplies the
 * service list from ParentsDataMgr.FuWuGetList.
 */
package com.ixvalia.common.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvalia.common.R;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.dalvono.tsxt_parent.TSXT_Define;

import java.util.Map;

import org.json.JSONObject;

/**
 * 服务: 增值服务列表 (ParentsDataMgr.FuWuGetList), 各项在网页区打开; 底栏同"发现"。
 */
public class FuWuFragment extends FaXianFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent must inflate first; the fields set after it replace whatever the parent's
		// onCreateView assigned.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		TAG = ".FuWuFragment";
		FRAG_ID = TSXT_Define.FRAGID_FUWU;
		tabId = R.id.btn_fuwu;
		((TextView) rootView.findViewById(R.id.title)).setText(R.string.tab_fuwu);
		return rootView;
	}

	@Override
	protected Map<String, Object> getList(JSONObject curUserInfo, JSONObject curChildInfo) {
		return ParentsDataMgr.FuWuGetList(curUserInfo, curChildInfo);
	}
}
