/*
 * Adapter for the home page reminder list, with two row types. Position 0 is always a fixed header
 * view, and list.get(0) is never shown. Every other position binds one NoticeInfo to the
 * main_alert_item layout.
 */
package com.dalvono.tsxt_parent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.models.NoticeInfo;
import com.dalvono.tsxt_parent.R;

import java.util.List;

/**
 * 首页温馨提示列表。第 0 条是占位 (显示为"温馨提示"标题行), 其后每行标题、内容和时间;
 * 类型 2、5 的内容是网页地址, 不显示。未读的标题为红色。
 */
public class MainAlertAdapter extends BaseAdapter {
	private Context context;
	private List<NoticeInfo> list;

	public MainAlertAdapter(Context context, List<NoticeInfo> list, View.OnClickListener listener) {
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

	/**
	 * Two view types keep the plain header TextView from being recycled into item rows, which
	 * would not contain the title, content and time views.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header is built once per recycled view and ignores the NoticeInfo at position 0.
		if (position == 0) {
			if (convertView == null) {
				TextView header = new TextView(context);
				header.setPadding(12, 8, 12, 8);
				header.setBackgroundColor(0xFFDCEDC8);
				header.setTextColor(0xFF33691E);
				header.setText(R.string.alert_header);
				convertView = header;
			}
			return convertView;
		}
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.main_alert_item, parent, false);
		}
		NoticeInfo info = list.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title);
		// A blank title falls back to the notice category name.
		title.setText(MyUtils.isBlank(info.getTitle()) ? info.getNoticeCategoryName() : info.getTitle());
		// Status 0 marks the notice unread, so its title shows in red; every other status uses the
		// dark default colour.
		title.setTextColor(info.getStatus() == 0 ? 0xFFC62828 : 0xFF222222);
		TextView content = (TextView) convertView.findViewById(R.id.content);
		// For types 2 and 5 the content row is emptied and hidden, so recycled rows do not keep
		// text from another notice.
		boolean isPage = info.getType() == 2 || info.getType() == 5;
		content.setText(isPage ? "" : info.getContent());
		content.setVisibility(isPage ? View.GONE : View.VISIBLE);
		((TextView) convertView.findViewById(R.id.time)).setText(info.getCreateTime());
		return convertView;
	}
}
