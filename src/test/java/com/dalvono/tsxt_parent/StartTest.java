/*
 * Checks the first-launch path. The package's launch intent must name WelcomeActivity, which goes
 * to GuidePageActivity with six pages once the task service is running. A left swipe on the last
 * page opens MainActivity on its login panel. swipeLeft is shared with RunApp and builds a whole
 * drag out of touch events sent straight to the view.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.dalvono.tsxt_parent.activity.GuidePageActivity;
import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Start: the launcher starts the task service; the first start shows the six guide pages, which lead to the login screen. */
public class StartTest extends AppTestBase {
	@Test
	public void firstStartShowsGuideThenLogin() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		startTaskService();
		// peek leaves the intent queued for getNextStartedActivity just below.
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 5000);

		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(GuidePageActivity.class.getName(), next.getComponent().getClassName());
		Activity guide = Robolectric.buildActivity(GuidePageActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePages);
		assertEquals(6, pager.getAdapter().getCount());
		// Index 5 is the last of the six pages, set with no animation so the swipe starts from
		// there at once.
		pager.setCurrentItem(5, false);
		swipeLeft(pager);
		next = shadowOf(guide).getNextStartedActivity();
		assertNotNull("the last guide page leads on", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_panel).getVisibility());
	}

	/** A finger dragged from right to left over the view. */
	static void swipeLeft(View view) {
		// All events share down time t; the moves are 10 ms apart and the up comes at t + 120.
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		// Starts 10 px from the right edge, at mid height.
		float x = view.getWidth() - 10f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves of width/12 each cover 10/12 of the width; on a 480 px view the finger
			// goes from 470 to 70.
			x -= view.getWidth() / 12f;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// The up at the last x ends the drag, so the pager acts on the whole gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0));
	}
}
