// Stand-in for the school's web API (tsxt_p_api/v1/*) and the AppGetApi endpoint: a dispatch table over the seed data, kept and changed in memory.
package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the school API from one JSONObject, db, which starts as the seed and is changed in place
 * by the handlers. school() looks a route name up in routes, checks the ak/sn signature unless the
 * route is in OPEN, and runs the handler under this object's lock. It then wraps the handler's
 * value as {message, result}. Notices queued in outbox during a call are pushed to the chat server
 * only after the lock is released. appGetApi and the chat callbacks use the same lock and the same
 * db.
 */
class SchoolApi {
	/**
	 * A route handler: its return value becomes "result", a Fail gives its own message, and any
	 * other exception gives the generic parameter-error message.
	 */
	private interface H {
		Object run(StubServers.Req r) throws Exception;
	}

	/**
	 * Thrown by a handler to refuse a request; school() puts its message where "success" would go
	 * and sends no result.
	 */
	private static final class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	/**
	 * Routes that run without a signature check, so r.user is never set for them.
	 */
	private static final List<String> OPEN = Arrays.asList("login", "user/sendValidateCode", "user/resetPassword",
			"app/version");
	/**
	 * Indexed by relateType or relativeType, values 0 to 6; any other index throws, and school()
	 * turns that into the parameter-error reply.
	 */
	private static final String[] RELATIVES = { "爸爸", "妈妈", "爷爷", "奶奶", "外公", "外婆", "其他" };
	/**
	 * Every stored time uses this fixed-width pattern, which is why the handlers can order times
	 * by plain string comparison.
	 */
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final StubServers srv;
	private final JSONObject db;
	private final Map<String, H> routes = new HashMap<String, H>();
	/**
	 * Filled by login and cleared only by user/logout for that ak, so every earlier login of a
	 * user stays valid.
	 */
	private final Map<String, String[]> sessions = new HashMap<String, String[]>(); // ak -> {user code, sk}
	/**
	 * One code per mobile: a new send overwrites the old one, and a successful reset removes it.
	 */
	private final Map<String, String> smsCodes = new HashMap<String, String>(); // mobile -> validate code
	/**
	 * The key joins the student code and YearMonth.now(), so the count starts again at zero each
	 * calendar month.
	 */
	private final Map<String, Integer> photoAsks = new HashMap<String, Integer>(); // studentCode@month -> asks
	/**
	 * Filled by send() while the lock is held and emptied by school() once the handler has
	 * finished.
	 */
	private final List<Object[]> outbox = new ArrayList<Object[]>(); // {mobile, notice JSON} pushed by chat
	private final Random random = new Random();
	/**
	 * One counter serves every new id (parents P, leaves L, notices N, album items and images), so
	 * the first id is 1001 and no two ids repeat within a run.
	 */
	private int seq = 1000;

	/**
	 * Each seed parent's plain password is replaced by its md5 hex before any route runs, so a
	 * stored pwd is lowercase hex from the start.
	 */
	SchoolApi(StubServers srv, JSONObject seed) {
		this.srv = srv;
		this.db = seed;
		for (JSONObject p : list("parents")) {
			set(p, "pwd", md5(p.optString("password")));
			p.remove("password");
		}
		userRoutes();
		childRoutes();
		albumRoutes();
		noticeRoutes();
		schoolRoutes();
	}

	// ---- dispatch ----

	String school(String name, StubServers.Req r) {
		// An unknown route name gives null, not a JSON reply.
		H h = routes.get(name);
		if (h == null) {
			return null;
		}
		JSONObject out = new JSONObject();
		List<Object[]> push;
		// Every handler runs under this lock, so all reads and changes of db, sessions and seq
		// happen one request at a time.
		synchronized (this) {
			try {
				if (!OPEN.contains(name)) {
					// Must run before the handler, which reads r.user as the code of the signed-in
					// parent.
					r.user = signedUser(r);
				}
				// A null result is still written, as JSON null, because set() stores
				// JSONObject.NULL.
				Object res = h.run(r);
				set(out, "message", "success");
				set(out, "result", res);
			} catch (Fail f) {
				set(out, "message", f.getMessage());
			} catch (Exception e) {
				// This covers errors such as a NumberFormatException from num() on a field that is
				// not a number.
				e.printStackTrace();
				set(out, "message", "参数错误");
			}
			// The outbox is copied and cleared inside the lock, so the chat pushes below run
			// without this object's lock held.
			push = new ArrayList<Object[]>(outbox);
			outbox.clear();
		}
		for (Object[] p : push) {
			// Type 101 is the chat server's notice type. For a user who is not connected, the chat
			// server keeps the message until that user's offlineInfo query.
			srv.chat().push((String) p[0], 101, ((String) p[1]).getBytes(StandardCharsets.UTF_8));
		}
		return out.toString();
	}

	/**
	 * Gives the user code behind the ak, once the request's sn matches the signature worked out
	 * from the query string.
	 */
	private String signedUser(StubServers.Req r) {
		String[] s = sessions.get(r.get("ak"));
		if (s == null) {
			throw new Fail("登录已失效，请重新登录");
		}
		// Rebuilds the signed text from the query parameters in the order received, leaving out
		// sn. Example: ak=A&pageIndex=1&sn=X is checked as md5("ak=A&pageIndex=1&sk=SK"), where SK
		// is the sk stored for A. Body parameters are not signed.
		StringBuilder q = new StringBuilder();
		for (String[] p : r.query) {
			if (!p[0].equals("sn")) {
				q.append(q.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
			}
		}
		// With sn missing, this compares against the text "null", which can never equal a
		// 32-character md5 hex.
		if (!md5(q + "&sk=" + s[1]).equalsIgnoreCase(r.get("sn") + "")) {
			throw new Fail("签名错误");
		}
		return s[0];
	}

	/**
	 * Registering a name again replaces its earlier handler.
	 */
	private void on(String name, H h) {
		routes.put(name, h);
	}

	// ---- login, password, personal ----

	private void userRoutes() {
		// The username is the parent's mobile; teachers cannot log in here, because only the
		// parents table is searched.
		on("login", r -> {
			JSONObject p = find("parents", "mobile", r.get("username"));
			if (p == null) {
				throw new Fail("用户不存在");
			}
			// With isVVEnter=yes the password arrives as plain text and is hashed here; otherwise
			// it must already be the md5 hex. Case is ignored either way.
			String pwd = "yes".equals(r.get("isVVEnter")) ? md5(r.get("password")) : r.get("password");
			if (!p.optString("pwd").equalsIgnoreCase(pwd)) {
				throw new Fail("密码错误");
			}
			// Each login makes a fresh ak from the time in nanoseconds, with sk derived from that
			// ak; both go back to the client, which signs later requests with them.
			String ak = md5("ak" + p.optString("code") + System.nanoTime()), sk = md5("sk" + ak);
			sessions.put(ak, new String[] { p.optString("code"), sk });
			return obj("code", p.optString("code"), "name", p.optString("name"), "headPic", p.optString("headPic"),
					"mobile", p.optString("mobile"), "ak", ak, "sk", sk);
		});
		on("user/logout", r -> {
			sessions.remove(r.get("ak"));
			return null;
		});
		// Open route: the six-digit code is printed to standard output instead of sent by SMS, and
		// validateCode() reads it back.
		on("user/sendValidateCode", r -> {
			if (find("parents", "mobile", r.get("mobile")) == null) {
				throw new Fail("该手机号未注册");
			}
			// %06d keeps leading zeros: nextInt returning 4321 gives 004321.
			String code = String.format("%06d", random.nextInt(1000000));
			smsCodes.put(r.get("mobile"), code);
			System.out.println("[stubserver] SMS to " + r.get("mobile") + ": 验证码 " + code);
			return null;
		});
		// The code must match exactly and is used up by a successful reset. The new password is
		// stored lowercased, as given, with no hashing.
		on("user/resetPassword", r -> {
			JSONObject p = find("parents", "mobile", r.get("mobile"));
			String code = smsCodes.get(r.get("mobile"));
			if (p == null || code == null || !code.equals(r.get("validateCode"))) {
				throw new Fail("验证码错误");
			}
			// Removed only after all checks pass, so a wrong code leaves the stored one usable.
			smsCodes.remove(r.get("mobile"));
			set(p, "pwd", r.get("password").toLowerCase());
			return null;
		});
		// The old password is compared with the stored value as it is, so it must be given in the
		// stored form, the md5 hex in any case.
		on("user/changePassword", r -> {
			JSONObject p = person(r.user);
			if (!p.optString("pwd").equalsIgnoreCase(r.get("oldPassword"))) {
				throw new Fail("原密码错误");
			}
			set(p, "pwd", r.get("newPassword").toLowerCase());
			return null;
		});
		on("user/uploadHeadPic", r -> {
			String url = file(r, "headPic");
			set(person(r.user), "headPic", url);
			return url;
		});
		// Open route: the first updates entry with the same packageName wins.
		on("app/version", r -> {
			for (JSONObject u : list("updates")) {
				if (u.optString("packageName").equals(r.get("packageName"))) {
					return obj("versionCode", u.optInt("versionCode"), "versionName", u.optString("versionName"),
							"content", u.optString("content"), "url", u.optString("url"), "forceUpgrade",
							u.optInt("forceUpgrade"));
				}
			}
			throw new Fail("没有该应用的版本信息");
		});
		on("integral/query", r -> obj("integral", person(r.user).optInt("integral")));
		// A streak counts only while the last sign-in was today or yesterday; otherwise 0 is
		// reported, though the stored count stays.
		on("integral/signedDays", r -> {
			JSONObject p = person(r.user);
			String last = p.optString("lastSignedDate");
			boolean going = last.equals(LocalDate.now() + "") || last.equals(LocalDate.now().minusDays(1) + "");
			return obj("signedDays", going ? p.optInt("signedDays") : 0, "lastSignedDate", last);
		});
		// At most one claim per day. Example: last claim yesterday with signedDays 3 gives going
		// 3, days 4 and count 7. No claim yesterday gives days 1 and count 4. Once going reaches
		// 10, count is 10.
		on("integral/receive", r -> {
			JSONObject p = person(r.user);
			String last = p.optString("lastSignedDate");
			if (last.equals(LocalDate.now() + "")) {
				throw new Fail("今天已经领过糖果了，明天再来吧");
			}
			int going = last.equals(LocalDate.now().minusDays(1) + "") ? p.optInt("signedDays") : 0;
			int days = going + 1, count = going >= 10 ? 10 : going + 4; // what the app's sign-in panel promises
			set(p, "signedDays", days);
			set(p, "lastSignedDate", LocalDate.now() + "");
			set(p, "integral", p.optInt("integral") + count);
			arr(p, "integralLog").put(obj("time", now(), "count", count, "reason", "连续签到" + days + "天领糖果"));
			return obj("integral", p.optInt("integral"), "count", count);
		});
		// Newest first, ten per page, with a 1-based pageIndex: pageIndex 2 gives log rows 10 to
		// 19, and pageIndex 0 or below is treated as the first page by page().
		on("integral/list", r -> {
			List<JSONObject> log = each(arr(person(r.user), "integralLog"));
			log.sort((a, b) -> b.optString("time").compareTo(a.optString("time")));
			return page(log, (num(r.get("pageIndex")) - 1) * 10);
		});
	}

	// ---- children and their relatives ----

	private void childRoutes() {
		// One row for each student the user is related to; class and school fields come from that
		// student's classes record.
		on("parent/childList", r -> {
			JSONArray a = new JSONArray();
			for (JSONObject s : list("students")) {
				JSONObject rel = relation(s, r.user);
				if (rel != null) {
					JSONObject c = find("classes", "classCode", s.optString("classCode"));
					a.put(obj("studentCode", s.optString("studentCode"), "studentName", s.optString("studentName"),
							"studentBirthday", s.optString("studentBirthday"), "studentHeadPic",
							s.optString("studentHeadPic"), "classCode", c.optString("classCode"), "className",
							c.optString("className"), "schoolCode", c.optString("schoolCode"), "schoolName",
							c.optString("schoolName"), "isMaster", rel.optInt("isMaster"), "relativeType",
							rel.optInt("relativeType"), "relativeCustomName", rel.optString("relativeCustomName")));
				}
			}
			return a;
		});
		// myClass() fails unless one of the user's children is in the class. Each teacher with an
		// entry for the class gives one row, with privilegeFlag and courseName taken from that
		// entry.
		on("teacher/list", r -> {
			myClass(r, r.get("classCode"));
			JSONArray a = new JSONArray();
			for (JSONObject t : list("teachers")) {
				// teaches() gives the teacher's own entry for this class, or null when the teacher
				// has none.
				JSONObject tc = teaches(t, r.get("classCode"));
				if (tc != null) {
					a.put(obj("teacherCode", t.optString("code"), "name", t.optString("name"), "headPic",
							t.optString("headPic"), "mobile", t.optString("mobile"), "privilegeFlag",
							tc.optInt("privilegeFlag"), "courseName", tc.optString("courseName")));
				}
			}
			return a;
		});
		on("parent/uploadChildHeadPic", r -> {
			JSONObject s = child(r, r.get("studentCode"));
			String url = file(r, "headPic");
			set(s, "studentHeadPic", url);
			return url;
		});
		// Links a mobile to the child as a non-master relative. An unknown mobile creates a new
		// parent with a P id, the default password md5("123456") and a name built from the child's
		// name and the relative word. A parent already linked to this child is refused.
		on("parent/addRelateParent", r -> {
			JSONObject s = child(r, r.get("studentCode"));
			String mobile = r.get("parentMobile"), code;
			int type = num(r.get("relateType"));
			// Requires 11 digits starting with 1; anything else fails before anything is stored.
			if (!mobile.matches("1\\d{10}")) {
				throw new Fail("手机号码格式不正确");
			}
			JSONObject p = find("parents", "mobile", mobile);
			// A new parent gets the mobile, so that number can log in at once with the default
			// password.
			if (p == null) {
				code = "P" + (++seq);
				add("parents", obj("code", code, "name", s.optString("studentName") + "的" + RELATIVES[type],
						"mobile", mobile, "pwd", md5("123456"), "headPic", "", "integral", 0));
			} else if (relation(s, p.optString("code")) != null) {
				throw new Fail("该家长已经绑定过了");
			} else {
				code = p.optString("code");
			}
			arr(s, "parents").put(obj("parentCode", code, "isMaster", 0, "relativeType", type,
					"relativeCustomName", RELATIVES[type]));
			return null;
		});
		// Changes only the calling parent's own relation row. child() has already made sure that
		// row exists.
		on("parent/updateRelativeName", r -> {
			JSONObject rel = relation(child(r, r.get("studentCode")), r.user);
			set(rel, "relativeType", num(r.get("relativeType")));
			set(rel, "relativeCustomName", r.get("relativeName"));
			return null;
		});
		on("student/gps", r -> {
			JSONObject gps = child(r, r.get("studentCode")).optJSONObject("gps");
			if (gps == null) {
				throw new Fail("暂无位置信息");
			}
			return gps;
		});
		// Gives one row for each day of the month that has a leave or a school day. A leave day is
		// type 3 with the leave's range and memo as HTML; when several leaves cover the day, the
		// last one in the list wins. Days that fall outside both cases give no row.
		on("attendance/list", r -> {
			JSONObject s = child(r, r.get("studentCode"));
			YearMonth ym = YearMonth.of(num(r.get("year")), num(r.get("month")));
			LocalDate today = LocalDate.now();
			JSONArray a = new JSONArray();
			// ISO day strings such as beginDay compare correctly as text, so the range test uses
			// compareTo.
			for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) {
				JSONObject leave = null;
				for (JSONObject l : list("leaves")) {
					if (l.optString("studentCode").equals(s.optString("studentCode"))
							&& l.optString("beginDay").compareTo(d + "") <= 0
							&& l.optString("endDay").compareTo(d + "") >= 0) {
						leave = l;
					}
				}
				// Otherwise a made-up record is used for each Monday to Friday among the 31 days
				// ending today, since DayOfWeek orders MONDAY first and SATURDAY is the first day
				// left out.
				if (leave != null) {
					a.put(obj("date", d + "", "type", 3, "title", "请假", "content",
							"<p>" + leave.optString("beginDay") + " 至 " + leave.optString("endDay") + "</p><p>"
									+ html(leave.optString("memo")) + "</p>"));
				} else if (!d.isAfter(today) && d.isAfter(today.minusDays(31))
						&& d.getDayOfWeek().compareTo(DayOfWeek.SATURDAY) < 0) {
					// a school day of the last month: arrived about 07:45, left about 16:35
					String in = String.format("%s 07:%02d:00", d, 40 + d.getDayOfMonth() % 15);
					// For day 12 of the month, arrival is 07:52 (40 + 12 % 15) and departure 16:32
					// (30 + 12 % 10).
					String out = String.format("%s 16:%02d:00", d, 30 + d.getDayOfMonth() % 10);
					JSONArray recs = new JSONArray().put(obj("type", 1, "time", in, "picUrl", db.optString("attendancePic")));
					// The departure record appears only once that time has passed, so today
					// usually has type 1 until the afternoon.
					if (now().compareTo(out) >= 0) {
						recs.put(obj("type", 2, "time", out, "picUrl", db.optString("attendancePic")));
					}
					// type is the number of records, 1 or 2.
					a.put(obj("date", d + "", "type", recs.length(), "records", recs));
				}
			}
			return a;
		});
		on("leave/list", r -> leaves(r, child(r, r.get("studentCode")).optString("studentCode"), null));
		on("leave/classList", r -> leaves(r, null, myClass(r, r.get("classCode")).optString("classCode")));
		// The days are parsed by day(), so a time after a space is dropped; an end before the
		// begin day is refused.
		on("leave/add", r -> {
			child(r, r.get("studentCode"));
			// An unreadable date throws a DateTimeParseException, which school() reports as a
			// parameter error.
			LocalDate begin = day(r.get("beginDay")), end = day(r.get("endDay"));
			if (end.isBefore(begin)) {
				throw new Fail("结束日期不能早于开始日期");
			}
			String id = "L" + (++seq);
			add("leaves", obj("leaveId", id, "studentCode", r.get("studentCode"), "beginDay", begin + "", "endDay",
					end + "", "memo", r.get("memo"), "createTime", now()));
			return obj("leaveId", id);
		});
	}

	/**
	 * Exactly one filter is passed and the other is null; equals(null) is false, so only the
	 * passed filter can match. Class rows also carry the student's code, name and head picture.
	 */
	private JSONArray leaves(StubServers.Req r, String studentCode, String classCode) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject l : list("leaves")) {
			JSONObject s = find("students", "studentCode", l.optString("studentCode"));
			// find() gives the leave's student record, whose class decides the class match.
			if (l.optString("studentCode").equals(studentCode) || s.optString("classCode").equals(classCode)) {
				JSONObject row = obj("leaveId", l.optString("leaveId"), "beginDay", l.optString("beginDay"), "endDay",
						l.optString("endDay"), "memo", l.optString("memo"), "createTime", l.optString("createTime"));
				if (classCode != null) {
					set(row, "studentCode", s.optString("studentCode"));
					set(row, "studentName", s.optString("studentName"));
					set(row, "headPic", s.optString("studentHeadPic"));
				}
				rows.add(row);
			}
		}
		// createTime uses the TIME pattern, so the text order is newest first.
		rows.sort((a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
		return new JSONArray(rows);
	}

	// ---- child and class albums ----

	private void albumRoutes() {
		// The item id passed is a cursor: the page starts just after that item.
		on("childAlbum/list", r -> albumList("childAlbum", "studentCode",
				child(r, r.get("studentCode")).optString("studentCode"), r.get("childAlbumItemId")));
		on("classAlbum/list", r -> albumList("classAlbum", "classCode",
				myClass(r, r.get("classCode")).optString("classCode"), r.get("classAlbumItemId")));
		on("childAlbum/addItem", r -> {
			child(r, r.get("studentCode"));
			int id = ++seq;
			add("childAlbum", obj("id", id, "studentCode", r.get("studentCode"), "title", r.get("title"),
					"uploadTime", now(), "parentCode", r.user, "likedBy", new JSONArray(), "images", new JSONArray()));
			return obj("itemId", id);
		});
		// One handler for images, audio and video. It appends the uploaded file to the item and
		// re-sorts the item's files by sortNum ascending.
		H addFile = r -> {
			JSONObject it = item("childAlbum", r.get("itemId"), r);
			JSONObject img = obj("id", ++seq, "sortNum", num(r.get("sortNum")), "imageUrl", file(r, "itemImage"));
			List<JSONObject> images = each(arr(it, "images"));
			images.add(img);
			// List.sort is stable, so files with equal sortNum keep the order in which they were
			// added.
			images.sort((a, b) -> a.optInt("sortNum") - b.optInt("sortNum"));
			set(it, "images", new JSONArray(images));
			// The reply has a thumbnail URL only when the file is a picture (see imageJson).
			return imageJson(img, it);
		};
		on("childAlbum/addItemImage", addFile);
		on("childAlbum/addItemAudio", addFile);
		on("childAlbum/addItemVideo", addFile);
		on("childAlbum/deleteItem", r -> {
			item("childAlbum", r.get("childAlbumItemId"), r);
			JSONArray a = db.optJSONArray("childAlbum");
			for (int i = 0; i < a.length(); i++) {
				// Ids are stored as numbers, but optString gives their decimal text, so the text
				// parameter can match.
				if (a.optJSONObject(i).optString("id").equals(r.get("childAlbumItemId"))) {
					a.remove(i);
				}
			}
			return "删除成功";
		});
		// imageIds may be repeated in the request; every file whose id is listed is dropped, and
		// the item itself stays.
		on("childAlbum/deleteImage", r -> {
			JSONObject it = item("childAlbum", r.get("childAlbumItemId"), r);
			List<String> ids = r.all(r.params, "imageIds");
			JSONArray left = new JSONArray();
			for (JSONObject img : each(arr(it, "images"))) {
				if (!ids.contains(img.optString("id"))) {
					left.put(img);
				}
			}
			set(it, "images", left);
			return null;
		});
		on("childAlbum/updateItem", r -> {
			set(item("childAlbum", r.get("childAlbumItemId"), r), "title", r.get("title"));
			return null;
		});
		// Each user counts once per item; a repeated like changes nothing and just returns the
		// current count.
		on("childAlbum/like", r -> like(item("childAlbum", r.get("childAlbumItemId"), r), r.user));
		on("classAlbum/like", r -> like(item("classAlbum", r.get("classAlbumItemId"), r), r.user));
		// At most four asks per child per calendar month. Example: used 3 stores 4 and replies
		// prevUsed 3 with status 1; used 4 stores nothing and replies status 0.
		on("classAlbum/askForPhoto", r -> {
			myClass(r, r.get("classCode"));
			String key = child(r, r.get("studentCode")).optString("studentCode") + "@" + YearMonth.now();
			int used = photoAsks.getOrDefault(key, 0);
			if (used < 4) {
				photoAsks.put(key, used + 1);
			}
			return obj("maxOfMonth", 4, "prevUsed", used, "status", used < 4 ? 1 : 0);
		});
		// Posts a class-album item: title and content are joined by a newline, and each uploaded
		// "images" file gets a new id, with no sortNum.
		on("publish/send", r -> {
			myClass(r, r.get("classCode"));
			JSONArray images = new JSONArray();
			for (String url : r.all(r.files, "images")) {
				images.put(obj("id", ++seq, "imageUrl", url));
			}
			add("classAlbum", obj("id", ++seq, "classCode", r.get("classCode"), "title",
					r.get("title") + (r.get("content") == null ? "" : "\n" + r.get("content")), "uploadTime", now(),
					"parentCode", r.user, "likedBy", new JSONArray(), "images", images));
			return null;
		});
	}

	/**
	 * Newest uploadTime first; equal times put the larger id first. Ten items per page, starting
	 * after the item whose id equals after, or from the start when after is null or not found.
	 */
	private Object albumList(String key, String field, String code, String after) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (JSONObject it : list(key)) {
			if (it.optString(field).equals(code)) {
				items.add(it);
			}
		}
		// The id tie-break keeps the order fixed, so an after cursor lands on the same place on
		// each call.
		items.sort((a, b) -> a.optString("uploadTime").equals(b.optString("uploadTime"))
				? b.optInt("id") - a.optInt("id") : b.optString("uploadTime").compareTo(a.optString("uploadTime")));
		int from = 0;
		// There is no break, so if ids repeated, the last match would decide the start.
		for (int i = 0; after != null && i < items.size(); i++) {
			if (items.get(i).optString("id").equals(after)) {
				from = i + 1;
			}
		}
		JSONArray a = new JSONArray();
		// Teacher and parent names come from the item's teacherCode and parentCode; when no record
		// is found they are JSON null.
		for (int i = from; i < items.size() && a.length() < 10; i++) {
			JSONObject it = items.get(i);
			JSONObject t = person(it.optString("teacherCode")), p = person(it.optString("parentCode"));
			JSONArray images = new JSONArray();
			for (JSONObject img : each(arr(it, "images"))) {
				images.put(imageJson(img, it));
			}
			a.put(obj("id", it.optInt("id"), "title", it.optString("title"), "uploadTime", it.optString("uploadTime"),
					"teacherName", t == null ? null : t.optString("name"), "teacherHeadPic",
					t == null ? null : t.optString("headPic"), "parentName", p == null ? null : p.optString("name"),
					"parentHeadPic", p == null ? null : p.optString("headPic"), "isClassAlbum",
					key.equals("classAlbum") ? 1 : 0, "shareLink", srv.baseUrl() + "share/" + key + "/" + it.optInt("id"),
					"likeCount", arr(it, "likedBy").length(), "images", images));
		}
		// An empty page gives null, so result is JSON null, not an empty array.
		return a.length() == 0 ? null : a;
	}

	/**
	 * Pictures (jpg, png, gif, bmp) get a thumbnail URL with _min placed before the last dot:
	 * a/b.jpg becomes a/b_min.jpg. Every other file gets an empty thumbnail URL.
	 */
	private static JSONObject imageJson(JSONObject img, JSONObject it) {
		String url = img.optString("imageUrl");
		String ext = StubServers.ext(url);
		boolean picture = ext.equals("jpg") || ext.equals("png") || ext.equals("gif") || ext.equals("bmp");
		return obj("id", img.optInt("id"), "itemId", it.optInt("id"), "imageUrl", url, "imageThumbUrl",
				picture ? url.substring(0, url.lastIndexOf('.')) + "_min" + url.substring(url.lastIndexOf('.')) : "");
	}

	/**
	 * Finds the album item by id and then checks access. A child-album item needs the user to be
	 * related to its student, and a class-album item needs one of the user's children in its
	 * class. Either check fails with a Fail.
	 */
	private JSONObject item(String key, String id, StubServers.Req r) {
		JSONObject it = find(key, "id", id);
		if (it == null) {
			throw new Fail("该记录不存在");
		}
		// Any key other than childAlbum is treated as a class album.
		if (key.equals("childAlbum")) {
			child(r, it.optString("studentCode"));
		} else {
			myClass(r, it.optString("classCode"));
		}
		return it;
	}

	/**
	 * Changes the item in place and returns the number of distinct likers.
	 */
	private static JSONObject like(JSONObject it, String user) {
		JSONArray likes = arr(it, "likedBy");
		if (!contains(likes, user)) {
			likes.put(user);
		}
		return obj("likeCount", likes.length());
	}

	// ---- notices, reminders ----

	private void noticeRoutes() {
		// For each category, counts the notices that are visible to the user in this school,
		// belong to that category and are not yet read by the user.
		on("notice/typeList", r -> {
			mySchool(r, r.get("schoolCode"));
			JSONArray a = new JSONArray();
			for (JSONObject c : list("noticeCategories")) {
				int unread = 0;
				for (JSONObject n : list("notices")) {
					unread += visible(n, r.user, r.get("schoolCode")) && n.optInt("categoryId") == c.optInt("categoryId")
							&& !contains(arr(n, "readBy"), r.user) ? 1 : 0;
				}
				a.put(obj("categoryId", c.optInt("categoryId"), "categoryName", c.optString("categoryName"),
						"trunkType", c.optInt("trunkType"), "newCount", unread));
			}
			return a;
		});
		// Marks every visible, unread notice of the category as read by the user. categoryId is
		// compared as text.
		on("notice/typeRead", r -> {
			for (JSONObject n : list("notices")) {
				if (visible(n, r.user, r.get("schoolCode")) && n.optString("categoryId").equals(r.get("categoryId"))
						&& !contains(arr(n, "readBy"), r.user)) {
					arr(n, "readBy").put(r.user);
				}
			}
			return null;
		});
		// trunkType is optional and is compared as text with the category's trunkType; rows are
		// newest sendTime first.
		on("notice/list", r -> {
			mySchool(r, r.get("schoolCode"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject n : list("notices")) {
				JSONObject json = noticeJson(n, r.user);
				// The reply's status field is 1 when the user is in readBy.
				if (visible(n, r.user, r.get("schoolCode"))
						&& (r.get("trunkType") == null || json.optString("trunkType").equals(r.get("trunkType")))) {
					rows.add(json);
				}
			}
			rows.sort((a, b) -> b.optString("sendTime").compareTo(a.optString("sendTime")));
			return new JSONArray(rows);
		});
		// The user's own sent notices from every school, read or not, newest first.
		on("notice/sendList", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject n : list("notices")) {
				if (n.optString("sendUserCode").equals(r.user)) {
					rows.add(noticeJson(n, r.user));
				}
			}
			rows.sort((a, b) -> b.optString("sendTime").compareTo(a.optString("sendTime")));
			return new JSONArray(rows);
		});
		// status is JSON text such as {"read":1}. Only read=1 changes anything, and text that is
		// not JSON becomes the parameter-error reply.
		on("notice/updateStatus", r -> {
			JSONObject n = find("notices", "noticeId", r.get("noticeId"));
			if (n == null) {
				throw new Fail("该通知不存在");
			}
			// Does not check that the notice is visible to the user.
			if (new JSONObject(r.get("status")).optInt("read") == 1 && !contains(arr(n, "readBy"), r.user)) {
				arr(n, "readBy").put(r.user);
			}
			return null;
		});
		on("notice/reply", r -> {
			JSONObject n = find("notices", "noticeId", r.get("noticeId"));
			if (n == null) {
				throw new Fail("该通知不存在");
			}
			arr(n, "replies").put(obj("userCode", r.user, "title", r.get("title"), "content", r.get("content"),
					"images", new JSONArray(r.all(r.files, "images")), "time", now()));
			return null;
		});
		// categoryId must name an existing category; targetCodes are user codes of parents or
		// teachers.
		on("notice/send", r -> {
			if (find("noticeCategories", "categoryId", r.get("categoryId")) == null) {
				throw new Fail("通知类别不存在");
			}
			return obj("noticeId", send(r, num(r.get("categoryId")), r.all(r.params, "targetCodes"), null));
		});
		// Uses category 1 and picks the people by mobile instead of by code.
		on("notice/alert", r -> {
			send(r, 1, null, r.all(r.params, "targetMobiles"));
			return null;
		});
	}

	/** Keeps a notice from the user to the given people (codes or mobiles) and pushes it to them by chat (type 101). */
	private String send(StubServers.Req r, int categoryId, List<String> codes, List<String> mobiles) {
		List<JSONObject> to = new ArrayList<JSONObject>();
		// Exactly one of codes and mobiles is non-null in both calls.
		for (String c : codes != null ? codes : mobiles) {
			JSONObject p = codes != null ? person(c) : byMobile(c);
			// One unknown recipient fails the whole send before anything is stored or queued.
			if (p == null) {
				throw new Fail("接收人不存在: " + c);
			}
			to.add(p);
		}
		JSONObject me = person(r.user);
		// The sender's school comes from the class of the last related student in the list, or is
		// empty when the sender has no children.
		String school = "";
		for (JSONObject s : list("students")) {
			if (relation(s, r.user) != null) {
				school = find("classes", "classCode", s.optString("classCode")).optString("schoolCode");
			}
		}
		String id = "N" + (++seq);
		JSONArray targets = new JSONArray();
		JSONObject n = obj("noticeId", id, "schoolCode", school, "categoryId", categoryId, "type", 1, "title",
				r.get("title"), "content", r.get("content"), "sendUserCode", r.user, "sendUserName", me.optString("name"),
				"sendTime", now(), "targets", targets, "readBy", new JSONArray());
		// The notice is stored before targets is filled; targets is the same array object, so the
		// stored notice shows the recipients added below.
		add("notices", n);
		for (JSONObject p : to) {
			targets.put(p.optString("code"));
			// Each recipient gets the notice text with their own status. It is keyed by mobile,
			// the chat user id, and school() pushes it after the lock is released.
			outbox.add(new Object[] { p.optString("mobile"), noticeJson(n, p.optString("code")).toString() });
		}
		return id;
	}

	/**
	 * The school must match; a notice with no targets is for everyone at that school.
	 */
	private boolean visible(JSONObject n, String user, String school) {
		JSONArray t = n.optJSONArray("targets");
		return n.optString("schoolCode").equals(school) && (t == null || t.length() == 0 || contains(t, user));
	}

	/**
	 * Joins the notice with its category. status is 1 when the given user has read it.
	 */
	private JSONObject noticeJson(JSONObject n, String user) {
		JSONObject c = find("noticeCategories", "categoryId", n.optString("categoryId"));
		return obj("noticeId", n.optString("noticeId"), "schoolCode", n.optString("schoolCode"), "trunkType",
				c.optInt("trunkType"), "categoryId", c.optInt("categoryId"), "categoryName",
				c.optString("categoryName"), "type", n.optInt("type"), "title",
				n.optString("title"), "content", n.optString("content"), "sendUserName", n.optString("sendUserName"),
				"sendTime", n.optString("sendTime"), "status", contains(arr(n, "readBy"), user) ? 1 : 0);
	}

	// ---- adverts, cameras ----

	private void schoolRoutes() {
		// Adverts of the requested school, once mySchool() has checked that one of the user's
		// children attends it.
		on("advert/list", r -> {
			mySchool(r, r.get("schoolCode"));
			JSONArray a = new JSONArray();
			for (JSONObject ad : list("adverts")) {
				if (ad.optString("schoolCode").equals(r.get("schoolCode"))) {
					a.put(obj("imageUrl", ad.optString("imageUrl"), "title", ad.optString("title"), "linkUrl",
							ad.optString("linkUrl")));
				}
			}
			return a;
		});
		// onlineStatus is passed through as stored; the player treats 1 as online.
		on("camera/list", r -> {
			myClass(r, r.get("classCode"));
			JSONArray cams = new JSONArray();
			for (JSONObject c : list("cameras")) {
				if (c.optString("classCode").equals(r.get("classCode"))) {
					cams.put(obj("cameraId", c.optString("cameraId"), "cameraName", c.optString("cameraName"),
							"deviceSerial", c.optString("deviceSerial"), "picUrl", c.optString("picUrl"), "onlineStatus",
							c.optInt("onlineStatus")));
				}
			}
			return cams;
		});
	}

	// ---- AppGetApi (form POST, answers {"statu":0|1,"message":..}) ----

	synchronized String appGetApi(StubServers.Req r) {
		// Not signed and takes no ak; identity is only the parentCode field, checked against the
		// student's relations for methodType 1. The answer uses statu 0 for success and 1 for
		// failure.
		JSONObject s = find("students", "studentCode", r.get("studentCode"));
		if (s == null) {
			return obj("statu", 1, "message", "学生不存在").toString();
		}
		// methodType 5 reports only whether the student's cameraOn flag is set.
		if ("5".equals(r.get("methodType"))) {
			boolean on = s.optBoolean("cameraOn");
			return obj("statu", on ? 0 : 1, "message", on ? "正常" : "未开通").toString();
		}
		if (!"1".equals(r.get("methodType"))) {
			return obj("statu", 1, "message", "未知的操作").toString();
		}
		// The parent must be related to the student before any picture is copied.
		if (relation(s, r.get("parentCode")) == null) {
			return obj("statu", 1, "message", "没有该学生的权限").toString();
		}
		// keep class-album pictures of the child's class in the child's album
		List<String> ids = Arrays.asList((r.get("imageList") + "").split(","));
		// imageList holds comma-separated ids; a missing list becomes the text "null", which
		// matches no id.
		JSONArray images = new JSONArray();
		for (JSONObject it : list("classAlbum")) {
			for (JSONObject img : each(arr(it, "images"))) {
				// Copies only pictures from the child's own class. Each copy gets a new id but
				// keeps the same URL.
				if (it.optString("classCode").equals(s.optString("classCode")) && ids.contains(img.optString("id"))) {
					images.put(obj("id", ++seq, "imageUrl", img.optString("imageUrl")));
				}
			}
		}
		// When no listed id matched, nothing is stored.
		if (images.length() == 0) {
			return obj("statu", 1, "message", "图片不存在").toString();
		}
		// The copies become one new child-album item under the given title and parent.
		add("childAlbum", obj("id", ++seq, "studentCode", s.optString("studentCode"), "title", r.get("title"),
				"uploadTime", now(), "parentCode", r.get("parentCode"), "likedBy", new JSONArray(), "images", images));
		return obj("statu", 0, "message", "正常").toString();
	}

	// ---- chat server callbacks (user id = mobile, password = user code) ----

	synchronized boolean checkChatLogin(String userId, String password) {
		// Chat logins use the mobile as user id and the user code as password; teachers can log in
		// too, through byMobile.
		JSONObject p = byMobile(userId);
		return p != null && p.optString("code").equals(password);
	}

	/**
	 * The group id is a class code; an unknown class gives null. Members are the mobiles of the
	 * class's teachers, then those of every parent related to a student in the class. A parent
	 * mobile already listed is not added again.
	 */
	synchronized List<String> groupMembers(String groupId) {
		if (find("classes", "classCode", groupId) == null) {
			return null;
		}
		List<String> m = new ArrayList<String>();
		for (JSONObject t : list("teachers")) {
			if (teaches(t, groupId) != null) {
				m.add(t.optString("mobile"));
			}
		}
		for (JSONObject s : list("students")) {
			// Only students of this class give their parents; other students loop over an empty
			// list.
			for (JSONObject rel : s.optString("classCode").equals(groupId) ? each(arr(s, "parents"))
					: new ArrayList<JSONObject>()) {
				String mobile = person(rel.optString("parentCode")).optString("mobile");
				if (!m.contains(mobile)) {
					m.add(mobile);
				}
			}
		}
		return m;
	}

	/**
	 * Has no targets and no sendUserCode, so everyone at SCH01 sees it in category 1 and it is in
	 * nobody's sendList. It is not pushed by chat.
	 */
	synchronized void addReminder(String title, int daysAgo) {
		add("notices", obj("noticeId", "N" + (++seq), "schoolCode", "SCH01", "categoryId", 1, "type", 1, "title", title,
				"content", title, "sendUserName", "园长办公室", "sendTime", LocalDateTime.now().minusDays(daysAgo).format(TIME),
				"readBy", new JSONArray()));
	}

	/**
	 * The last code sent to that mobile that has not been used, or null.
	 */
	synchronized String validateCode(String mobile) {
		return smsCodes.get(mobile);
	}

	/**
	 * A new array holding the table's rows. A missing table is first added to db empty, through
	 * arr().
	 */
	synchronized JSONArray table(String key) {
		return new JSONArray(each(arr(db, key)));
	}

	// ---- lookups ----

	private JSONObject person(String code) {
		// Parents are searched first, so a parent and a teacher with the same code give the
		// parent.
		JSONObject p = find("parents", "code", code);
		return p != null ? p : find("teachers", "code", code);
	}

	private JSONObject byMobile(String mobile) {
		JSONObject p = find("parents", "mobile", mobile);
		return p != null ? p : find("teachers", "mobile", mobile);
	}

	/**
	 * The student's parents entry for this parent code, or null when they are not related.
	 */
	private JSONObject relation(JSONObject s, String parentCode) {
		for (JSONObject rel : each(arr(s, "parents"))) {
			if (rel.optString("parentCode").equals(parentCode)) {
				return rel;
			}
		}
		return null;
	}

	/**
	 * The same message is given whether the student is missing or not related to the user.
	 */
	private JSONObject child(StubServers.Req r, String code) {
		JSONObject s = find("students", "studentCode", code);
		if (s == null || relation(s, r.user) == null) {
			throw new Fail("没有找到该学生");
		}
		return s;
	}

	/** The class, if one of the user's children is in it. */
	private JSONObject myClass(StubServers.Req r, String classCode) {
		// Returns the classes record, which may be null if no record has that code.
		for (JSONObject s : list("students")) {
			if (s.optString("classCode").equals(classCode) && relation(s, r.user) != null) {
				return find("classes", "classCode", classCode);
			}
		}
		throw new Fail("没有该班级的权限");
	}

	/**
	 * Passes if any class of the school holds one of the user's children; each class whose check
	 * fails is caught and the next one tried.
	 */
	private void mySchool(StubServers.Req r, String schoolCode) {
		for (JSONObject c : list("classes")) {
			if (c.optString("schoolCode").equals(schoolCode)) {
				try {
					myClass(r, c.optString("classCode"));
					return;
				} catch (Fail f) {
					// another class of the school
				}
			}
		}
		throw new Fail("没有该学校的权限");
	}

	/**
	 * The teacher's entry for that class, holding privilegeFlag and courseName, or null.
	 */
	private static JSONObject teaches(JSONObject teacher, String classCode) {
		for (JSONObject c : each(arr(teacher, "classes"))) {
			if (c.optString("classCode").equals(classCode)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The first uploaded file under that field name, as the URL r.files holds for it; none fails
	 * the request.
	 */
	private static String file(StubServers.Req r, String name) {
		List<String> f = r.all(r.files, name);
		if (f.isEmpty()) {
			throw new Fail("没有收到文件");
		}
		return f.get(0);
	}

	// ---- JSON and value helpers ----

	private List<JSONObject> list(String key) {
		return each(arr(db, key));
	}

	/**
	 * Gives the first match only. optString turns numbers into text and a missing field into "",
	 * so a null value never matches.
	 */
	private JSONObject find(String key, String field, String value) {
		for (JSONObject o : list(key)) {
			if (o.optString(field).equals(value)) {
				return o;
			}
		}
		return null;
	}

	private void add(String key, JSONObject o) {
		arr(db, key).put(o);
	}

	/**
	 * A key that is missing or not an array gets a new empty array stored in o, so puts on the
	 * result always persist in o.
	 */
	private static JSONArray arr(JSONObject o, String key) {
		if (o.optJSONArray(key) == null) {
			set(o, key, new JSONArray());
		}
		return o.optJSONArray(key);
	}

	/**
	 * Elements that are not objects come out as null.
	 */
	private static List<JSONObject> each(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	/**
	 * A negative start counts as 0; at most ten rows.
	 */
	private static JSONArray page(List<JSONObject> rows, int from) {
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, from); i < rows.size() && a.length() < 10; i++) {
			a.put(rows.get(i));
		}
		return a;
	}

	/**
	 * Compares as text, so a number element matches its decimal string.
	 */
	private static boolean contains(JSONArray a, String value) {
		for (int i = 0; i < a.length(); i++) {
			if (a.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Arguments alternate key, value; an odd count throws on the last key, which has no value.
	 */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			set(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	private static void set(JSONObject o, String key, Object value) {
		try {
			// In org.json, put with a null value removes the key, so null is stored as
			// JSONObject.NULL to keep the key with a JSON null.
			o.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Surrounding spaces are allowed; null or a non-number throws, which school() reports as a
	 * parameter error.
	 */
	private static int num(String s) {
		return Integer.parseInt(s.trim());
	}

	/**
	 * Keeps only the part before the first space, so a time is ignored; y-M-d also accepts
	 * single-digit months and days.
	 */
	private static LocalDate day(String s) {
		return LocalDate.parse(s.trim().split(" ")[0], DateTimeFormatter.ofPattern("y-M-d"));
	}

	/**
	 * Local time in the TIME pattern, so it compares correctly with stored times as text.
	 */
	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/**
	 * & is replaced first; done later, it would also turn the & of the new &lt; and &gt; into
	 * &amp;.
	 */
	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The digest is read as a positive BigInteger and printed as lowercase hex, padded to 32
	 * digits, so leading zero bytes are kept.
	 */
	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			// A digest whose first byte is 0x0f still starts with 0f, because %032x pads the
			// dropped zero back in.
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
