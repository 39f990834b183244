/*
 * Exercises the parent app's school features end to end through the task service. Each test logs
 * in, queues a numbered task with name/value params through run, and checks the result map the
 * service posts back. Many tests then check what the task left behind in shared preferences, the
 * user database or the cache dir. The expected values (children 201501 and 201502, classes C101
 * and C102, scores and camera states) must match what the test backend answers with. Some tests
 * log in a second time to show that a change outlives the local copy.
 */
package com.dalvono.tsxt_parent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvalia.common.Common_Define;
import com.ixvalia.common.models.CalendarInfo;
import com.ixvalia.common.models.QingJiaInfo;
import com.ixvalia.common.models.StudentInfo;
import com.ixvalia.common.models.XiangCeResInfo;
import com.videogo.openapi.bean.EZCameraInfo;
import com.zalmerio.framework.utils.MyUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** At service level: attendance, leave, cameras, children, candy score. */
public class SchoolServiceTest extends ServiceTestBase {
	/**
	 * Fetches a whole month of attendance for child 201501 with task 180 and returns the entry for
	 * d. The list must hold one entry per day, in order, so day N sits at index N-1: for the 29th
	 * of a 29-day month the list has 29 entries, and the entry at index 28 must carry d's ISO date
	 * text.
	 */
	private static CalendarInfo day(LocalDate d) {
		Map<String, Object> r = run(180, "StudentCode", "201501", "Year", d.getYear(), "Month", d.getMonthValue());
		List<CalendarInfo> l = list(r);
		assertEquals(d.lengthOfMonth(), l.size());
		CalendarInfo c = l.get(d.getDayOfMonth() - 1);
		assertEquals(d.toString(), c.getDate());
		return c;
	}

	@Test
	public void attendanceMonthHasEveryDay() {
		login();
		// d is 20 days back and may fall in the previous month; day() asks for d's own month, so
		// that case works too.
		LocalDate d = LocalDate.now().minusDays(20), school = LocalDate.now();
		CalendarInfo leave = day(d);
		// A leave day is expected as type 3 whose first sub-entry is named 请假.
		assertEquals(3, leave.getType());
		assertEquals("请假", leave.getSubList().get(0).getName());
		// Day-of-week values 6 and 7 are Saturday and Sunday, so this steps back to the last
		// weekday. Run on a Sunday, the value goes 7, then 6, then stops at Friday's 5.
		while (school.getDayOfWeek().getValue() > 5) {
			school = school.minusDays(1);
		}
		CalendarInfo c = day(school);
		// Types 1 and 2 both count as a school day. The first sub-entry's time must be on that
		// date, in the 07 hour.
		assertTrue(c.getType() == 1 || c.getType() == 2);
		assertTrue(c.getSubList().get(0).getTime().startsWith(school + " 07:"));
		// A day a month ahead has not happened yet and must come back as type -1.
		assertEquals(-1, day(LocalDate.now().plusMonths(1)).getType());
	}

	@Test
	public void leaveAddedThenListedFirst() {
		login();
		String begin = LocalDate.now().plusDays(1) + "", end = LocalDate.now().plusDays(2) + "";
		// Begin and end are swapped here on purpose. The task must refuse this with the
		// end-before-begin message, and the later count of 2 shows that the swapped request was
		// not stored.
		Map<String, Object> r = run(312, "StudentCode", "201501", "StudentName", "王小明", "BeginDay", end,
				"EndDay", begin, "Memo", "复查");
		assertEquals("结束日期不能早于开始日期", r.get("ErrMsg"));
		r = run(312, "StudentCode", "201501", "StudentName", "王小明", "BeginDay", begin, "EndDay", end, "Memo", "复查");
		assertEquals(0, r.get("Result"));
		// Two leaves are expected: one the backend already had, and the one just added, which must
		// come first.
		List<QingJiaInfo> l = list(run(311, "StudentCode", "201501", "StudentName", "王小明", "HeadImageUrl", ""));
		assertEquals(2, l.size());
		assertEquals("复查", l.get(0).getContent());
		assertEquals(begin, l.get(0).getBeginTime());
	}

	@Test
	public void gpsOfChild() {
		login();
		Map<String, Object> r = run(101, "StudentCode", "201501");
		// The result map holds the longitude as a Double, so it is unboxed and compared with a
		// tolerance of 1e-9.
		assertEquals(116.397, (Double) r.get("Longitude"), 1e-9);
		assertEquals("阳光幼儿园大一班教室", r.get("Address"));
		// Child 201502 has no position, so the same task answers with an ErrMsg instead of
		// coordinates.
		assertEquals("暂无位置信息", run(101, "StudentCode", "201502").get("ErrMsg"));
	}

	@Test
	public void classLeaveList() {
		login();
		List<QingJiaInfo> l = list(run(186, "ClassCode", "C102"));
		assertEquals(1, l.size());
		assertEquals("家里有事", l.get(0).getContent());
	}

	@Test
	public void publishGoesToTheClassAlbum() throws Exception {
		login();
		// A one-byte file in the Robolectric app's cache dir is enough to stand for a picture;
		// task 120 gets its path in FileList.
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pub.jpg");
		Files.write(pic.toPath(), new byte[] { 1 });
		assertEquals(0, run(120, "ClassCode", "C101", "Title", "手工", "Content", "剪纸", "FileList",
				Arrays.asList(pic.getPath())).get("Result"));
		// An id of -1 with an empty time starts the album listing from its head, where the post
		// just published must appear.
		Map<String, Object> r = run(131, "ClassCode", "C101", "LastAlbumItemID", "-1", "LastAlbumItemTime", "");
		XiangCeResInfo first = ServiceTestBase.<XiangCeResInfo>list(r).get(0);
		// Title and content come back joined by a newline.
		assertEquals("手工\n剪纸", first.getContent());
		assertEquals(1, first.getFileList().size());
	}

	@Test
	public void camerasOfTheClass() {
		login();
		List<EZCameraInfo> l = list(run(160, "SchoolCode", "SCH01", "SchoolName", "", "ClassCode", "C101", "ClassName", ""));
		// Class C101 is expected to list two cameras, online (1) first and offline (0) second.
		// Class C102 gets Result 5 rather than a list.
		assertEquals(2, l.size());
		assertEquals("大一班教室", l.get(0).getCameraName());
		assertEquals(1, l.get(0).getOnlineStatus());
		assertEquals(0, l.get(1).getOnlineStatus());
		assertEquals(5, run(160, "SchoolCode", "SCH01", "SchoolName", "", "ClassCode", "C102", "ClassName", "")
				.get("Result"));
	}

	@Test
	public void childHeadPhotoIsUploaded() throws Exception {
		login();
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crop.jpg");
		Files.write(pic.toPath(), new byte[] { 9, 8, 7 });
		// Task 224 uploads the picture as the child's head photo and answers with its new url.
		Map<String, Object> r = run(224, "ChildCode", "201501", "FilePath", pic.getPath());
		assertEquals(0, r.get("Result"));
		String url = "" + r.get("HeadImgUrl");
		assertEquals(url, pref("CurChildInfo").getString("HeadImgUrl"));
		// The url must appear in three places: the current child's preference entry, that child's
		// StudentTable row, and a local file under USER_DATA_HEAD named after the url's last
		// segment. The substring keeps the leading slash, so it joins the folder path directly.
		assertEquals("[" + url + "]", column("StudentTable", "UserCode='201501'", "HeadImgUrl").toString());
		assertTrue(new File(Common_Define.USER_DATA_HEAD + url.substring(url.lastIndexOf("/"))).exists());
		// After a fresh login, ChildArray must still carry the url, so the change has to last
		// beyond the current session's copy.
		login();
		assertEquals(url, new JSONArray(prefs().getString("ChildArray", "")).getJSONObject(0).getString("HeadImgUrl"));
	}

	@Test
	public void ownHeadPhotoIsUploaded() throws Exception {
		login();
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg");
		Files.write(pic.toPath(), new byte[] { 5 });
		// Task 170 uploads the parent's own photo. The url must point at the test server, be
		// stored under HeadImageUrl, and then survive a new login in CurUserInfo.
		String url = "" + run(170, "FilePath", pic.getPath()).get("HeadImageUrl");
		assertTrue(url.startsWith(servers.baseUrl()));
		assertEquals(url, prefs().getString("HeadImageUrl", ""));
		login();
		assertEquals(url, pref("CurUserInfo").getString("HeadImageUrl"));
	}

	@Test
	public void relationChangeIsKept() throws Exception {
		login();
		// Task 226 changes the relation; the Remark built from it must match both in CurChildInfo
		// now and in ChildArray after logging in again.
		assertEquals(0, run(226, "ChildCode", "201501", "RelativeType", 1, "RelativeName", "妈妈").get("Result"));
		assertEquals("1:1:妈妈", pref("CurChildInfo").getString("Remark"));
		login();
		assertEquals("1:1:妈妈", new JSONArray(prefs().getString("ChildArray", "")).getJSONObject(0).getString("Remark"));
	}

	@Test
	public void bindAnotherParent() {
		login();
		Object[] kv = { "ChildCode", "201501", "ParentMobile", "13800000009", "RelativeType", 1, "RelativeName", "妈妈" };
		// The same bind runs twice: the first call succeeds and the repeat gets 6.
		assertEquals(0, run(225, kv).get("Result"));
		assertEquals(6, run(225, kv).get("Result"));
		// The newly bound number can then log in with the shared PASSWORD and sees exactly one
		// child.
		Map<String, Object> r = login("13800000009", PASSWORD);
		assertEquals(0, r.get("Result"));
		assertEquals(1, r.get("ChildCount"));
	}

	@Test
	public void switchChild() throws Exception {
		login();
		// run(221) queues no params, so the task gets null; the first child starts out as the
		// checked one.
		List<StudentInfo> l = list(run(221));
		assertTrue(l.get(0).getCheck());
		// Task 223 switches to the second child's StudentInfo. CurChildInfo, and the checked flag
		// in a freshly fetched 221 list, must then move to 201502.
		assertEquals(0, run(223, "StudentInfo", l.get(1)).get("Result"));
		JSONObject cur = pref("CurChildInfo");
		assertEquals("201502", cur.getString("ChildCode"));
		assertFalse(cur.getBoolean("EnableBabyOnline"));
		l = list(run(221));
		assertFalse(l.get(0).getCheck());
		assertTrue(l.get(1).getCheck());
	}

	@Test
	public void candyScoreQueries() throws Exception {
		login();
		// Task 191 reads the score, which starts at 120.
		assertEquals(120, run(191).get("Integral"));
		Map<String, Object> r = run(192);
		// Task 192 must run before 190: at this point LastSignedDate must still be yesterday. That
		// value lives in the private preference, which is separate from prefs().
		assertEquals(3, r.get("SignedDays"));
		String yesterday = LocalDate.now().minusDays(1) + "";
		assertEquals(yesterday, MyUtils.getPrivatePreference(RuntimeEnvironment.getApplication())
				.getString("LastSignedDate", ""));
		r = run(190);
		// Count is whatever task 190 awards, and the score must rise by exactly that amount, e.g.
		// 120 + 5 = 125. This must hold both in the answer and in CurUserInfo, and LastSignedDate
		// must move to today.
		int count = (Integer) r.get("Count");
		assertEquals(120 + count, r.get("Integral"));
		assertEquals(120 + count, pref("CurUserInfo").getInt("Integral"));
		assertEquals(LocalDate.now() + "", MyUtils.getPrivatePreference(RuntimeEnvironment.getApplication())
				.getString("LastSignedDate", ""));
		// A second call to 190 on the same day is refused with the already-collected message.
		assertEquals("今天已经领过糖果了，明天再来吧", run(190).get("ErrMsg"));
		List<Map<String, Object>> log = list(run(193, "PageIndex", 1));
		// Page 1 of the log (task 193) has four entries, with today's award first. Page 2 gets
		// Result 5, the same code class C102's camera query got.
		assertEquals(4, log.size());
		assertEquals(count, log.get(0).get("Count"));
		assertEquals(5, run(193, "PageIndex", 2).get("Result"));
	}
}
