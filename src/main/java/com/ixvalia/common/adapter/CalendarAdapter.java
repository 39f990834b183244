/*
 * Shows one month as a fixed 42-cell grid. updateCalendar works out the shown month from an offset
 * against the given current date, and with it the leading blank count, the month length, the
 * previous month's length, and the today and selected cells. getView turns each position into a
 * day of the previous, shown or next month. Shown-month days are coloured by the first
 * CalendarInfo whose date string equals the one MyTimeHelper.formatTimeStr builds, so the list's
 * dates must use that exact format. selectItem and updateCalendar both redraw through
 * notifyDataSetChanged.
 */
package com.ixvalia.common.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmerio.framework.utils.MyTimeHelper;
import com.ixvalia.common.R;
import com.ixvalia.common.models.CalendarInfo;

import java.util.Calendar;
import java.util.List;

/**
 * 月历: 6 周 x 7 天的格子, 当月的日期按 CalendarInfo 标出考勤状态。每个格子的 TAG 为
 * "在 list 中的位置:日期", 上月和下月的格子位置为 -1。
 */
public class CalendarAdapter extends BaseAdapter {

	/**
	 * Only used to inflate cells.
	 */
	private Context context;
	/**
	 * Read on every getView call for a shown-month day, so changes to this list appear on the next
	 * redraw.
	 */
	private List<CalendarInfo> list;

	private int year = 0;
	private int month = 0;
	private int firstDay = 0; // 本月 1 号之前的空格数 (周日开始)
	private int dayCount = 0;
	private int prevDayCount = 0;
	private int today = -1; // 今天所在的格子, 不在本月为 -1
	private int selected = -1;

	public CalendarAdapter(Context context, Resources res, int jumpMonth, int jumpYear,
			int year_c, int month_c, int day_c, List<CalendarInfo> list) {
		this.context = context;
		this.list = list;
		updateCalendar(jumpMonth, jumpYear, year_c, month_c, day_c);
	}

	/**
	 * 按相对当前月的偏移重新计算显示的月份; 默认选中今天 (当前月) 或 1 号。
	 */
	public void updateCalendar(int jumpMonth, int jumpYear, int year_c, int month_c, int day_c) {
		// clear() drops the current time and fields, so the set below fixes only year, month and
		// day 1.
		Calendar c = Calendar.getInstance();
		c.clear();
		// Calendar is lenient by default, so the month may overflow: month_c 12 with jumpMonth 1
		// gives month index 12, which rolls to January of year_c + jumpYear + 1, and negative
		// offsets roll back the same way.
		c.set(year_c + jumpYear, month_c - 1 + jumpMonth, 1);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 gives the number of leading cells with
		// Sunday in column 0; a month starting on a Wednesday (4) gets 3.
		firstDay = c.get(Calendar.DAY_OF_WEEK) - 1;
		dayCount = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Step back only after this month's values are read, to get the previous month's length
		// for the leading cells.
		c.add(Calendar.MONTH, -1);
		prevDayCount = c.getActualMaximum(Calendar.DAY_OF_MONTH);

		boolean curMonth = (jumpMonth == 0 && jumpYear == 0);
		// Cell index of today, only when both offsets are zero: firstDay 3 and day_c 10 give cell
		// 12.
		today = curMonth ? firstDay + day_c - 1 : -1;
		// Other months start with day 1 selected, which sits at cell firstDay.
		selected = curMonth ? today : firstDay;
		notifyDataSetChanged();
	}

	public void selectItem(int position) {
		selected = position;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return 42;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item_unit, parent,
					false);
		}
		TextView dayView = (TextView) convertView.findViewById(R.id.calendar_day);
		View markView = convertView.findViewById(R.id.calendar_mark);

		int day;
		int index = -1;
		int markColor = Color.TRANSPARENT;
		int textColor = Color.rgb(0xBB, 0xBB, 0xBB); // 上月、下月
		// Leading cells count up to the end of the previous month: prevDayCount 30 and firstDay 3
		// give 28, 29, 30 for positions 0 to 2.
		if (position < firstDay) {
			day = prevDayCount - firstDay + position + 1;
		} else if (position >= firstDay + dayCount) {
			day = position - firstDay - dayCount + 1;
		} else {
			day = position - firstDay + 1;
			textColor = Color.rgb(0x22, 0x22, 0x22);
			String date = MyTimeHelper.formatTimeStr(year + "-" + month + "-" + day);
			// Linear scan where the first equal date wins; index stays -1 when nothing matches and
			// for other-month cells.
			for (int i = 0; i < list.size(); i++) {
				if (date.equals(list.get(i).getDate())) {
					index = i;
					int type = list.get(i).getType();
					if (type == -1) {
						markColor = Color.rgb(0x99, 0x99, 0x99); // 无记录
					} else if (type == 1 || type == 2) {
						markColor = Color.rgb(0x3C, 0xB3, 0x71); // 到校/离校
					} else {
						markColor = Color.rgb(0xF0, 0x8C, 0x28); // 提示
					}
					break;
				}
			}
		}

		dayView.setText("" + day);
		// Today overrides the month-based text colour and is bold; every other cell is reset to
		// normal, since a recycled cell may have been today.
		dayView.setTextColor(position == today ? Color.rgb(0xE0, 0x30, 0x30) : textColor);
		dayView.setTypeface(null, position == today ? Typeface.BOLD : Typeface.NORMAL);
		markView.setBackgroundColor(markColor);
		convertView.setBackgroundColor(position == selected ? Color.rgb(0xBF, 0xDD, 0xF7)
				: Color.WHITE);
		// Callers read the day and its list position back from this tag.
		convertView.setTag(index + ":" + day);
		return convertView;
	}
}
