/*
 * Shows one student's monthly attendance calendar and a detail panel for the selected day, reading
 * the student from the JSON stored under "CurModelParams" in shared preferences. onResume reads
 * today's date, rebuilds the grid and, when the list is empty, asks the subclass to fetch a month
 * via getKaoQinList. refresh adds the returned entries to the list that was handed to the
 * CalendarAdapter and picks a default day to show. The month buttons move a static month offset,
 * clear the list and fetch again. Subclasses supply the fetch, the back action and the
 * leave-request screen.
 */
package com.ixvalia.common.ui.base;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.R;
import com.ixvalia.common.adapter.CalendarAdapter;
import com.ixvalia.common.models.CalendarInfo;
import com.ixvalia.common.models.CalendarSubInfo;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.TSXT_Define;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Subclasses must call refresh with the fetch result, since that is the only place the list is
 * filled.
 */
public abstract class KaoQinFragment_StudentBase extends MyFragmentBase implements IFragment, View.OnClickListener {
	private static final boolean DEBUG = MyLogger.DEBUG;

	/**
	 * Empty until initUI reads it from the stored JSON, so any fetch before that uses an empty
	 * code.
	 */
	private String studentCode = "";

	/**
	 * Static, so the offset is shared by every instance of every subclass; it counts months away
	 * from mMonth_c and may go negative or past 12.
	 */
	private static int mJumpMonth = 0; // 每次切换，增加或减去一个月,默认为0（即显示当前月）
	private static int mJumpYear = 0;

	private CalendarAdapter calendarAdapter = null;

	/**
	 * Today's year, month and day, re-read on each onResume; all month arithmetic is relative to
	 * these.
	 */
	private int mYear_c = 0;
	private int mMonth_c = 0;
	private int mDay_c = 0;


	/**
	 * Held as "year-month" with no zero padding, for example "Y-3", and later joined with a day
	 * number and passed through MyTimeHelper.formatTimeStr.
	 */
	private String mCurrentMonth = "";

	/**
	 * The same list object is passed to each CalendarAdapter built here, so it must be cleared and
	 * refilled in place rather than replaced.
	 */
	private List<CalendarInfo> list = new ArrayList<CalendarInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		TAG = ".KaoQinFragment_Student";
		FRAG_ID = TSXT_Define.FRAGID_KAOQIN_STUDENT;
		
		MyLogger.d(DEBUG, TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.kaoqin_fragment_student, container,
				false);

		// 每次打开月历窗口时将日期恢复为当前月
		mJumpMonth = 0;
		mJumpYear = 0;
		list.clear(); // an instance shown again holds the month it left; onResume fetches anew

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Registered under FRAG_ID each time the fragment resumes; FRAG_ID is set in onCreateView,
		// so that must run first.
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		// 获取当前日期
		String[] tempStr = MyTimeHelper.getCurDate().split("-");
		// Assumes MyTimeHelper.getCurDate returns year, month and day split by "-", in that order;
		// any other shape throws here.
		mYear_c = Integer.parseInt(tempStr[0]);
		mMonth_c = Integer.parseInt(tempStr[1]);
		mDay_c = Integer.parseInt(tempStr[2]);

		// Runs on every resume, so the listeners and the adapter are rebuilt each time, using the
		// current offsets.
		initUI(getView());
		
		// Data is fetched only when the list is empty, so coming back to the fragment keeps the
		// month being shown. Month switches clear the list before fetching. An empty list is
		// fetched for the month the offset shows, which onCreateView resets to the current one.
		if (list.size() == 0) {
			// Months are counted from year zero, so division and remainder give year and month.
			// Example: month 3 with mJumpMonth -4 gives Y*12 + 2 - 4 = Y*12 - 2, so month / 12 is
			// Y-1 and month % 12 + 1 is 11, November of the previous year.
			int month = (mYear_c + mJumpYear) * 12 + mMonth_c - 1 + mJumpMonth;
			((TextView) getView().findViewById(R.id.txt_month)).setText(month / 12 + "年"
					+ (month % 12 + 1) + "月");
			mCurrentMonth = month / 12 + "-" + (month % 12 + 1);
			getKaoQinList(studentCode, month / 12, month % 12 + 1);
		}
	}

	private void initUI(View rootView) {
		try {
			// A missing preference, key or bad JSON throws and jumps to the catch. The title, the
			// click listeners and the adapter are then all left unset.
			JSONObject curModelParams = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString("CurModelParams", ""));
			studentCode = curModelParams.getString("StudentCode");
			((TextView)rootView.findViewById(R.id.title)).setText(curModelParams.getString("StudentName") + "的日历");

			rootView.findViewById(R.id.btn_titleLeft).setOnClickListener(this);
			rootView.findViewById(R.id.btn_titleRight).setOnClickListener(this);

			rootView.findViewById(R.id.btn_prev_month).setOnClickListener(this);
			rootView.findViewById(R.id.btn_next_month).setOnClickListener(this);
			rootView.findViewById(R.id.panel_help).setOnClickListener(this);
			rootView.findViewById(R.id.btnAskLeave).setOnClickListener(this);

			GridView gridView = (GridView) rootView.findViewById(R.id.calendar_gridview);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					// Clears the panel before the new day is shown, so no leftover times or images
					// from the last day remain.
					clearViews();

					// 将在点击事件中获取的点击格子的位置传给上面的对象
					if (calendarAdapter != null) {
						calendarAdapter.selectItem(position);
					}

					// 每个calendar_item_unit中绑定了一个TAG，该TAG中包含了item在list中的位置 ＋ 日期，用":"分隔。
					String[] tag = (view.getTag() + "").split(":");
					// The tag is "index:day". Cells whose index falls outside the list, such as
					// leading or trailing days of the other months, take the else branch.
					int index = Integer.parseInt(tag[0]);
					int day = Integer.parseInt(tag[1]);

					MyLogger.d(DEBUG, TAG, "onItemClick, " + index);

					if (index >= 0 && index < list.size()) {
						CalendarInfo info = list.get(index);
						showDetail("", info);

					} else {
						// 点击上个月或下个月不显示详细信息
						showDetail(MyTimeHelper.formatTimeStr(mCurrentMonth + "-" + day), null);

						getView().findViewById(R.id.attendance_p_layout_attend).setVisibility(
								View.INVISIBLE);
						getView().findViewById(R.id.attendance_p_layout_tip).setVisibility(
								View.INVISIBLE);
						getView().findViewById(R.id.attendance_p_layout_no_data)
								.setVisibility(View.VISIBLE);
					}
				}
			});

			calendarAdapter = new CalendarAdapter(getActivity(), getResources(), mJumpMonth,
					mJumpYear, mYear_c, mMonth_c, mDay_c, list);
			gridView.setAdapter(calendarAdapter);

		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/**
	 * Only resets the first arrival and leave slots; showDetail clears the second ones itself when
	 * it fills the attendance panel.
	 */
	private void clearViews() {
		// attendance panel
		getView().findViewById(R.id.attendance_p_layout_attend).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.attendance_p_layout_tip).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.attendance_p_layout_no_data).setVisibility(View.INVISIBLE);

		((TextView) getView().findViewById(R.id.attendance_p_date)).setText("");
		((TextView) getView().findViewById(R.id.attendance_p_txt_arrive_time)).setText("");
		((ImageView) getView().findViewById(R.id.attendance_p_img_arrive))
				.setImageBitmap(null);

		((TextView) getView().findViewById(R.id.attendance_p_txt_leave_time)).setText("");
		((ImageView) getView().findViewById(R.id.attendance_p_img_leave)).setImageBitmap(null);
	}

	/**
	 * Picks one of three layouts from info.getType(). -1 means no data, 1 or 2 means clock-in
	 * records, and any other value shows a tip. A null info shows defaultDate with the no-data
	 * layout.
	 */
	private void showDetail(String defaultDate, CalendarInfo info) {
		if (info != null) {
			((TextView) getView().findViewById(R.id.attendance_p_date)).setText(info.getDate());
	
			int infoType = info.getType();
			if (infoType == -1) {
				// attendance panel
				getView().findViewById(R.id.attendance_p_layout_attend).setVisibility(
						View.INVISIBLE);
				getView().findViewById(R.id.attendance_p_layout_tip).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.attendance_p_layout_no_data).setVisibility(
						View.VISIBLE);
	
			} else if (infoType == 1
					|| infoType == 2) {
				// Sub-entries of type 1 fill the arrival slots and type 2 the leave slots. Each
				// kind shows at most two, in list order; further entries only raise the counters.
				List<CalendarSubInfo> subList = info.getSubList();
	
				int arriveCount = 0;
				int leaveCount = 0;
				((TextView) getView().findViewById(R.id.attendance_p_txt_arrive_time))
						.setText("");
				((TextView) getView().findViewById(R.id.attendance_p_txt_arrive_time2))
						.setText("");
				((TextView) getView().findViewById(R.id.attendance_p_txt_leave_time)).setText("");
				((TextView) getView().findViewById(R.id.attendance_p_txt_leave_time2)).setText(
						"");
	
				((ImageView) getView().findViewById(R.id.attendance_p_img_arrive))
						.setVisibility(View.INVISIBLE);
				((ImageView) getView().findViewById(R.id.attendance_p_img_arrive2))
						.setVisibility(View.INVISIBLE);
				((ImageView) getView().findViewById(R.id.attendance_p_img_leave)).setVisibility(
						View.INVISIBLE);
				((ImageView) getView().findViewById(R.id.attendance_p_img_leave2)).setVisibility(
						View.INVISIBLE);
	
				for (int i = 0; i < subList.size(); i++) {
					CalendarSubInfo subInfo = subList.get(i);
	
					// Any sub-entry type other than 1 or 2 is skipped.
					int subAttendType = subInfo.getType();
					if (subAttendType == 1) {
						if (arriveCount == 0) {
							((TextView) getView().findViewById(R.id.attendance_p_txt_arrive_time))
									.setText(subInfo.getTime().split(" ")[1]);
	
							ImageView img = (ImageView) getView().findViewById(
									R.id.attendance_p_img_arrive);
							final String imgUrl = subInfo.getContent();
							if (!MyUtils.isBlank(imgUrl)) {
								// The cache name is the URL's last path segment, with its leading
								// "/", appended to the cache folder. A URL with no "/" keeps the
								// whole string.
								final String cacheFile = Common_Define.USER_DATA_CACHE_NOTICE
										+ imgUrl.substring(imgUrl.lastIndexOf("/"));
								MyImageViewHelper.showNetImage(getActivity(), img, imgUrl, cacheFile);
								// Tapping the thumbnail opens the full picture, reusing the
								// drawable already shown and the same URL and cache file.
								img.setOnClickListener(new View.OnClickListener() {
	
									@Override
									public void onClick(View v) {
										MyImageViewHelper.showFullPicture(getActivity(),
												((ImageView) v).getDrawable(), imgUrl,
												cacheFile);
									}
								});
							} else {
								img.setImageResource(R.drawable.pictures_no);
							}
							img.setVisibility(View.VISIBLE);
						} else if (arriveCount == 1) {
							((TextView) getView().findViewById(R.id.attendance_p_txt_arrive_time2))
									.setText(subInfo.getTime().split(" ")[1]);
	
							ImageView img = (ImageView) getView().findViewById(
									R.id.attendance_p_img_arrive2);
							final String imgUrl = subInfo.getContent();
							if (!MyUtils.isBlank(imgUrl)) {
								final String cacheFile = Common_Define.USER_DATA_CACHE_NOTICE
										+ imgUrl.substring(imgUrl.lastIndexOf("/"));
								MyImageViewHelper.showNetImage(getActivity(), img, imgUrl, cacheFile);
								img.setOnClickListener(new View.OnClickListener() {
	
									@Override
									public void onClick(View v) {
										MyImageViewHelper.showFullPicture(getActivity(),
												((ImageView) v).getDrawable(), imgUrl,
												cacheFile);
									}
								});
							} else {
								img.setImageResource(R.drawable.pictures_no);
							}
							img.setVisibility(View.VISIBLE);
						}
	
						arriveCount++;
					} else if (subAttendType == 2) {
						if (leaveCount == 0) {
							((TextView) getView().findViewById(R.id.attendance_p_txt_leave_time))
									.setText(subInfo.getTime().split(" ")[1]);
	
							ImageView img = (ImageView) getView().findViewById(
									R.id.attendance_p_img_leave);
							final String imgUrl = subInfo.getContent();
							if (!MyUtils.isBlank(imgUrl)) {
								final String cacheFile = Common_Define.USER_DATA_CACHE_NOTICE
										+ imgUrl.substring(imgUrl.lastIndexOf("/"));
								MyImageViewHelper.showNetImage(getActivity(), img, imgUrl, cacheFile);
								img.setOnClickListener(new View.OnClickListener() {
	
									@Override
									public void onClick(View v) {
										MyImageViewHelper.showFullPicture(getActivity(),
												((ImageView) v).getDrawable(), imgUrl,
												cacheFile);
									}
								});
							} else {
								img.setImageResource(R.drawable.pictures_no);
							}
							img.setVisibility(View.VISIBLE);
						} else if (leaveCount == 1) {
							((TextView) getView().findViewById(R.id.attendance_p_txt_leave_time2))
									.setText(subInfo.getTime().split(" ")[1]);
	
							ImageView img = (ImageView) getView().findViewById(
									R.id.attendance_p_img_leave2);
							final String imgUrl = subInfo.getContent();
							if (!MyUtils.isBlank(imgUrl)) {
								final String cacheFile = Common_Define.USER_DATA_CACHE_NOTICE
										+ imgUrl.substring(imgUrl.lastIndexOf("/"));
								MyImageViewHelper.showNetImage(getActivity(), img, imgUrl, cacheFile);
								img.setOnClickListener(new View.OnClickListener() {
	
									@Override
									public void onClick(View v) {
										MyImageViewHelper.showFullPicture(getActivity(),
												((ImageView) v).getDrawable(), imgUrl,
												cacheFile);
									}
								});
							} else {
								img.setImageResource(R.drawable.pictures_no);
							}
							img.setVisibility(View.VISIBLE);
						}
	
						leaveCount++;
					}
				}
	
				getView().findViewById(R.id.attendance_p_layout_no_data).setVisibility(
						View.INVISIBLE);
				getView().findViewById(R.id.attendance_p_layout_tip).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.attendance_p_layout_attend).setVisibility(
						View.VISIBLE);
	
			} else {
				// The tip layout uses only the first sub-entry, so for these types the sub-list
				// must not be empty.
				CalendarSubInfo subInfo = info.getSubList().get(0);
				TextView tipTitle = (TextView) getView().findViewById(R.id.attendance_p_tip_title);
				tipTitle.setText(subInfo.getName());
				tipTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, subInfo.getIconRes(), 0);
	
				String contentStr = subInfo.getContent();
				if (!MyUtils.isBlank(contentStr)) {
					((TextView) getView().findViewById(R.id.attendance_p_tip_content))
							.setText(Html.fromHtml(subInfo.getContent()));
				} else {
					((TextView) getView().findViewById(R.id.attendance_p_tip_content)).setText("");
				}
	
				(getView().findViewById(R.id.attendance_p_layout_no_data))
						.setVisibility(View.INVISIBLE);
				(getView().findViewById(R.id.attendance_p_layout_attend)).setVisibility(View.INVISIBLE);
				(getView().findViewById(R.id.attendance_p_layout_tip)).setVisibility(View.VISIBLE);
			}
		} else {
			((TextView) getView().findViewById(R.id.attendance_p_date)).setText(defaultDate);
			
			getView().findViewById(R.id.attendance_p_layout_attend).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.attendance_p_layout_tip).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.attendance_p_layout_no_data).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void refresh(int taskId, Object data) {
		switch (taskId) {
		// This task carries a map. A "Result" of 0 marks success and "List" holds the month's
		// entries. On any other result the list is left as it is, but a default date is still
		// shown.
		case CommonServiceTaskDefine.KAOQIN_STUDENT_GET_LIST: {
			// Expects a Map whose "Result" is an Integer. A missing key throws
			// NullPointerException and another type throws ClassCastException.
			Map<String, Object> result = (Map<String, Object>) data;

			int res = ((Integer) result.get("Result")).intValue();
			if (res == 0) {
				// Appends rather than replaces, which relies on the month switches and
				// onCreateView having cleared the list first.
				list.addAll((List<CalendarInfo>)result.get("List"));
				if (calendarAdapter != null)
					calendarAdapter.notifyDataSetChanged();
			}

			// Off the current month the default is the first day of the displayed month. Example:
			// mCurrentMonth "Y-3" becomes "Y-3-1", which formatTimeStr reshapes so it can match
			// the entries' dates.
			String defaultSelectDate = MyTimeHelper.formatTimeStr(mCurrentMonth + "-" + 1);
			if (mJumpMonth == 0 && mJumpYear == 0) { // 当前月
				defaultSelectDate = MyTimeHelper.getCurDate();
			}

			// find the default date to show
			int i = 0;
			for (i = 0; i < list.size(); i++) {
				CalendarInfo info = list.get(i);
				if (info.getDate().equals(defaultSelectDate)) {
					showDetail(defaultSelectDate, info);
					break;
				}
			}			
			
			// i reaches list.size() only when no entry matched, including an empty list. The
			// default date is then shown with the no-data layout.
			if (i == list.size()) {
				showDetail(defaultSelectDate, null);
			}

			break;
		}
		}
	}

	@Override
	public abstract void onBackClick();

	/**
	 * Called with a 1-based month, as computed in onResume and the month-switch methods.
	 */
	public abstract void getKaoQinList(String studentCode, int year, int month);
	public abstract void switchToAskLeave();

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_titleLeft) {
			onBackClick();
		} else if (id == R.id.btn_titleRight) {
			// The right title button toggles the help panel, while tapping the panel itself only
			// hides it.
			if (getView().findViewById(R.id.panel_help).getVisibility() == View.VISIBLE) {
				getView().findViewById(R.id.panel_help).setVisibility(View.INVISIBLE);
			} else {
				getView().findViewById(R.id.panel_help).setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.panel_help) {
			getView().findViewById(R.id.panel_help).setVisibility(View.INVISIBLE);
		} else if (id == R.id.btn_prev_month) {
			toPrevMonth();
		} else if (id == R.id.btn_next_month) {
			toNextMonth();
		} else if (id == R.id.btnAskLeave) {
			switchToAskLeave();
		}
	}

	private void toPrevMonth() {
		// Clears the panel and the list before fetching, so onResume's empty-list check and
		// refresh's append both see the new month.
		clearViews();

		// 清空日历对应的数组
		mJumpMonth--; // 上一个月
		list.clear();

		if (calendarAdapter != null)
			calendarAdapter.updateCalendar(mJumpMonth, mJumpYear, mYear_c, mMonth_c, mDay_c);

		int i = mYear_c + mJumpYear;
		int j = mMonth_c + mJumpMonth;
		String currentYear = "";
		String currentMonth = "";

		// Turns the offset month j into a year and a 1-based month. Example: mMonth_c 1 and
		// mJumpMonth -1 give j = 0, the else branch, year Y-1 and month 0 + 12 = 12. j = 24 gives
		// year Y+1 and month 12, and j = 14 gives year Y+1 and month 2.
		if (j > 0) {
			if (j % 12 == 0) {
				i = mYear_c + j / 12 - 1; // 向前.
				currentYear = String.valueOf(i);
				j = 12;
				currentMonth = String.valueOf(j);
			} else {
				i = mYear_c + j / 12;
				currentYear = String.valueOf(i);
				j = j % 12;
				currentMonth = String.valueOf(j);
			}
		} else {
			// For j at or below zero, Java's truncating division and remainder are balanced by the
			// -1 and +12. Example: j = -1 gives year Y-1 and month 11.
			i = (mYear_c - 1) + (j / 12); // 一年前
			currentYear = String.valueOf(i);
			j = j % 12 + 12;
			currentMonth = String.valueOf(j);
			j = j % 12;
		}

		((TextView) getView().findViewById(R.id.txt_month)).setText(currentYear + "年"
				+ currentMonth + "月");
		// Kept for refresh and for taps on other-month cells, which build dates from it.
		mCurrentMonth = currentYear + "-" + currentMonth;

		getKaoQinList(studentCode, Integer.parseInt(currentYear),
				Integer.parseInt(currentMonth));
	}

	/**
	 * Mirrors toPrevMonth with the offset moved forward. Example: mMonth_c 12 and mJumpMonth 1
	 * give j = 13, year Y+1 and month 1.
	 */
	private void toNextMonth() {
		clearViews();

		// 清空日历对应的数组
		mJumpMonth++; // 下一个月
		list.clear();

		if (calendarAdapter != null)
			calendarAdapter.updateCalendar(mJumpMonth, mJumpYear, mYear_c, mMonth_c, mDay_c);

		int i = mYear_c + mJumpYear;
		int j = mMonth_c + mJumpMonth;
		String currentYear = "";
		String currentMonth = "";

		if (j > 0) {
			// Multiples of 12 are December of the year before j / 12 would suggest. Example: j =
			// 12 gives year Y and month 12.
			if (j % 12 == 0) {
				i = mYear_c + j / 12 - 1; // 向前.
				currentYear = String.valueOf(i);
				j = 12;
				currentMonth = String.valueOf(j);
			} else {
				i = mYear_c + j / 12;
				currentYear = String.valueOf(i);
				j = j % 12;
				currentMonth = String.valueOf(j);
			}
		} else {
			i = (mYear_c - 1) + (j / 12); // 一年前
			currentYear = String.valueOf(i);
			j = j % 12 + 12;
			currentMonth = String.valueOf(j);
		}

		((TextView) getView().findViewById(R.id.txt_month)).setText(currentYear + "年"
				+ currentMonth + "月");
		mCurrentMonth = currentYear + "-" + currentMonth;

		getKaoQinList(studentCode, Integer.parseInt(currentYear),
				Integer.parseInt(currentMonth));
	}

	/**
	 * Replaces the grid's adapter with one built from the current offsets, today's date and the
	 * shared list.
	 */
	protected void notifyAdapter() {
		GridView gridView = (GridView) getView().findViewById(R.id.calendar_gridview);

		calendarAdapter = new CalendarAdapter(getActivity(), getResources(), mJumpMonth,
				mJumpYear, mYear_c, mMonth_c, mDay_c, list);
		gridView.setAdapter(calendarAdapter);
	}
}
