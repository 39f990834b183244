/*
 * List adapter over a list of FaXianInfo. Each row reuses a recycled view when given one and
 * refills icon, name and description from the entry at that position. Rows keep no state of their
 * own, so changing the list and calling notifyDataSetChanged is enough to redraw them.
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
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.R;
import com.ixvalia.common.models.FaXianInfo;

import java.util.List;

/**
 * 模块列表: 每行图标 ("Local:<资源号>" 或网址)、名称和说明 (没有说明时不显示)。
 */
public class FaXianListAdapter extends BaseAdapter {
	private Context context;
	private List<FaXianInfo> list;

	public FaXianListAdapter(Context context, List<FaXianInfo> list) {
		this.context = context;
		this.list = list;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.faxian_list_item, parent, false);
		}
		FaXianInfo info = list.get(position);
		// Icon loading is handed to MyImageViewHelper with Common_Define.USER_DATA_ICON.
		MyImageViewHelper.showHeadImage((ImageView) convertView.findViewById(R.id.icon),
				info.getIconUrl(), Common_Define.USER_DATA_ICON);
		((TextView) convertView.findViewById(R.id.name)).setText(info.getName());
		TextView description = (TextView) convertView.findViewById(R.id.description);
		// The text is set even when the row hides it.
		description.setText(info.getDescription());
		// Visibility is set both ways on every bind, because a recycled row may still be hidden
		// from an entry with no description.
		description.setVisibility(MyUtils.isBlank(info.getDescription()) ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
