/*
 * Grid adapter over a list of FaXianInfo. Each cell shows the entry's icon, name and a
 * message-count badge. Cells are sized from the screen width so that columnNum of them fill a row.
 */
package com.ixvalia.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.framework.ui.MyImageViewHelper;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.R;
import com.ixvalia.common.models.FaXianInfo;

import java.util.List;

/**
 * 模块宫格: 每格图标、名称, 有新消息时右上角显示条数; 格子高度为屏幕宽度的 1/columnNum。
 */
public class FaXianGridAdapter extends BaseAdapter {
	private Context context;
	private List<FaXianInfo> list;
	/**
	 * Number of grid columns; the screen width is divided by it to give each cell's minimum
	 * height.
	 */
	private int columnNum;

	public FaXianGridAdapter(Context context, List<FaXianInfo> list, int columnNum) {
		this.context = context;
		this.list = list;
		this.columnNum = columnNum;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.faxian_grid_item, parent, false);
			// Set only when a cell is inflated; recycled cells keep it. A 1080-pixel-wide screen
			// with columnNum 4 gives 270.
			convertView.setMinimumHeight(
					context.getResources().getDisplayMetrics().widthPixels / columnNum);
		}
		FaXianInfo info = list.get(position);
		MyImageViewHelper.showHeadImage((ImageView) convertView.findViewById(R.id.icon),
				info.getIconUrl(), Common_Define.USER_DATA_ICON);
		((TextView) convertView.findViewById(R.id.name)).setText(info.getName());
		TextView badge = (TextView) convertView.findViewById(R.id.badge);
		int newMsgCnt = info.getNewMsgCnt();
		// Counts above 99 show as "99+": 150 shows "99+", 99 shows "99".
		badge.setText(newMsgCnt > 99 ? "99+" : "" + newMsgCnt);
		// Zero or negative counts hide the badge, and any other count shows it again, so a
		// recycled cell never keeps a stale state.
		badge.setVisibility(newMsgCnt > 0 ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
