/*
 * Drives the class-camera screens end to end: a test taps from home to the camera list, opens a
 * camera's live view with watch, and checks the outcome on the status, surface and title views.
 * watch builds the live-view activity from the intent the main activity started, then builds
 * BabyOnlineService from the service intent that screen started. The service controller is kept in
 * the player field so only one player runs at a time, and the @After hook destroys the last one.
 * The third test skips the screens: it queues tasks on the service's static task list and collects
 * the arg1 of every message posted to a main-looper Handler.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.BabyOnlineActivity;
import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.service.BabyOnlineService;
import com.videogo.openapi.bean.EZCameraInfo;
import com.zalmerio.framework.hardware.camera.CameraPlayerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Class cameras: the list, live view of the online camera, the offline camera reported, the feature off. */
public class CameraTest extends FeatureTestBase {
	/**
	 * Holds the one live player service controller; watch and the direct task test replace it, and
	 * stopPlayer destroys whatever is left when a test ends.
	 */
	private ServiceController<BabyOnlineService> player;

	@After
	public void stopPlayer() {
		if (player != null) {
			player.destroy();
		}
	}

	@Test
	public void onlineCameraPlaysOfflineCameraIsReported() {
		MainActivity main = loginToHome();
		await(main, R.id.btn_school).performClick();
		clickRow(await(main, R.id.listView), "宝贝在线");
		AdapterView<?> list = await(main, R.id.list);

		ActivityController<BabyOnlineActivity> live = watch(main, list, "大一班教室");
		View status = live.get().findViewById(R.id.camera_status);
		// The status view turning GONE is taken as the camera playing; the wait is limited to
		// 15000 ms.
		idleUntil(() -> status.getVisibility() == View.GONE, 15000);
		View surface = live.get().findViewById(R.id.camera_surface);
		// The surface height keeps a 1280:720 ratio to the screen width, with integer division: a
		// 720-pixel-wide display gives 720 * 720 / 1280 = 405.
		assertEquals(surface.getResources().getDisplayMetrics().widthPixels * 720 / 1280,
				surface.getLayoutParams().height);
		assertEquals("大一班教室", ((TextView) live.get().findViewById(R.id.camera_title)).getText().toString());
		// The first live screen is taken through its whole lifecycle before the second camera is
		// watched.
		live.pause().stop().destroy();

		ActivityController<BabyOnlineActivity> off = watch(main, list, "大一班操场");
		// For the offline camera the status view stays visible, and its text must come to contain
		// the offline message.
		idleUntil(() -> find(off.get().findViewById(R.id.camera_status), "设备不在线") != null, 15000);
		off.pause().stop().destroy();
	}

	@Test
	public void childWithoutTheFeatureSeesTheMask() {
		MainActivity main = loginToHome();
		// Switching to the second child and confirming returns home with that child current, so
		// the school list's entry opens the mask panel instead of the cameras.
		main.findViewById(R.id.btnSwitchChild).performClick();
		row(await(main, R.id.list), "王小红").performClick();
		main.findViewById(R.id.btnOK).performClick();
		await(main, R.id.btn_school).performClick();
		clickRow(await(main, R.id.listView), "宝贝在线");
		assertEquals(View.VISIBLE, await(main, R.id.panel_mask).getVisibility());
	}

	/** A play queued after a failed one (no device for the camera) or after a stop plays. */
	@Test
	public void playAfterAFailureOrAStopPlays() {
		// Every arg1 the service posts, in arrival order, so positions can be compared below.
		List<Integer> shown = new ArrayList<Integer>();
		Handler ui = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				shown.add(msg.arg1);
			}
		};
		// Created but never given a start command: here the tasks are queued by hand instead of
		// through watch.
		player = Robolectric.buildService(BabyOnlineService.class).create();
		Map<String, Object> init = new HashMap<String, Object>();
		init.put("UIHandler", ui);
		init.put("ScreenWidth", 720);
		init.put("ScreenHeight", 1280);
		// Task 2 carries the UI handler and a 720 by 1280 screen size, and is queued ahead of both
		// play tasks.
		BabyOnlineService.putToTaskList(new CameraPlayerTask(2, init));
		// T0 has a null device serial; the T1 play queued right after it must still be reported.
		BabyOnlineService.putToTaskList(play("T0", null));
		BabyOnlineService.putToTaskList(play("T1", "S1"));
		idleUntil(() -> shown.contains(6), 10000);
		// A 7 must be posted, and before the first 6; indexOf returns -1 when a value is absent,
		// which the >= 0 check rejects.
		assertTrue(shown.indexOf(7) >= 0 && shown.indexOf(7) < shown.indexOf(6));
		// Task 4 takes no parameters; after it, the wait below needs some 6 posted later than the
		// last 4, since lastIndexOf gives -1 when none exists.
		BabyOnlineService.putToTaskList(new CameraPlayerTask(4, null));
		BabyOnlineService.putToTaskList(play("T1", "S1"));
		idleUntil(() -> shown.lastIndexOf(6) > shown.lastIndexOf(4), 10000);
	}

	/**
	 * Builds a task 3 for an online camera (status 1); passing a null serial leaves the camera
	 * without a device.
	 */
	private static CameraPlayerTask play(String cameraId, String serial) {
		EZCameraInfo camera = new EZCameraInfo();
		camera.setDeviceSerial(serial);
		camera.setOnlineStatus(1);
		camera.setCameraId(cameraId);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("CameraInfo", camera);
		return new CameraPlayerTask(3, params);
	}

	// taps the camera's row; runs the live-view screen and its player service as the system would
	private ActivityController<BabyOnlineActivity> watch(MainActivity main, AdapterView<?> list, String name) {
		// The previous camera's service is destroyed before the next one is built, keeping one
		// player at a time.
		if (player != null) {
			player.destroy();
		}
		clickRow(list, name);
		// The row tap starts the live screen through the main activity; its intent must be
		// recorded before the activity can be built from it.
		idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
		ActivityController<BabyOnlineActivity> c = Robolectric.buildActivity(BabyOnlineActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		// The live screen's start of the player service is only recorded, so the service is built
		// from that intent and given one start command (flags 0, start id 1).
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		player = Robolectric.buildService(BabyOnlineService.class, started).create().startCommand(0, 1);
		return c;
	}
}
