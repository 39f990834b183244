/*
 * Passes the context and the list to FaXianListAdapter unchanged, and adds no behaviour of its
 * own.
 */
package com.dalvono.tsxt_parent.adapter;

import android.content.Context;

import com.ixvalia.common.adapter.FaXianListAdapter;
import com.ixvalia.common.models.FaXianInfo;

import java.util.List;

/**
 * 社区栏目列表: 与模块列表相同, 每行图标、名称和说明。
 */
public class CommunityListAdapter extends FaXianListAdapter {

	public CommunityListAdapter(Context context, List<FaXianInfo> list) {
		super(context, list);
	}
}
