/*
 * Base of the app's Robolectric tests. Before each test it starts a fresh set of servers and
 * writes their addresses into Common_Define's static fields. After each test it destroys the task
 * service, logs the shared data manager out of chat, clears static framework state by reflection
 * and stops the servers. Subclasses call loginToHome, which builds MainActivity, starts
 * TaskService and logs in. They use idleUntil to wait for results that worker threads post to the
 * main looper. Peer gives a test its own socket to the chat server.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.service.TaskService;
import com.ixvalia.common.Common_Define;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.service.TaskServiceBase;
import com.zalmerio.framework.ui.activity.MyActivityManager;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServers;

/** Starts fresh stand-in servers for each test, points the app's settings at them and resets the app's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String LOGIN_ID = "13800000001";
	protected static final String PASSWORD = "123456";

	protected StubServers servers;
	protected ServiceController<TaskService> service;

	@Before
	public void pointAtServers() throws Exception {
		// New servers for every test keep data stored by one test out of the next.
		servers = StubServers.start();
		Common_Define.SERVICE_PATH = servers.baseUrl();
		// AttendanceLeaveTest replaces this path for a while to make calls fail, then writes this
		// same value back.
		Common_Define.SERVICE_API_PATH = servers.baseUrl() + "tsxt_p_api/v1/";
		Common_Define.APP_GET_API_URL = servers.appGetApiUrl();
		Common_Define.CHAT_TOKEN_URL = servers.chatTokenUrl();
		Common_Define.CHAT_SERVER_ADDRESS = "127.0.0.1";
		Common_Define.CHAT_SERVER_PORT = servers.chatPort();
	}

	@After
	public void resetApp() throws Exception {
		// service is set only when a test started it, so tests that never logged in skip this.
		if (service != null) {
			service.destroy();
		}
		// The static dataMgr field is read by reflection; when it is set, chat is logged out
		// before the field is cleared, so the next test gets a new manager.
		ParentsDataMgr dataMgr = (ParentsDataMgr) field(ParentsDataMgr.class, "dataMgr").get(null);
		if (dataMgr != null) {
			dataMgr.ChatLogout();
			field(ParentsDataMgr.class, "dataMgr").set(null, null);
		}
		((Collection<?>) field(TaskServiceBase.class, "taskQuene").get(null)).clear();
		((Map<?, ?>) field(MyActivityManager.class, "activityList").get(MyActivityManager.getInstance())).clear();
		// Dropping this instance, like clearing taskQuene and the activity list above, keeps one
		// test's framework state out of the next.
		field(MyFragmentManager.class, "instance").set(null, null);
		servers.stop();
	}

	/** Runs the task service the way the app's start does: the service started by an activity, or a new one. */
	protected TaskService startTaskService() {
		Application app = RuntimeEnvironment.getApplication();
		// An intent that an activity already started is reused so its extras are kept; otherwise a
		// plain intent for TaskService is built.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null) {
			started = new Intent(app, TaskService.class);
		}
		// create followed by startCommand with flags 0 and start id 1 gives the service's normal
		// start; the controller is kept so resetApp can destroy it.
		service = Robolectric.buildService(TaskService.class, started).create().startCommand(0, 1);
		return service.get();
	}

	/** Opens MainActivity with its task service, logs in as the seed parent on the login screen and waits for home. */
	protected MainActivity loginToHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service is started after activity setup, so an intent started during setup is the
		// one picked up.
		startTaskService();
		((TextView) main.findViewById(R.id.login_id)).setText(LOGIN_ID);
		((TextView) main.findViewById(R.id.login_password)).setText(PASSWORD);
		main.findViewById(R.id.btn_login).performClick();
		// Login counts as done only when the home grid exists and the fragment manager reports
		// FRAGID_MAIN; the wait lasts up to 20 seconds.
		idleUntil(() -> main.findViewById(R.id.gridView) != null
				&& MyFragmentManager.getInstance().getCurFragID() == TSXT_Define.FRAGID_MAIN, 20000);
		return main;
	}

	/**
	 * Wraps one task with its params in a single-item list and adds it with false as the first
	 * argument.
	 */
	protected static void queue(int id, Map<String, Object> params) {
		List<ServiceTask> list = new ArrayList<ServiceTask>();
		list.add(new ServiceTask(id, params));
		TaskService.AddToTaskQuene(false, list);
	}

	/** Runs the paused main looper until the condition holds (the worker threads post their results to it). */
	protected static void idleUntil(BooleanSupplier cond, long timeoutMs) {
		// The deadline uses System.nanoTime, so changes to the wall clock do not shorten or
		// stretch the wait.
		long deadline = System.nanoTime() + timeoutMs * 1000000L;
		while (true) {
			// The looper is idled before every check, so a condition already true after one pass
			// returns at once; otherwise the thread sleeps 10 ms to let worker threads post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > deadline) {
				throw new AssertionError("not met in " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** A second chat client (a teacher or another parent) speaking the stand-in chat server's line protocol. */
	protected class Peer {
		public final Socket socket;
		final BufferedReader in;
		final Writer out;

		public Peer(String user, String password) throws Exception {
			// The 10 second timeout makes a read throw instead of hanging when nothing arrives.
			socket = new Socket("127.0.0.1", servers.chatPort());
			socket.setSoTimeout(10000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			// Login must be the first frame on the connection and must answer result 0, or the
			// constructor fails the test.
			line(new JSONObject().put("cmd", "login").put("user", user).put("pwd", password).put("maxLen", 11));
			assertEquals(0, read().getInt("result"));
		}

		public void line(JSONObject frame) throws Exception {
			// Each frame is one JSON object followed by a newline and flushed at once, matching
			// read, which takes one object per line.
			out.write(frame + "\n");
			out.flush();
		}

		/**
		 * Binary content travels Base64-encoded in detail, and detail(msg) decodes it back.
		 */
		public void send(String to, int type, byte[] detail) throws Exception {
			line(new JSONObject().put("cmd", "send").put("to", to).put("type", type)
					.put("detail", Base64.getEncoder().encodeToString(detail)));
		}

		public JSONObject read() throws Exception {
			return new JSONObject(in.readLine());
		}

		public byte[] detail(JSONObject msg) {
			return Base64.getDecoder().decode(msg.optString("detail"));
		}
	}

	private static Field field(Class<?> c, String name) throws Exception {
		// getDeclaredField finds only fields declared by that exact class, including private ones;
		// setAccessible allows static ones to be read and set.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
