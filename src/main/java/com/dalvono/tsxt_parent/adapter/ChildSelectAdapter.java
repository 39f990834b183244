/*
 * Adapter over a shared list of StudentInfo that shows each child's head image, name and check
 * state. The check state lives on the StudentInfo objects themselves, so the caller reads the
 * selection from the same list after the dialog or page closes. A click changes those flags and
 * then redraws every row.
 */
package com.dalvono.tsxt_parent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.framework.ui.MyImageViewHelper;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.models.StudentInfo;
import com.dalvono.tsxt_parent.R;

import java.util.List;

/**
 * 孩子选择列表: 点一行即勾选该孩子 (StudentInfo.setCheck); singleChoice 时只保留这一个勾选,
 * 否则每点一次切换勾选。
 */
public class ChildSelectAdapter extends BaseAdapter {
	private Context context;
	private List<StudentInfo> list;
	private boolean singleChoice;

	public ChildSelectAdapter(Context context, List<StudentInfo> list, boolean singleChoice) {
		this.context = context;
		this.list = list;
		this.singleChoice = singleChoice;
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
		// Recycled rows are rebound in full below, including a new click listener, so an old
		// listener never acts on another child.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.child_select_item, parent, false);
		}
		final StudentInfo info = list.get(position);
		MyImageViewHelper.showHeadImage((ImageView) convertView.findViewById(R.id.headView),
				info.getHeadImgUrl(), Common_Define.USER_DATA_HEAD);
		((TextView) convertView.findViewById(R.id.name)).setText(info.getName());
		((CompoundButton) convertView.findViewById(R.id.check)).setChecked(info.getCheck());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In single-choice mode every child is cleared first, so exactly one child stays
				// checked even when the same row is tapped again.
				if (singleChoice) {
					for (StudentInfo other : list) {
						other.setCheck(false);
					}
					info.setCheck(true);
				} else {
					info.setCheck(!info.getCheck());
				}
				// Redraws all rows so the cleared checks of other children appear as well.
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
