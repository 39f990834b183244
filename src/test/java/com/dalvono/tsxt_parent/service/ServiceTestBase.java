/*
 * Turns the TaskService's asynchronous answers into plain calls for service tests. Before each
 * test it registers two recording screens and starts the service. run queues a task, and await
 * then polls the shared posted list through idleUntil until a screen records a result for that id,
 * checking that the result arrived on the main thread. The other helpers read what a task left
 * behind: the result's List, the shared preferences (plain or as a JSON object) and a column of
 * the user's database.
 */
package com.dalvono.tsxt_parent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;

import com.dalvono.tsxt_parent.AppTestBase;
import com.dalvono.tsxt_parent.ParentsDataMgr;
import com.zalmerio.framework.ui.activity.IActivity;
import com.zalmerio.framework.ui.activity.MyActivityManager;
import com.zalmerio.framework.utils.MyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Runs tasks through a started TaskService; the screens it posts results to (by simple name) record them. */
public abstract class ServiceTestBase extends AppTestBase {
	/**
	 * Each entry is {task id, result args, posted on main thread}. Screens add entries from
	 * whatever thread delivers them, and await removes them. The copy-on-write list lets await
	 * remove a hit while it iterates over a snapshot.
	 */
	static final List<Object[]> posted = new CopyOnWriteArrayList<Object[]>();

	/** Stands in for the screen TaskService hands results to under this name. */
	public static class MainActivity implements IActivity {
		/**
		 * init goes through refresh, so a result delivered by either call is recorded the same
		 * way.
		 */
		public void init(int taskId, Object args) {
			refresh(taskId, args);
		}

		public void refresh(int taskId, Object args) {
			posted.add(new Object[] { taskId, args, Looper.myLooper() == Looper.getMainLooper() });
		}
	}

	/**
	 * Exists only to be registered under a second simple name; it records exactly as MainActivity
	 * does.
	 */
	public static class WelcomeActivity extends MainActivity {
	}

	@Before
	public void startService() {
		// Cleared first, so a result left over from an earlier test cannot satisfy await.
		posted.clear();
		MyActivityManager.getInstance().putToActivityList(new MainActivity());
		MyActivityManager.getInstance().putToActivityList(new WelcomeActivity());
		// The screens are registered before the service starts, so a result posted at once already
		// has a screen to reach.
		startTaskService();
	}

	/** The next result posted for the task id. */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> await(int id) {
		Object[] hit = new Object[1];
		idleUntil(() -> {
			for (Object[] p : posted) {
				// Only the first matching entry is removed. Running the same id twice, as
				// bindAnotherParent does, therefore waits for a second result rather than
				// returning the first one again.
				if ((Integer) p[0] == id) {
					posted.remove(p);
					assertTrue("result " + id + " reaches the screen on the main thread", (Boolean) p[2]);
					hit[0] = p[1];
					return true;
				}
			}
			return false;
		}, 20000);
		return (Map<String, Object>) hit[0];
	}

	/** Queues the task with the key/value params (none: null, as the screens queue some) and waits for its result. */
	protected static Map<String, Object> run(int id, Object... kv) {
		// With no pairs the task gets null, e.g. run(221); otherwise the pairs become a map.
		queue(id, kv.length == 0 ? null : map(kv));
		return await(id);
	}

	@SuppressWarnings("unchecked")
	protected static <T> List<T> list(Map<String, Object> r) {
		// Unchecked cast: T is whatever the caller assigns the list to, so a mismatch only shows
		// when an element is used. The result is null if the answer has no List.
		return (List<T>) r.get("List");
	}

	/**
	 * Pairs up name, value arguments: map("A", 1, "B", 2) gives {A=1, B=2}. A repeated name keeps
	 * its last value. An odd count throws ArrayIndexOutOfBoundsException on the missing value, and
	 * a non-String name throws ClassCastException.
	 */
	protected static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	protected static Map<String, Object> login(String id, String password) {
		// The whole answer is returned, so callers can check Result, ChildCount or an ErrMsg
		// themselves.
		return run(10, "LoginID", id, "Password", password);
	}

	protected static void login() {
		assertEquals(0, login(LOGIN_ID, PASSWORD).get("Result"));
	}

	protected ParentsDataMgr data() {
		return ParentsDataMgr.getInstance(service.get());
	}

	protected static SharedPreferences prefs() {
		return MyUtils.getSharedPreference(RuntimeEnvironment.getApplication());
	}

	protected static JSONObject pref(String key) throws Exception {
		// A missing key reads as the empty string, which JSONObject rejects with a JSONException.
		return new JSONObject(prefs().getString(key, ""));
	}

	/** The given column of the rows of a table of the user's database. */
	protected List<String> column(String table, String where, String col) {
		List<String> l = new ArrayList<String>();
		// Both trailing queryData arguments are empty strings. The cursor is read row by row and
		// closed before the list is returned.
		Cursor cr = data().queryData(table, where, "", "");
		while (cr.moveToNext()) {
			l.add(cr.getString(cr.getColumnIndex(col)));
		}
		cr.close();
		return l;
	}

	/** A second chat client on the stand-in chat server, per its line protocol. */
}
