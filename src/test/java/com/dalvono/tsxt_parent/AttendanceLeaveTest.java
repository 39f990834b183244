/*
 * Calendar and leave tests that compare each day's mark colour with the colour the seed data
 * should give. expected works out that colour from TODAY, cell finds a day's grid child by its
 * tag, and mark reads the colour on that cell. Transparent means the day has no cell or no mark
 * yet, which is why the tests poll until day 1 is not transparent. The tests page back a month,
 * make one month's fetch fail by changing the API path, and send a leave request with dates set
 * through pickDate.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.ixvalia.common.Common_Define;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Attendance calendar with month paging, ask for leave and the leave records. */
public class AttendanceLeaveTest extends FeatureTestBase {
	/**
	 * TODAY is read once when the class loads, so a run that crosses midnight compares against the
	 * earlier date.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	@Test
	public void monthShowsSeedDaysAndPagingChangesMonth() {
		MainActivity main = loginToHome();
		clickRow((AdapterView<?>) main.findViewById(R.id.gridView), "日历");
		GridView grid = await(main, R.id.calendar_gridview);
		YearMonth month = YearMonth.from(TODAY);
		// Two pages, the current month and then the one before; month steps back once per pass, to
		// match the prev-month click at the end of the body.
		for (int page = 0; page < 2; page++, month = month.minusMonths(1)) {
			assertEquals(month.getYear() + "年" + month.getMonthValue() + "月",
					((TextView) main.findViewById(R.id.txt_month)).getText().toString());
			// A final copy is needed because the lambda cannot capture month, which the loop
			// reassigns.
			YearMonth shown = month;
			// Day 1 being drawn shows that the month's data has arrived; then every day is
			// compared, with the date as the failure message.
			idleUntil(() -> mark(grid, shown.atDay(1)) != Color.TRANSPARENT, 10000);
			for (int d = 1; d <= month.lengthOfMonth(); d++) {
				assertEquals("" + month.atDay(d), expected(month.atDay(d)), mark(grid, month.atDay(d)));
			}
			// The leave day d-20 lies in the current or the previous month, and its tip is checked
			// only on the page that shows it; with TODAY on the 10th, for example, it is checked
			// on the second page.
			LocalDate leave = TODAY.minusDays(20);
			if (YearMonth.from(leave).equals(month)) {
				View cell = cell(grid, leave);
				grid.performItemClick(cell, grid.getPositionForView(cell), 0);
				assertEquals(View.VISIBLE, main.findViewById(R.id.attendance_p_layout_tip).getVisibility());
				assertNotNull(find(main.findViewById(R.id.attendance_p_tip_content), "感冒发烧，在家休息"));
			}
			main.findViewById(R.id.btn_prev_month).performClick();
		}
	}

	@Test
	public void monthWhoseFetchFailedIsFetchedAgainOnReturn() {
		MainActivity main = loginToHome();
		clickRow((AdapterView<?>) main.findViewById(R.id.gridView), "日历");
		GridView grid = await(main, R.id.calendar_gridview);
		idleUntil(() -> mark(grid, TODAY) != Color.TRANSPARENT, 10000);
		// the previous month's fetch fails; the user leaves the app and comes back
		Common_Define.SERVICE_API_PATH = servers.baseUrl() + "down/";
		main.findViewById(R.id.btn_prev_month).performClick();
		idleUntil(() -> main.findViewById(R.id.attendance_p_layout_no_data).getVisibility() == View.VISIBLE, 10000);
		Common_Define.SERVICE_API_PATH = servers.baseUrl() + "tsxt_p_api/v1/";
		// Pause and resume stand for leaving the app and coming back. The label must still show
		// the previous month, and its days must be filled from a new fetch on the restored path.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		// The condition is always true, so this runs the looper once before the label is read.
		idleUntil(() -> true, 100);
		YearMonth month = YearMonth.from(TODAY).minusMonths(1);
		assertEquals(month.getYear() + "年" + month.getMonthValue() + "月",
				((TextView) main.findViewById(R.id.txt_month)).getText().toString());
		idleUntil(() -> mark(grid, month.atDay(1)) != Color.TRANSPARENT, 10000);
		for (int d = 1; d <= month.lengthOfMonth(); d++) {
			assertEquals("" + month.atDay(d), expected(month.atDay(d)), mark(grid, month.atDay(d)));
		}
	}

	@Test
	public void askForLeaveRefusesEmptyReasonThenRecordIsListed() {
		MainActivity main = loginToHome();
		clickRow((AdapterView<?>) main.findViewById(R.id.gridView), "日历");
		await(main, R.id.btnAskLeave).performClick();
		TextView reason = await(main, R.id.content);
		View send = main.findViewById(R.id.btn_send);
		// Send starts disabled, and a reason of spaces only is refused with the empty-content
		// toast.
		assertFalse(send.isEnabled());
		reason.setText("  ");
		send.performClick();
		assertEquals("请假内容不能为空", ShadowToast.getTextOfLatestToast());

		// from tomorrow: refused while the end is still today, taken once the end is moved too
		reason.setText("孩子发烧, 请假一天");
		String tomorrow = "" + TODAY.plusDays(1);
		// With the start tomorrow and the end still today, the end comes before the start and the
		// send gets the general failure toast; moving the end to tomorrow lets it through.
		pickDate(main, R.id.qingjia_starttime, TODAY.plusDays(1));
		assertEquals(tomorrow, ((TextView) main.findViewById(R.id.qingjia_starttime)).getText().toString());
		send.performClick();
		idleUntil(() -> "操作失败,请稍后重试".equals(ShadowToast.getTextOfLatestToast()), 10000);
		pickDate(main, R.id.qingjia_endtime, TODAY.plusDays(1));
		send.performClick();
		// Success returns to the calendar, and the toast is read after that.
		await(main, R.id.calendar_gridview);
		assertEquals("请假申请已提交", ShadowToast.getTextOfLatestToast());

		main.findViewById(R.id.btn_titleLeft).performClick();
		await(main, R.id.btn_school).performClick();
		clickRow(await(main, R.id.listView), "请假记录");
		AdapterView<?> records = await(main, R.id.list1);
		waitText(records, "孩子发烧, 请假一天");
		assertNotNull(find(records, "感冒发烧，在家休息"));

		// back from another app: the records are read again and shown once each
		find(records, "孩子发烧, 请假一天").setText("");
		// The row's text was blanked first, so seeing it again proves the list was read again, and
		// a count of 2 shows the reload replaced the rows rather than adding to them.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
		waitText(records, "孩子发烧, 请假一天");
		assertEquals(2, records.getCount());
	}

	private static void pickDate(MainActivity main, int field, LocalDate d) {
		main.findViewById(field).performClick();
		((DatePicker) main.findViewById(R.id.datePicker1)).updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		main.findViewById(R.id.btn_ok).performClick();
	}

	// the seed: on leave d-20..d-19, school days of the last month arrived, otherwise no record
	private static int expected(LocalDate d) {
		// The leave days d-20 and d-19 get the orange mark before the school-day rule is tried.
		if (!d.isBefore(TODAY.minusDays(20)) && !d.isAfter(TODAY.minusDays(19))) {
			return Color.rgb(0xF0, 0x8C, 0x28);
		}
		// School days are the 31 days from d-30 to today that fall Monday to Friday; DayOfWeek
		// puts MONDAY first, so comparing below SATURDAY leaves out weekends. Every other day gets
		// the grey colour.
		boolean school = !d.isAfter(TODAY) && d.isAfter(TODAY.minusDays(31))
				&& d.getDayOfWeek().compareTo(DayOfWeek.SATURDAY) < 0;
		return school ? Color.rgb(0x3C, 0xB3, 0x71) : Color.rgb(0x99, 0x99, 0x99);
	}

	private static View cell(GridView grid, LocalDate d) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Adding to "" turns a null tag into "null", which cannot match; tags starting with
			// "-" are skipped, and the first tag ending in a colon and the day number is returned,
			// so ":1" never matches ":21".
			String tag = "" + grid.getChildAt(i).getTag();
			if (!tag.startsWith("-") && tag.endsWith(":" + d.getDayOfMonth())) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	private static int mark(GridView grid, LocalDate d) {
		View cell = cell(grid, d);
		// A day with no cell reads as transparent, the same value as a day not yet drawn.
		return cell == null ? Color.TRANSPARENT
				: ((ColorDrawable) cell.findViewById(R.id.calendar_mark).getBackground()).getColor();
	}
}
