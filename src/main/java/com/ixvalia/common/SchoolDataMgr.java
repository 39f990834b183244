/*
 * Turns school API calls and the user's SQLite tables into result maps for the task service. A
 * request is signed by makeParams, then sent through send, post or getArray. Result is 0 on
 * success and 6 on failure, usually with ErrMsg for display; list tasks use 5 when nothing comes
 * back. Notices and class album pages are first copied into local tables and then paged out of
 * them with the SQL LIMIT clause. State is shared through SharedPreferences (CurUserInfo, ak, sk,
 * ChildArray) and the static paths in Common_Define, which saveUserData sets through initAllPaths
 * before any user path is used.
 */
package com.ixvalia.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalmerio.chat.ChatDataMgr;
import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.model.AdvertInfo;
import com.zalmerio.framework.model.PictureInfo;
import com.zalmerio.framework.model.ResFileInfo;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.utils.MyFileHelper;
import com.zalmerio.framework.utils.MyTimeHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.models.CalendarInfo;
import com.ixvalia.common.models.CalendarSubInfo;
import com.ixvalia.common.models.ContactInfo;
import com.ixvalia.common.models.GroupInfo;
import com.ixvalia.common.models.NoticeInfo;
import com.ixvalia.common.models.NoticeTypeInfo;
import com.ixvalia.common.models.QingJiaInfo;
import com.ixvalia.common.models.StudentInfo;
import com.ixvalia.common.models.XiangCeResInfo;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.videogo.openapi.bean.EZCameraInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data layer of the school apps: the school tables of the user's database, the school API
 * (signed with ts/ak/sn) and the tasks the common task service runs. The app's data manager
 * extends it with its own tables and tasks.
 */
public abstract class SchoolDataMgr extends ChatDataMgr {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".SchoolDataMgr";

	/**
	 * Separate ids keep the upload progress notification and the notice notification from
	 * replacing each other.
	 */
	private static final int ACTION_NOTIFY_ID = 1001;
	private static final int NOTICE_NOTIFY_ID = 1002;
	/**
	 * Rows per page for both the notice query and the class album query.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Column list shared by every album table. ID is the primary key, so storing the same item
	 * again through replace overwrites its row.
	 */
	private static final String ALBUM_COLUMNS = " (ID TEXT PRIMARY KEY, BindCode TEXT, Content TEXT,"
			+ " CreateTime TEXT, UserCode TEXT, UserName TEXT, AddUserCode TEXT, AddUserName TEXT,"
			+ " UserHead TEXT, OpenFlag INTEGER, ShareLink TEXT, GoodCount INTEGER, FileList TEXT, Remark TEXT)";

	/**
	 * One HttpUtils serves every synchronous request of this manager.
	 */
	protected HttpUtils mHttpUtils = new HttpUtils();

	/**
	 * Holds the progress notification that is showing, or null when none is. updateActionPercent
	 * reuses it so only the icon, title, text and progress change.
	 */
	private Notification.Builder actionBuilder;

	public abstract void initAllTables(boolean needInit);

	/**
	 * initCommonTables calls this on every run, not only when tables are rebuilt.
	 */
	protected abstract void createSchoolTable();

	protected abstract void deleteSchoolTable();

	/************************************* 通用 *************************************/
	protected SharedPreferences sp() {
		// Reads the default preferences through the service context held by the base class.
		return MyUtils.getSharedPreference(service);
	}

	/**
	 * newResult(6) gives {Result=6}; callers add ErrMsg, List and the other keys they need.
	 */
	protected static Map<String, Object> newResult(int res) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("Result", res);
		return result;
	}

	/** Query params ts, ak, the given name/value pairs, then sn = md5(those + "&sk=" + sk). */
	protected RequestParams makeParams(String... query) {
		String ts = System.currentTimeMillis() / 1000 + "";
		String ak = sp().getString("ak", "");
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("ts", ts);
		params.addQueryStringParameter("ak", ak);
		String queryString = "ts=" + ts + "&ak=" + ak;
		// Pairs are read two at a time, and an odd trailing element is ignored. For example,
		// makeParams("classCode", "C1") sends ts, ak, classCode and sn, with sn =
		// md5("ts=<ts>&ak=<ak>&classCode=C1&sk=<sk>").
		for (int i = 0; i + 1 < query.length; i += 2) {
			params.addQueryStringParameter(query[i], query[i + 1]);
			queryString += "&" + query[i] + "=" + query[i + 1];
		}
		// Only query pairs enter the signature; parameters added later through body() are not part
		// of sn.
		params.addQueryStringParameter("sn",
				MyUtils.getMd5Value(queryString + "&sk=" + sp().getString("sk", "")));
		return params;
	}

	protected JSONObject send(HttpRequest.HttpMethod method, String api, RequestParams params)
			throws Exception {
		// The full address is SERVICE_API_PATH plus api. A reply that is not a JSON object makes
		// the constructor throw, and every caller treats that as a failure.
		String response = mHttpUtils.sendSync(method, Common_Define.SERVICE_API_PATH + api, params)
				.readString();
		MyLogger.d(DEBUG, TAG, api + ", response=" + response);
		return new JSONObject(response);
	}

	protected static boolean isSuccess(JSONObject root) {
		// A reply without "message" gives "", which counts as failure; the comparison ignores
		// case.
		return "success".equalsIgnoreCase(root.optString("message"));
	}

	/** POSTs the body pairs; Result 0 with okMsg, or 6 with the server's message. */
	private Map<String, Object> post(String api, String okMsg, RequestParams params) {
		// Starts as a failure with the network message, so an exception thrown by send leaves
		// exactly this map.
		Map<String, Object> result = newResult(6);
		result.put("ErrMsg", "网络不给力, 请重试~");
		try {
			JSONObject root = send(HttpRequest.HttpMethod.POST, api, params);
			if (isSuccess(root)) {
				result.put("Result", 0);
				result.put("ErrMsg", okMsg);
				// Success replaces ErrMsg with okMsg and stores the server's "result" under Data;
				// opt gives null when the server sent none.
				result.put("Data", root.opt("result"));
			} else {
				// A server-side failure keeps Result 6 but shows the server's own message.
				result.put("ErrMsg", root.optString("message"));
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	private RequestParams body(RequestParams params, String... pairs) {
		// Adds the pairs to params and returns the same object, so calls chain as
		// body(makeParams(), ...); an odd trailing element is ignored.
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			params.addBodyParameter(pairs[i], pairs[i + 1]);
		}
		return params;
	}

	/** The result array of a GET, or null when the call fails. */
	private JSONArray getArray(String api, String... query) throws Exception {
		JSONObject root = send(HttpRequest.HttpMethod.GET, api, makeParams(query));
		// null tells callers that the server refused; they then keep Result 6.
		if (!isSuccess(root)) {
			return null;
		}
		JSONArray array = root.optJSONArray("result");
		// A success without a "result" array gives an empty array, which callers report as Result
		// 5.
		return array == null ? new JSONArray() : array;
	}

	public String getJSONString(JSONObject jsonObject, String key) {
		// A null object, a missing key or a JSON null all give ""; other values give their string
		// form, so 5 becomes "5".
		return jsonObject == null || jsonObject.isNull(key) ? "" : jsonObject.opt(key) + "";
	}

	private String curChildString(String key) {
		try {
			// Reads a field of the selected child; missing prefs or a missing key give "".
			return new JSONObject(sp().getString("CurChildInfo", "")).getString(key);
		} catch (Exception e) {
			return "";
		}
	}

	private static String fileName(String url) {
		// Takes the text after the last '/', so ".../img/a.jpg" gives "a.jpg"; with no '/' the
		// whole string is returned.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/************************************* 目录与用户 *************************************/
	public void initAllPaths(String userCode) {
		// For userCode "U1", USER_DATA_PATH becomes APP_PATH + "/U1" and USER_DATA_HEAD becomes
		// APP_PATH_SD + "/U1/head"; the cache subdirectories nest under USER_DATA_CACHE.
		String sdPath = Common_Define.APP_PATH_SD + "/" + userCode;
		Common_Define.USER_DATA_PATH = Common_Define.APP_PATH + "/" + userCode;
		Common_Define.USER_DATA_HEAD = sdPath + "/head";
		Common_Define.USER_DATA_CHAT = sdPath + "/chat";
		Common_Define.USER_DATA_XIANGCE = sdPath + "/xiangce";
		Common_Define.USER_DATA_ICON = sdPath + "/icon";
		Common_Define.USER_DATA_CACHE = sdPath + "/cache";
		Common_Define.USER_DATA_CACHE_CHAT = Common_Define.USER_DATA_CACHE + "/chat";
		Common_Define.USER_DATA_CACHE_XIANGCE = Common_Define.USER_DATA_CACHE + "/xiangce";
		Common_Define.USER_DATA_CACHE_NOTICE = Common_Define.USER_DATA_CACHE + "/notice";
		makeDirs();
	}

	private void makeDirs() {
		// USER_DATA_CACHE is not listed on its own, but mkdirs on its subdirectories creates it as
		// well; the mkdirs results are not checked.
		String[] dirs = { Common_Define.USER_DATA_PATH, Common_Define.USER_DATA_HEAD,
				Common_Define.USER_DATA_CHAT, Common_Define.USER_DATA_XIANGCE, Common_Define.USER_DATA_ICON,
				Common_Define.USER_DATA_CACHE_CHAT, Common_Define.USER_DATA_CACHE_XIANGCE,
				Common_Define.USER_DATA_CACHE_NOTICE };
		for (String dir : dirs) {
			new File(dir).mkdirs();
		}
	}

	/** Keeps the logged-in user: CurUserInfo (with Password and Integral) and the single keys. */
	public void saveUserData(String loginID, String password, JSONObject userInfo, boolean needInit) {
		try {
			SharedPreferences preference = sp();
			String userCode = userInfo.getString("UserCode");
			// The stored Integral carries over only when the same UserCode logs in again and
			// needInit is false; a new user or a re-init starts from 0.
			int integral = 0;
			try {
				JSONObject oldInfo = new JSONObject(preference.getString("CurUserInfo", ""));
				if (!needInit && userCode.equals(oldInfo.optString("UserCode"))) {
					integral = oldInfo.optInt("Integral");
				}
			} catch (Exception e) {
				// 首次登录
			}
			userInfo.put("LoginID", loginID);
			// Password is stored alongside LoginID because WelcomeActivity reads both from
			// CurUserInfo for auto login.
			userInfo.put("Password", password);
			userInfo.put("Integral", integral);

			// This must run before the commit below, because the Database entry is built from
			// USER_DATA_PATH, which is set here.
			initAllPaths(userCode);
			Common_Define.CHAT_LOGIN_ID = userInfo.getString("UserMobile");

			// All keys go in one commit. A missing key throws before commit, so nothing is stored,
			// but the paths and CHAT_LOGIN_ID are already changed by then.
			preference.edit().putString("CurUserInfo", userInfo.toString())
					.putString("UserCode", userCode)
					.putString("UserName", userInfo.getString("UserName"))
					.putString("UserMobile", userInfo.getString("UserMobile"))
					.putInt("UserType", userInfo.getInt("UserType"))
					.putString("HeadImageUrl", userInfo.getString("HeadImageUrl"))
					.putString("ak", userInfo.getString("ak"))
					.putString("sk", userInfo.getString("sk"))
					.putString("Database", Common_Define.USER_DATA_PATH + "/Database.db")
					.putString("LoginChatID", Common_Define.CHAT_LOGIN_ID)
					.putBoolean("AutoLogin", true).commit();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	private void updateCurUserInfo(String key, Object value) {
		// A read-modify-write of one key of CurUserInfo; when CurUserInfo is missing or
		// unparsable, the exception is logged and nothing is written.
		try {
			JSONObject curUserInfo = new JSONObject(sp().getString("CurUserInfo", ""));
			curUserInfo.put(key, value);
			sp().edit().putString("CurUserInfo", curUserInfo.toString()).commit();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	/************************************* 数据表 *************************************/
	public void initCommonTables(boolean needInit) {
		// needInit drops the four school tables so they are recreated empty below; without it,
		// their rows survive.
		if (needInit) {
			deleteTable("GroupTable");
			deleteTable("NoticeTable");
			deleteTable("NoticeTypeTable");
			deleteTable("XiangCe_Class");
		}
		initChatTables(needInit);
		// 学校表在首次登录时才会重建, 这里保证它们存在
		createSchoolTable();
		// IF NOT EXISTS lets this method run on every start without losing data.
		db.execSQL("CREATE TABLE IF NOT EXISTS GroupTable (GroupID TEXT PRIMARY KEY, Name TEXT,"
				+ " Type INTEGER, Owner TEXT, Status INTEGER, MyName TEXT, Remark TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS NoticeTable (ID TEXT PRIMARY KEY, SchoolCode TEXT,"
				+ " TrunkType INTEGER, CategoryID TEXT, CategoryName TEXT, Type INTEGER, Title TEXT,"
				+ " Content TEXT, SendUserName TEXT, CreateTime TEXT, Status INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS NoticeTypeTable (ID TEXT PRIMARY KEY, Name TEXT,"
				+ " TrunkType INTEGER, NewMsgCnt INTEGER)");
		createXiangCeTable("XiangCe_Class");
	}

	public void createContactTable() {
		// ContactTable1 has no primary key, which is why addContactInfo deletes matching rows
		// before it inserts.
		db.execSQL("CREATE TABLE IF NOT EXISTS ContactTable1 (UserCode TEXT, Name TEXT, UserType INTEGER,"
				+ " Sex TEXT, HeadImgUrl TEXT, Birthday TEXT, Telephone TEXT, Signature TEXT, ShortPhone TEXT,"
				+ " ClassCode TEXT, ClassName TEXT, GradeCode TEXT, GradeName TEXT, DepartmentName TEXT,"
				+ " SchoolCode TEXT, SchoolName TEXT, Work TEXT, Remark TEXT, SortLetter TEXT)");
	}

	public void deleteContactTable() {
		deleteTable("ContactTable1");
	}

	public void createStudentTable(String tableName) {
		// addStudentInfo always writes to "StudentTable", which relies on UserCode being the
		// primary key so that replace overwrites a student.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (UserCode TEXT PRIMARY KEY, Name TEXT,"
				+ " Sex TEXT, HeadImgUrl TEXT, Birthday TEXT, Telephone TEXT, Signature TEXT, YktNum TEXT,"
				+ " WatchSN TEXT, WatchPhone TEXT, ClassCode TEXT, ClassName TEXT, GradeCode TEXT,"
				+ " GradeName TEXT, SchoolCode TEXT, SchoolName TEXT, FlowerCount INTEGER,"
				+ " StarCount INTEGER, Integral INTEGER, Memo TEXT, Remark TEXT)");
	}

	public void createXiangCeTable(String tableName) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + ALBUM_COLUMNS);
	}

	private static ContentValues values(Object... pairs) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// Every value is stored as its string form, so 3 becomes "3", and null stays null.
			// SQLite converts numeric text back to integers in INTEGER columns.
			cv.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1] + "");
		}
		return cv;
	}

	private void replace(String table, ContentValues cv) {
		try {
			// Any conflict on the primary key replaces the old row; errors are only logged, so
			// callers never learn that a write failed.
			db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	private static String col(Cursor cr, String name) {
		String value = cr.getString(cr.getColumnIndex(name));
		// A NULL column reads as "", so models never hold null strings.
		return value == null ? "" : value;
	}

	private static int intCol(Cursor cr, String name) {
		// Cursor.getInt returns 0 for NULL, so missing counts read as 0.
		return cr.getInt(cr.getColumnIndex(name));
	}

	// 联系人
	public void addContactInfo(String userCode, String name, int userType, String sex, String headImgUrl,
			String birthday, String telephone, String signature, String shortPhone, String classCode,
			String className, String gradeCode, String gradeName, String departmentName, String schoolCode,
			String schoolName, String work, String remark) {
		try {
			// Deleting the same UserCode and Remark first keeps one row per contact and group,
			// since the table has no key.
			db.delete("ContactTable1", "UserCode=? AND Remark=?", new String[] { userCode, remark });
			db.insert("ContactTable1", null, values("UserCode", userCode, "Name", name, "UserType", userType,
					"Sex", sex, "HeadImgUrl", headImgUrl, "Birthday", birthday, "Telephone", telephone,
					"Signature", signature, "ShortPhone", shortPhone, "ClassCode", classCode, "ClassName",
					className, "GradeCode", gradeCode, "GradeName", gradeName, "DepartmentName",
					departmentName, "SchoolCode", schoolCode, "SchoolName", schoolName, "Work", work,
					"Remark", remark, "SortLetter", name));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	public ContactInfo parseContactInfo(Cursor cr) {
		// Only seven columns reach ContactInfo; the others are stored but not read back here.
		return new ContactInfo(col(cr, "UserCode"), col(cr, "Name"), intCol(cr, "UserType"),
				col(cr, "HeadImgUrl"), col(cr, "Telephone"), col(cr, "SchoolName"), col(cr, "Work"));
	}

	// 学生
	public void addStudentInfo(String userCode, String name, String sex, String headImgUrl, String birthday,
			String telephone, String signature, String yktNum, String watchSN, String watchPhone,
			String classCode, String className, String gradeCode, String gradeName, String schoolCode,
			String schoolName, int flowerCount, int starCount, int integral, String memo, String remark) {
		replace("StudentTable", values("UserCode", userCode, "Name", name, "Sex", sex, "HeadImgUrl",
				headImgUrl, "Birthday", birthday, "Telephone", telephone, "Signature", signature, "YktNum",
				yktNum, "WatchSN", watchSN, "WatchPhone", watchPhone, "ClassCode", classCode, "ClassName",
				className, "GradeCode", gradeCode, "GradeName", gradeName, "SchoolCode", schoolCode,
				"SchoolName", schoolName, "FlowerCount", flowerCount, "StarCount", starCount, "Integral",
				integral, "Memo", memo, "Remark", remark));
	}

	public StudentInfo parseStudentInfo(Cursor cr) {
		StudentInfo info = new StudentInfo();
		info.setID(col(cr, "UserCode"));
		info.setName(col(cr, "Name"));
		info.setHeadImgUrl(col(cr, "HeadImgUrl"));
		info.setBirthday(col(cr, "Birthday"));
		info.setWatchSN(col(cr, "WatchSN"));
		info.setWatchPhone(col(cr, "WatchPhone"));
		info.setClassCode(col(cr, "ClassCode"));
		info.setClassName(col(cr, "ClassName"));
		info.setSchoolCode(col(cr, "SchoolCode"));
		info.setSchoolName(col(cr, "SchoolName"));
		info.setFlowerCount(intCol(cr, "FlowerCount"));
		info.setStarCount(intCol(cr, "StarCount"));
		info.setIntegral(intCol(cr, "Integral"));
		info.setRemark(col(cr, "Remark"));
		return info;
	}

	// 群组(班级聊天)
	public void addGroupInfo(String groupID, String name, int type, String owner, int status, String myName,
			String remark) {
		replace("GroupTable", values("GroupID", groupID, "Name", name, "Type", type, "Owner", owner, "Status",
				status, "MyName", myName, "Remark", remark));
	}

	public GroupInfo getGroupInfo(String groupID) {
		// Returns null when the group is not stored or the query fails.
		GroupInfo info = null;
		try {
			Cursor cr = db.query("GroupTable", null, "GroupID=?", new String[] { groupID }, null, null, null);
			if (cr.moveToFirst()) {
				info = new GroupInfo(col(cr, "Name"), col(cr, "MyName"));
			}
			cr.close();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return info;
	}

	// 相册: ID = "<bindCode>:<itemId>", files kept as JSON
	public void addXiangCeInfo(String tableName, String bindCode, XiangCeResInfo info, String remark) {
		try {
			// The file list is serialised as a JSON array in the FileList column, and
			// parseXiangCeResInfo reads it back field by field.
			JSONArray files = new JSONArray();
			for (ResFileInfo file : info.getFileList()) {
				files.put(new JSONObject().put("ID", file.getID()).put("FileUrl", file.getFileUrl())
						.put("FileName", file.getFileName()).put("CacheFile", file.getCacheFile())
						.put("ThumbUrl", file.getThumbUrl()).put("ThumbFile", file.getThumbFile())
						.put("Type", file.getType()).put("ShowFileName", file.getShowFileName())
						.put("Description", file.getDescription()).put("ResID", file.getResID()));
			}
			// The row ID joins bindCode and item ID, so item "57" of class "C1" is stored as
			// "C1:57" and the same item can exist once per album.
			replace(tableName, values("ID", bindCode + ":" + info.getID(), "BindCode", bindCode, "Content",
					info.getContent(), "CreateTime", info.getCreateTime(), "UserCode", info.getUserCode(),
					"UserName", info.getUserName(), "AddUserCode", info.getAddUserCode(), "AddUserName",
					info.getAddUserName(), "UserHead", info.getUserHead(), "OpenFlag", info.getOpenFlag(),
					"ShareLink", info.getShareLink(), "GoodCount", info.getGoodCount(), "FileList",
					files.toString(), "Remark", remark));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
	}

	public XiangCeResInfo parseXiangCeResInfo(Cursor cr) {
		XiangCeResInfo info = new XiangCeResInfo();
		// The ID read back is the full composite, such as "C1:57"; callers strip the part before
		// ':' when they talk to the server.
		info.setID(col(cr, "ID"));
		info.setContent(col(cr, "Content"));
		info.setCreateTime(col(cr, "CreateTime"));
		info.setUserCode(col(cr, "UserCode"));
		info.setUserName(col(cr, "UserName"));
		info.setAddUserCode(col(cr, "AddUserCode"));
		info.setAddUserName(col(cr, "AddUserName"));
		info.setUserHead(col(cr, "UserHead"));
		info.setOpenFlag(intCol(cr, "OpenFlag"));
		info.setShareLink(col(cr, "ShareLink"));
		info.setGoodCount(intCol(cr, "GoodCount"));
		try {
			JSONArray files = new JSONArray(col(cr, "FileList"));
			for (int i = 0; i < files.length(); i++) {
				JSONObject o = files.getJSONObject(i);
				ResFileInfo file = new ResFileInfo();
				file.setID(o.optString("ID"));
				file.setFileUrl(o.optString("FileUrl"));
				file.setFileName(o.optString("FileName"));
				file.setCacheFile(o.optString("CacheFile"));
				file.setThumbUrl(o.optString("ThumbUrl"));
				file.setThumbFile(o.optString("ThumbFile"));
				file.setType(o.optInt("Type"));
				file.setShowFileName(o.optString("ShowFileName"));
				file.setDescription(o.optString("Description"));
				file.setResID(o.optString("ResID"));
				info.addFile(file);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return info;
	}

	/************************************* 文件与通知栏 *************************************/
	public void downloadFileAsync(final String url, final String path) {
		// Blank URLs, "Local:" placeholders and paths that already exist are skipped, so each file
		// is downloaded at most once while it stays on disk.
		if (MyUtils.isBlank(url) || url.startsWith("Local:") || new File(path).exists()) {
			return;
		}
		// Each file gets its own thread, and no result reaches the caller.
		new Thread() {
			@Override
			public void run() {
				saveFile(url, path);
			}
		}.start();
	}

	/** Copies a local file or downloads a URL to path (through a temp file of this thread's own). */
	private boolean saveFile(String src, String path) {
		// The temp name holds the thread id, so two threads saving the same path write different
		// files. For example, thread 12 saving "/x/a.jpg" writes "/x/a.jpg.12.tmp".
		File tmp = new File(path + "." + Thread.currentThread().getId() + ".tmp");
		try {
			tmp.getParentFile().mkdirs();
			// An existing local file is copied; anything else is opened as a URL.
			InputStream in = new File(src).exists() ? new FileInputStream(src) : new URL(src).openStream();
			OutputStream out = new FileOutputStream(tmp);
			MyFileHelper.copy(in, out);
			out.close();
			// The file appears under its final name only through this rename, so a partly written
			// download is never seen at path.
			return tmp.renameTo(new File(path));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			// On failure the temp file is removed and false is returned.
			tmp.delete();
			return false;
		}
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** An ongoing notification with a progress bar, for background work such as uploads. */
	public void showActionNotification(int icon, String ticker, String title, String content, Intent intent,
			int defaults) {
		if (intent == null) {
			// Without an intent the notification opens the app's launch activity; that lookup can
			// itself return null, which the check below handles.
			intent = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
		}
		actionBuilder = new Notification.Builder(service).setSmallIcon(icon).setTicker(ticker)
				.setContentTitle(title).setContentText(content).setOngoing(true).setDefaults(defaults)
				.setProgress(100, 0, true);
		if (intent != null) {
			// FLAG_UPDATE_CURRENT lets a later call replace the extras of the pending intent
			// stored under the same request code.
			actionBuilder.setContentIntent(PendingIntent.getActivity(service, ACTION_NOTIFY_ID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		notificationManager().notify(ACTION_NOTIFY_ID, actionBuilder.build());
	}

	public void updateActionPercent(int icon, String title, int percent, String content, Intent intent,
			int defaults) {
		if (actionBuilder == null) {
			// A progress update with no notification showing creates one first, using the title as
			// the ticker.
			showActionNotification(icon, title, title, content, intent, defaults);
		}
		// From here on the bar is determinate, with percent read on a scale of 0 to 100.
		actionBuilder.setSmallIcon(icon).setContentTitle(title).setContentText(content)
				.setProgress(100, percent, false);
		notificationManager().notify(ACTION_NOTIFY_ID, actionBuilder.build());
	}

	public void hideActionNotification() {
		notificationManager().cancel(ACTION_NOTIFY_ID);
		// Clearing the builder makes the next update build a fresh notification.
		actionBuilder = null;
	}

	/************************************* 升级与账号 *************************************/
	public Object CheckUpgrade(String packageName, int appType) {
		Map<String, Object> result = newResult(6);
		try {
			JSONObject root = send(HttpRequest.HttpMethod.GET, "app/version",
					makeParams("packageName", packageName, "appType", appType + ""));
			if (isSuccess(root)) {
				JSONObject info = root.getJSONObject("result");
				int versionCode = info.getInt("versionCode");
				int curVersion = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionCode;
				// A server versionCode of 12 against an installed 11 gives Result 0 (upgrade
				// available); an equal or lower number gives 5.
				result.put("Result", versionCode > curVersion ? 0 : 5);
				result.put("VersionCode", versionCode);
				result.put("Content", info.optString("content"));
				result.put("Url", info.optString("url"));
				result.put("ForceUpgrade", info.optInt("forceUpgrade"));
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Map<String, Object> QuitLogin(int userType) {
		try {
			// A failed logout request is only logged; the local logout below runs regardless, and
			// the result is always 0.
			send(HttpRequest.HttpMethod.POST, "user/logout", body(makeParams(), "userType", userType + ""));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		ChatLogout();
		// With AutoLogin false, WelcomeActivity skips auto login on the next start.
		sp().edit().putBoolean("AutoLogin", false).commit();
		Map<String, Object> result = newResult(0);
		result.put("ErrMsg", "已退出登录");
		return result;
	}

	public Map<String, Object> GetValidateCode(Map<String, Object> param, int userType) {
		// The mobile and userType go in the POST body, while the signed query carries only ts, ak
		// and sn.
		return post("user/sendValidateCode", "验证码已发送", body(makeParams(), "mobile", param.get("Mobile") + "",
				"userType", userType + ""));
	}

	public Map<String, Object> ResetPassword(Map<String, Object> param, int userType) {
		return post("user/resetPassword", "密码已重置", body(makeParams(), "mobile", param.get("Mobile") + "",
				"validateCode", param.get("ValidateCode") + "", "password",
				MyUtils.getMd5Value(param.get("Password") + ""), "userType", userType + ""));
	}

	public Map<String, Object> ChangePassword(Map<String, Object> param) {
		// Both passwords are sent as MD5 hashes, but the plain new password is kept for
		// CurUserInfo.
		String newPassword = param.get("NewPassword") + "";
		Map<String, Object> result = post("user/changePassword", "修改成功", body(makeParams(),
				"oldPassword", MyUtils.getMd5Value(param.get("OldPassword") + ""), "newPassword",
				MyUtils.getMd5Value(newPassword)));
		if ((Integer) result.get("Result") == 0) {
			// Only a successful change updates the stored Password used by auto login.
			updateCurUserInfo("Password", newPassword);
		}
		return result;
	}

	public Map<String, Object> ClearData(Map<String, Object> param) {
		// The whole cache tree is deleted, and makeDirs then recreates the empty cache
		// subdirectories; head, chat and album files outside the cache are kept.
		deleteDir(new File(Common_Define.USER_DATA_CACHE));
		makeDirs();
		Map<String, Object> result = newResult(0);
		result.put("ErrMsg", "缓存已清除");
		return result;
	}

	private static void deleteDir(File dir) {
		// listFiles returns null for a plain file or a missing path, so the recursion ends there
		// and only dir.delete runs.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDir(file);
			}
		}
		dir.delete();
	}

	public Object ModifyHead(Map<String, Object> param) {
		String filePath = param.get("FilePath") + "";
		RequestParams params = makeParams();
		// The picture is sent as a multipart file part named headPic.
		params.addBodyParameter("headPic", new File(filePath));
		Map<String, Object> result = post("user/uploadHeadPic", "修改成功", params);
		if ((Integer) result.get("Result") == 0) {
			// Data is removed so the caller receives the URL only as HeadImageUrl; the URL's file
			// name also names the local copy.
			String headImageUrl = result.remove("Data") + "";
			// Copying the chosen file into the head directory under the server's file name lets
			// the new head show without a download.
			MyFileHelper.copyFile(filePath, Common_Define.USER_DATA_HEAD + "/" + fileName(headImageUrl), true);
			updateCurUserInfo("HeadImageUrl", headImageUrl);
			// Both CurUserInfo and the separate HeadImageUrl key are updated, so readers of either
			// see the new picture.
			sp().edit().putString("HeadImageUrl", headImageUrl).commit();
			result.put("HeadImageUrl", headImageUrl);
		}
		return result;
	}

	/************************************* 通知与温馨提示 *************************************/
	private NoticeInfo parseNotice(JSONObject o) {
		NoticeInfo info = new NoticeInfo();
		info.setID(getJSONString(o, "noticeId"));
		info.setTrunkType(o.optInt("trunkType"));
		info.setNoticeCategoryName(getJSONString(o, "categoryName"));
		info.setType(o.optInt("type"));
		info.setTitle(getJSONString(o, "title"));
		info.setContent(getJSONString(o, "content"));
		info.setSendUserName(getJSONString(o, "sendUserName"));
		// sendTime is formatted before storing, and readNotice returns CreateTime as stored.
		info.setCreateTime(MyTimeHelper.formatTimeStr(getJSONString(o, "sendTime")));
		info.setStatus(o.optInt("status"));
		return info;
	}

	private NoticeInfo readNotice(Cursor cr) {
		NoticeInfo info = new NoticeInfo();
		info.setID(col(cr, "ID"));
		info.setTrunkType(intCol(cr, "TrunkType"));
		info.setNoticeCategoryName(col(cr, "CategoryName"));
		info.setType(intCol(cr, "Type"));
		info.setTitle(col(cr, "Title"));
		info.setContent(col(cr, "Content"));
		info.setSendUserName(col(cr, "SendUserName"));
		info.setCreateTime(col(cr, "CreateTime"));
		info.setStatus(intCol(cr, "Status"));
		return info;
	}

	/** Stores a notice (from the list or pushed) and its category; returns NoticeTypeInfo and NoticeInfo. */
	public Map<String, Object> saveNoticeInfo(JSONObject jsonObject, String schoolCode, boolean isNew) {
		Map<String, Object> result = newResult(6);
		try {
			NoticeInfo info = parseNotice(jsonObject);
			// categoryId goes through optInt, so a missing id is stored as "0".
			String categoryID = jsonObject.optInt("categoryId") + "";
			replace("NoticeTable", values("ID", info.getID(), "SchoolCode", schoolCode, "TrunkType",
					info.getTrunkType(), "CategoryID", categoryID, "CategoryName", info.getNoticeCategoryName(),
					"Type", info.getType(), "Title", info.getTitle(), "Content", info.getContent(),
					"SendUserName", info.getSendUserName(), "CreateTime", info.getCreateTime(), "Status",
					info.getStatus()));

			// The unread count is taken after the insert, so it includes this notice when its
			// status is 0.
			Cursor cr = db.rawQuery("SELECT COUNT(*) FROM NoticeTable WHERE CategoryID=? AND SchoolCode=?"
					+ " AND Status=0", new String[] { categoryID, schoolCode });
			int newMsgCnt = cr.moveToFirst() ? cr.getInt(0) : 0;
			cr.close();
			// The type ID has the form "<categoryId>:<schoolCode>:0:0", the same as in
			// NoticeGetType, so both write the same NoticeTypeTable row.
			NoticeTypeInfo typeInfo = new NoticeTypeInfo(categoryID + ":" + schoolCode + ":0:0",
					info.getNoticeCategoryName(), info.getTrunkType(), newMsgCnt);
			saveNoticeType(typeInfo);

			// Only notices passed with isNew raise a status-bar notification; fetched lists pass
			// false.
			if (isNew) {
				MyUIHelper.showNotification(NOTICE_NOTIFY_ID, service, service.getApplicationInfo().icon,
						info.getTitle(), info.getNoticeCategoryName(), info.getTitle(), null, 0);
			}
			result.put("Result", 0);
			result.put("NoticeTypeInfo", typeInfo);
			result.put("NoticeInfo", info);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	private void saveNoticeType(NoticeTypeInfo info) {
		replace("NoticeTypeTable", values("ID", info.getID(), "Name", info.getName(), "TrunkType",
				info.getTrunkType(), "NewMsgCnt", info.getNewMsgCnt()));
	}

	/** Fetches a school's notices (trunkType 0 reminders, 1 notices, -1 both) into NoticeTable. */
	private boolean fetchNotices(String schoolCode, int trunkType) {
		try {
			// A negative trunkType leaves the parameter out, so both kinds come back.
			JSONArray array = trunkType < 0 ? getArray("notice/list", "schoolCode", schoolCode)
					: getArray("notice/list", "schoolCode", schoolCode, "trunkType", trunkType + "");
			// true means the server answered, even with an empty list; false covers refusals and
			// errors.
			if (array != null) {
				for (int i = 0; i < array.length(); i++) {
					saveNoticeInfo(array.getJSONObject(i), schoolCode, false);
				}
				return true;
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return false;
	}

	public void initNoticeList(String schoolCode, boolean bParent) {
		// trunkType 1 fetches notices.
		fetchNotices(schoolCode, 1);
	}

	public void initAlertList(String schoolCode, String schoolName, boolean bParent) {
		// trunkType 0 fetches reminders.
		fetchNotices(schoolCode, 0);
	}

	/** The schools a category id names: its school part, or every child's school when that is "0". */
	private List<String> schoolCodes(String[] parts) {
		List<String> list = new ArrayList<String>();
		// For "12:S1:0:0" the list is [S1]. For "12:0:0:0", or an id with no school part, it is
		// every distinct SchoolCode in ChildArray.
		if (parts.length > 1 && !MyUtils.isBlank(parts[1]) && !parts[1].equals("0")) {
			list.add(parts[1]);
		} else {
			try {
				JSONArray childArray = new JSONArray(sp().getString("ChildArray", ""));
				for (int i = 0; i < childArray.length(); i++) {
					String schoolCode = childArray.getJSONObject(i).getString("SchoolCode");
					// Two children at the same school produce a single fetch.
					if (!list.contains(schoolCode)) {
						list.add(schoolCode);
					}
				}
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		return list;
	}

	private List<NoticeInfo> queryNotices(String[] parts, int offset) {
		List<NoticeInfo> list = new ArrayList<NoticeInfo>();
		String where = "1=1";
		List<String> args = new ArrayList<String>();
		String[] columns = { "CategoryID", "SchoolCode" };
		// parts[0] filters CategoryID and parts[1] filters SchoolCode, with blank or "0" meaning
		// no filter. "12:S1:0:0" gives "1=1 AND CategoryID=? AND SchoolCode=?", while "0:0:0:0"
		// lists every notice.
		for (int i = 0; i < columns.length && i < parts.length; i++) {
			if (!MyUtils.isBlank(parts[i]) && !parts[i].equals("0")) {
				where += " AND " + columns[i] + "=?";
				args.add(parts[i]);
			}
		}
		// The LIMIT text is "offset,10", so offset 10 returns rows 11 to 20 by newest CreateTime.
		Cursor cr = db.query("NoticeTable", null, where, args.toArray(new String[0]), null, null,
				"CreateTime DESC", offset + "," + PAGE_SIZE);
		while (cr.moveToNext()) {
			list.add(readNotice(cr));
		}
		cr.close();
		return list;
	}

	public Object NoticeGetList(Map<String, Object> param) {
		Map<String, Object> result = newResult(5);
		// StartIndex 0 refreshes from the server before reading; 1 reads the first page and
		// fetches only if it is empty; larger values are row offsets into the local table.
		int startIndex = (Integer) param.get("StartIndex");
		String categoryID = param.get("NoticeCategoryID") + "";
		result.put("StartIndex", startIndex);
		result.put("NoticeCategoryID", categoryID);
		try {
			String[] parts = categoryID.split(":");
			if (startIndex == 0) {
				for (String schoolCode : schoolCodes(parts)) {
					fetchNotices(schoolCode, -1);
				}
			}
			// StartIndex 1 reads from offset 0 just as 0 does; StartIndex 20 reads from offset 20.
			List<NoticeInfo> list = queryNotices(parts, startIndex > 1 ? startIndex : 0);
			if (list.isEmpty() && startIndex == 1) {
				for (String schoolCode : schoolCodes(parts)) {
					fetchNotices(schoolCode, -1);
				}
				list = queryNotices(parts, 0);
			}
			// An empty page keeps Result 5.
			if (list.size() > 0) {
				result.put("Result", 0);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			// Only an exception turns the result into 6; failed fetches inside fetchNotices are
			// not reported here.
			result.put("Result", 6);
		}
		return result;
	}

	public Object NoticeUpdateStatus(Map<String, Object> param) {
		String noticeID = param.get("NoticeID") + "";
		Map<String, Object> result = post("notice/updateStatus", "已读", body(makeParams(), "noticeId", noticeID,
				"status", param.get("NoticeStatus") + ""));
		result.put("NoticeID", noticeID);
		if ((Integer) result.get("Result") == 0) {
			// The local row is marked read (1) only after the server accepts the call.
			db.update("NoticeTable", values("Status", 1), "ID=?", new String[] { noticeID });
		}
		return result;
	}

	public Object NoticeGetType(Map<String, Object> param) {
		Map<String, Object> result = newResult(6);
		try {
			// With no SchoolCode, the first child's school is used; when ChildArray is empty,
			// get(0) throws and the result stays 6.
			String schoolCode = param != null && param.get("SchoolCode") != null ? param.get("SchoolCode") + ""
					: schoolCodes(new String[0]).get(0);
			JSONArray array = getArray("notice/typeList", "schoolCode", schoolCode);
			if (array != null) {
				List<NoticeTypeInfo> list = new ArrayList<NoticeTypeInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					NoticeTypeInfo info = new NoticeTypeInfo(o.optInt("categoryId") + ":" + schoolCode + ":0:0",
							getJSONString(o, "categoryName"), o.optInt("trunkType"), o.optInt("newCount"));
					// Each type is stored as it is listed, so the local NewMsgCnt follows the
					// server's newCount.
					saveNoticeType(info);
					list.add(info);
				}
				result.put("Result", list.size() > 0 ? 0 : 5);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Object NoticeTypeUpdateStatus(Map<String, Object> param) {
		String categoryID = param.get("NoticeCategoryID") + "";
		// The appended ":0" makes parts[1] exist: "12" becomes ["12", "0"], while "12:S1:0:0"
		// gives "12" and "S1".
		String[] parts = (categoryID + ":0").split(":");
		Map<String, Object> result = post("notice/typeRead", "已读", body(makeParams(), "categoryId", parts[0],
				"schoolCode", parts[1]));
		result.put("NoticeCategoryID", categoryID);
		if ((Integer) result.get("Result") == 0) {
			// After the server confirms, the category's local notices become read, and the
			// matching type row gets an unread count of 0.
			db.update("NoticeTable", values("Status", 1), "CategoryID=? AND SchoolCode=?",
					new String[] { parts[0], parts[1] });
			db.update("NoticeTypeTable", values("NewMsgCnt", 0), "ID=?", new String[] { categoryID });
		}
		return result;
	}

	public Object NoticeSending(Map<String, Object> param) {
		RequestParams params = body(makeParams(), "title", param.get("Title") + "", "content",
				param.get("Content") + "", "categoryId", (param.get("NoticeCategoryID") + ":").split(":")[0]);
		for (String target : (List<String>) param.get("TargetList")) {
			// One targetCodes parameter is added per receiver.
			params.addBodyParameter("targetCodes", target);
		}
		return post("notice/send", "发送成功", params);
	}

	public Object NoticeGetSendList(Map<String, Object> param) {
		Map<String, Object> result = newResult(6);
		try {
			JSONArray array = getArray("notice/sendList");
			if (array != null) {
				List<NoticeInfo> list = new ArrayList<NoticeInfo>();
				for (int i = 0; i < array.length(); i++) {
					list.add(parseNotice(array.getJSONObject(i)));
				}
				result.put("Result", list.size() > 0 ? 0 : 5);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Object NoticeReplying(Map<String, Object> param) {
		RequestParams params = body(makeParams(), "noticeId", param.get("NoticeID") + "", "title",
				param.get("NoticeTitle") + "", "content", param.get("ReplyContent") + "");
		// Each reply picture is uploaded as a file part named images.
		for (PictureInfo picture : (List<PictureInfo>) param.get("ImageList")) {
			params.addBodyParameter("images", new File(picture.getFilePath()));
		}
		Map<String, Object> result = post("notice/reply", "回复成功", params);
		// The notification is shown whether or not the reply succeeded; its text is the ErrMsg of
		// the result.
		MyUIHelper.showNotification(NOTICE_NOTIFY_ID, service, service.getApplicationInfo().icon,
				result.get("ErrMsg") + "", param.get("NoticeTitle") + "", result.get("ErrMsg") + "", null, 0);
		return result;
	}

	public Object PublishSending(Map<String, Object> param) {
		RequestParams params = body(makeParams(), "classCode", param.get("ClassCode") + "", "title",
				param.get("Title") + "", "content", param.get("Content") + "");
		// FileList may be absent, in which case only the text is posted.
		if (param.get("FileList") != null) {
			for (String path : (List<String>) param.get("FileList")) {
				params.addBodyParameter("images", new File(path));
			}
		}
		return post("publish/send", "发布成功", params);
	}

	/** Sends a reminder to the given mobiles (e.g. the head teacher). */
	public void alertSending(List<String> targetList, String title, String content) {
		RequestParams params = body(makeParams(), "title", title, "content", content);
		for (String mobile : targetList) {
			params.addBodyParameter("targetMobiles", mobile);
		}
		// The outcome is not returned; failures are only logged inside post.
		post("notice/alert", "", params);
	}

	/************************************* 广告 *************************************/
	public Object AdvertGetList_Main() {
		Map<String, Object> result = newResult(6);
		try {
			// The school comes from the selected child; without one, an empty schoolCode is sent.
			JSONArray array = getArray("advert/list", "schoolCode", curChildString("SchoolCode"));
			if (array != null) {
				List<AdvertInfo> list = new ArrayList<AdvertInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					String imageUrl = getJSONString(o, "imageUrl");
					// cacheFile is set before the download ends; the screen may find the file
					// missing until the background thread finishes.
					String cacheFile = Common_Define.USER_DATA_CACHE + "/" + fileName(imageUrl);
					downloadFileAsync(imageUrl, cacheFile);
					AdvertInfo info = new AdvertInfo();
					info.setImageUrl(imageUrl);
					info.setCacheFile(cacheFile);
					info.setTitle(getJSONString(o, "title"));
					info.setUrl(getJSONString(o, "linkUrl"));
					list.add(info);
				}
				result.put("Result", list.size() > 0 ? 0 : 5);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/************************************* 相册 *************************************/
	public Object XiangCeSaveToLocal(Map<String, Object> param) {
		Map<String, Object> result = newResult(0);
		List<String> savedList = new ArrayList<String>();
		for (String src : (List<String>) param.get("FileList")) {
			String path = Common_Define.APP_DOWNLOAD_PATH + "/" + fileName(src);
			// Each file is saved on its own, and a failure does not stop the rest of the loop.
			if (saveFile(src, path)) {
				savedList.add(path);
				// The media scan broadcast makes the saved file visible to gallery apps.
				service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
			} else {
				// One failure makes the whole result 6, while FileList still lists the files that
				// were saved.
				result.put("Result", 6);
			}
		}
		result.put("FileList", savedList);
		result.put("ErrMsg", (Integer) result.get("Result") == 0 ? "已保存到" + Common_Define.APP_DOWNLOAD_PATH
				: "保存失败");
		return result;
	}

	private List<XiangCeResInfo> queryAlbum(String table, String bindCode, String beforeTime) {
		List<XiangCeResInfo> list = new ArrayList<XiangCeResInfo>();
		// beforeTime is compared as text with "<", so paging follows the sort order of the stored
		// CreateTime strings; each call returns at most PAGE_SIZE rows.
		Cursor cr = db.query(table, null, "BindCode=?" + (beforeTime == null ? "" : " AND CreateTime<?"),
				beforeTime == null ? new String[] { bindCode } : new String[] { bindCode, beforeTime }, null, null,
				"CreateTime DESC", "0," + PAGE_SIZE);
		while (cr.moveToNext()) {
			list.add(parseXiangCeResInfo(cr));
		}
		cr.close();
		return list;
	}

	/** Reads one class album page from the server into XiangCe_Class (the whole album when itemID is null). */
	private boolean fetchClassAlbum(String classCode, String itemID) {
		try {
			// A null itemID asks for the album from the start; otherwise the server is asked from
			// that item on.
			JSONArray array = itemID == null ? getArray("classAlbum/list", "classCode", classCode)
					: getArray("classAlbum/list", "classCode", classCode, "classAlbumItemId", itemID);
			if (array == null) {
				return false;
			}
			if (itemID == null) {
				// A full refresh deletes the class's stored items first, so items removed on the
				// server also vanish locally.
				db.delete("XiangCe_Class", "BindCode=?", new String[] { classCode });
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				XiangCeResInfo info = new XiangCeResInfo();
				info.setID(getJSONString(o, "id"));
				info.setContent(getJSONString(o, "title"));
				info.setCreateTime(MyTimeHelper.formatTimeStr(getJSONString(o, "uploadTime")));
				String teacherName = getJSONString(o, "teacherName");
				// A teacher name takes precedence for both the name and the head picture; the
				// parent's name is always stored as AddUserName.
				String userName = MyUtils.isBlank(teacherName) ? getJSONString(o, "parentName") : teacherName;
				String userHead = getJSONString(o, MyUtils.isBlank(teacherName) ? "parentHeadPic" : "teacherHeadPic");
				info.setUserName(userName);
				info.setAddUserName(getJSONString(o, "parentName"));
				if (MyUtils.isBlank(userHead)) {
					// "Local:man" is a placeholder that downloadFileAsync skips.
					userHead = "Local:man";
				} else {
					downloadFileAsync(userHead, Common_Define.USER_DATA_HEAD + "/" + fileName(userHead));
				}
				info.setUserHead(userHead);
				// A missing isClassAlbum counts as 1.
				info.setOpenFlag(o.optInt("isClassAlbum", 1));
				info.setShareLink(getJSONString(o, "shareLink"));
				info.setGoodCount(o.optInt("likeCount"));
				JSONArray images = o.optJSONArray("images");
				for (int j = 0; images != null && j < images.length(); j++) {
					info.addFile(parseAlbumFile(images.getJSONObject(j)));
				}
				addXiangCeInfo("XiangCe_Class", classCode, info, "");
			}
			return true;
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return false;
	}

	private ResFileInfo parseAlbumFile(JSONObject o) {
		ResFileInfo file = new ResFileInfo();
		String fileUrl = getJSONString(o, "imageUrl");
		String name = fileName(fileUrl);
		// Only type 4 files get a thumbnail path and download, and only type 2 files are
		// downloaded in full ahead of use; other types are fetched later from FileUrl.
		int fileType = MyFileHelper.getFileType(fileUrl);
		file.setID(getJSONString(o, "id"));
		file.setFileUrl(fileUrl);
		file.setFileName(name);
		file.setCacheFile(Common_Define.USER_DATA_CACHE_XIANGCE + "/" + name);
		if (fileType == 4) {
			String thumbUrl = getJSONString(o, "imageThumbUrl");
			file.setThumbUrl(thumbUrl);
			file.setThumbFile(Common_Define.USER_DATA_XIANGCE + "/" + fileName(thumbUrl));
			downloadFileAsync(thumbUrl, file.getThumbFile());
		} else if (fileType == 2) {
			downloadFileAsync(fileUrl, file.getCacheFile());
		}
		file.setType(fileType);
		file.setShowFileName(name);
		file.setDescription(name);
		// ResID keeps the server's itemId of the image.
		file.setResID(getJSONString(o, "itemId"));
		return file;
	}

	public Object XiangCeGetList_Class(Map<String, Object> param) {
		Map<String, Object> result = newResult(5);
		String classCode = param.get("ClassCode") + "";
		String lastID = param.get("LastAlbumItemID") + "";
		result.put("LastAlbumItemID", param.get("LastAlbumItemID"));
		try {
			// "-1" forces a refresh; "0" or blank asks for the first stored page; any other value
			// pages back from LastAlbumItemTime.
			boolean firstPage = lastID.equals("-1") || lastID.equals("0") || MyUtils.isBlank(lastID);
			String beforeTime = firstPage ? null : param.get("LastAlbumItemTime") + "";
			List<XiangCeResInfo> list = new ArrayList<XiangCeResInfo>();
			// With "-1" the local read is skipped, so the list is empty and the server fetch below
			// always runs.
			if (!lastID.equals("-1")) {
				list = queryAlbum("XiangCe_Class", classCode, beforeTime);
			}
			// Later pages pass the server item id after the ':' of the stored ID, so "C1:57" sends
			// 57.
			if (list.isEmpty() && fetchClassAlbum(classCode, firstPage ? null : lastID.substring(lastID.indexOf(":") + 1))) {
				list = queryAlbum("XiangCe_Class", classCode, beforeTime);
			}
			if (list.size() > 0) {
				result.put("Result", 0);
				result.put("List", list);
			}
			// The message is chosen in order: "-1" gives the refresh text, any rows give "", "0"
			// gives the no-data text, and a later page with no rows gives the no-more text.
			result.put("ErrMsg", lastID.equals("-1") ? "已更新" : list.size() > 0 ? "" : lastID.equals("0") ? "无数据"
					: "没有更多数据了");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Object XiangCeAddGood_Class(Map<String, Object> param) {
		Map<String, Object> result = newResult(6);
		result.put("position", param.get("position"));
		try {
			String itemID = param.get("ItemID") + "";
			JSONObject root = send(HttpRequest.HttpMethod.POST, "classAlbum/like",
					body(makeParams(), "classAlbumItemId", itemID.substring(itemID.indexOf(":") + 1)));
			if (isSuccess(root)) {
				int newCount = root.getJSONObject("result").getInt("likeCount");
				// If the like count is unchanged from the caller's GoodCount, the like is treated
				// as a repeat and Result stays 6.
				if (newCount != (Integer) param.get("GoodCount")) {
					result.put("Result", 0);
					result.put("GoodCount", newCount);
					result.put("ErrMsg", "点赞成功");
					// The local row is found by its full composite ID, so the next page read shows
					// the new count.
					db.update("XiangCe_Class", values("GoodCount", newCount), "ID=?", new String[] { itemID });
				} else {
					result.put("ErrMsg", "不能重复点赞哦~");
				}
			} else {
				result.put("ErrMsg", root.optString("message"));
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/************************************* 宝贝在线 *************************************/
	public Object BabyOnlineGetList(Map<String, Object> param) {
		Map<String, Object> result = newResult(6);
		try {
			JSONArray array = getArray("camera/list", "schoolCode", param.get("SchoolCode") + "", "classCode",
					param.get("ClassCode") + "");
			if (array != null) {
				List<EZCameraInfo> list = new ArrayList<EZCameraInfo>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					EZCameraInfo info = new EZCameraInfo();
					info.setCameraId(getJSONString(o, "cameraId"));
					info.setCameraName(getJSONString(o, "cameraName"));
					info.setDeviceSerial(getJSONString(o, "deviceSerial"));
					info.setPicUrl(getJSONString(o, "picUrl"));
					info.setOnlineStatus(o.optInt("onlineStatus"));
					list.add(info);
				}
				result.put("Result", list.size() > 0 ? 0 : 5);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/************************************* 学生 *************************************/
	public Object StudentGetGPS(Map<String, Object> param) {
		Map<String, Object> result = newResult(6);
		try {
			JSONObject root = send(HttpRequest.HttpMethod.GET, "student/gps",
					makeParams("studentCode", param.get("StudentCode") + ""));
			if (isSuccess(root)) {
				JSONObject o = root.getJSONObject("result");
				result.put("Result", 0);
				// getDouble throws when a coordinate is missing, which leaves Result 6 without
				// ErrMsg.
				result.put("Longitude", o.getDouble("longitude"));
				result.put("Latitude", o.getDouble("latitude"));
				result.put("Address", getJSONString(o, "address"));
				result.put("Time", getJSONString(o, "time"));
			} else {
				result.put("ErrMsg", root.optString("message"));
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/** One CalendarInfo per day of the month; days the server does not list have type -1. */
	public Object KaoQinGetList_Student(Map<String, Object> param) {
		Map<String, Object> result = newResult(6);
		int year = (Integer) param.get("Year");
		int month = (Integer) param.get("Month");
		try {
			JSONArray array = getArray("attendance/list", "studentCode", param.get("StudentCode") + "", "year",
					year + "", "month", month + "");
			if (array != null) {
				Map<String, JSONObject> days = new HashMap<String, JSONObject>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// Server days are keyed by their formatted date so the generated dates below
					// can find them.
					days.put(MyTimeHelper.formatTimeStr(getJSONString(o, "date")), o);
				}
				Calendar calendar = Calendar.getInstance();
				// Calendar months start at 0, so Month is lowered by one.
				calendar.set(year, month - 1, 1);
				// Month 4 gives 30 days, so the list always holds one entry per day of the month.
				int dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
				List<CalendarInfo> list = new ArrayList<CalendarInfo>();
				for (int day = 1; day <= dayCount; day++) {
					// The generated date goes through the same formatter, so a day matches only
					// when both strings format alike.
					String date = MyTimeHelper.formatTimeStr(year + "-" + month + "-" + day);
					JSONObject o = days.get(date);
					List<CalendarSubInfo> subList = new ArrayList<CalendarSubInfo>();
					int type = o == null ? -1 : o.optInt("type", -1);
					// Types 1 and 2 expand into one sub item per record, with its time and picture
					// URL.
					if (type == 1 || type == 2) {
						JSONArray records = o.optJSONArray("records");
						for (int j = 0; records != null && j < records.length(); j++) {
							JSONObject r = records.getJSONObject(j);
							subList.add(new CalendarSubInfo(r.optInt("type"),
									MyTimeHelper.formatTimeStr(getJSONString(r, "time")), "",
									getJSONString(r, "picUrl"), 0));
						}
					} else if (type != -1) {
						// Any other listed type becomes a single sub item with the day's title,
						// content and an info icon.
						subList.add(new CalendarSubInfo(type, date, getJSONString(o, "title"),
								getJSONString(o, "content"), android.R.drawable.ic_dialog_info));
					}
					// Days the server did not list are still added, with type -1 and no sub items.
					list.add(new CalendarInfo(date, type, subList));
				}
				result.put("Result", 0);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/************************************* 请假 *************************************/
	private Map<String, Object> leaveList(JSONArray array, String headImageUrl) throws Exception {
		Map<String, Object> result = newResult(6);
		if (array != null) {
			List<QingJiaInfo> list = new ArrayList<QingJiaInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				// A headPic in the item is used when present; otherwise the head URL the caller
				// passed is used.
				list.add(new QingJiaInfo(o.has("headPic") ? getJSONString(o, "headPic") : headImageUrl,
						getJSONString(o, "memo"), getJSONString(o, "beginDay"), getJSONString(o, "endDay")));
			}
			result.put("Result", list.size() > 0 ? 0 : 5);
			result.put("List", list);
		}
		return result;
	}

	public Object QingJiaGetList_Student(Map<String, Object> param) {
		try {
			return leaveList(getArray("leave/list", "studentCode", param.get("StudentCode") + ""),
					param.get("HeadImageUrl") + "");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		// A failure while building the list returns a bare Result 6.
		return newResult(6);
	}

	public Object QingJiaAdd_Student(Map<String, Object> param) {
		return post("leave/add", "请假申请已提交", body(makeParams(), "studentCode", param.get("StudentCode") + "",
				"beginDay", param.get("BeginDay") + "", "endDay", param.get("EndDay") + "", "memo",
				param.get("Memo") + ""));
	}

	public Object QingJiaGetList_Class(Map<String, Object> param) {
		try {
			// The class list passes an empty fallback head, so items without headPic get "".
			return leaveList(getArray("leave/classList", "classCode", param.get("ClassCode") + ""), "");
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return newResult(6);
	}

	/************************************* 积分(糖块) *************************************/
	public Object IntegralQuery() {
		Map<String, Object> result = newResult(6);
		try {
			JSONObject root = send(HttpRequest.HttpMethod.GET, "integral/query", makeParams());
			if (isSuccess(root)) {
				int integral = root.getJSONObject("result").getInt("integral");
				// The queried Integral is written into CurUserInfo, and saveUserData keeps it
				// across logins of the same user.
				updateCurUserInfo("Integral", integral);
				result.put("Result", 0);
				result.put("Integral", integral);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	/** Keeps the consecutive login days and the date of the last candy in the private prefs. */
	public Object IntegralSignedDayQuery() {
		Map<String, Object> result = newResult(6);
		try {
			JSONObject root = send(HttpRequest.HttpMethod.GET, "integral/signedDays", makeParams());
			if (isSuccess(root)) {
				JSONObject o = root.getJSONObject("result");
				// A missing signedDays counts as 1.
				int signedDays = o.optInt("signedDays", 1);
				String lastSignedDate = MyTimeHelper.parseTimeStr(getJSONString(o, "lastSignedDate"));
				// These values go to the private preferences, not to the default ones that hold
				// the user data.
				MyUtils.getPrivatePreference(service).edit().putInt("SignedDays", signedDays)
						.putString("LastSignedDate", lastSignedDate).commit();
				result.put("Result", 0);
				result.put("SignedDays", signedDays);
				result.put("LastSignedDate", lastSignedDate);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Object IntegralSend() {
		Map<String, Object> result = newResult(6);
		result.put("ErrMsg", "网络不给力, 请重试~");
		try {
			JSONObject root = send(HttpRequest.HttpMethod.POST, "integral/receive", makeParams());
			if (isSuccess(root)) {
				JSONObject o = root.getJSONObject("result");
				int integral = o.getInt("integral");
				int count = o.optInt("count");
				updateCurUserInfo("Integral", integral);
				// A successful receive stores today's date as LastSignedDate, so a screen
				// comparing it to today sees the candy as already taken.
				MyUtils.getPrivatePreference(service).edit().putString("LastSignedDate", MyTimeHelper.getCurDate())
						.commit();
				result.put("Result", 0);
				result.put("Integral", integral);
				result.put("Count", count);
				// With count 5 the message reports that 5 candies were received.
				result.put("ErrMsg", "领取成功, 获得" + count + "块糖块");
			} else {
				result.put("ErrMsg", root.optString("message"));
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}

	public Object IntegralGetList(Map<String, Object> param) {
		Map<String, Object> result = newResult(6);
		int pageIndex = (Integer) param.get("PageIndex");
		result.put("PageIndex", pageIndex);
		try {
			// PageIndex is passed to the server unchanged, and the result echoes it so the caller
			// can match the page.
			JSONArray array = getArray("integral/list", "pageIndex", pageIndex + "");
			if (array != null) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("Time", MyTimeHelper.formatTimeStr(getJSONString(o, "time")));
					item.put("Count", o.optInt("count"));
					item.put("Content", getJSONString(o, "reason"));
					list.add(item);
				}
				result.put("Result", list.size() > 0 ? 0 : 5);
				result.put("List", list);
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		return result;
	}
}
