/*
 * Runs the app end to end as a walkthrough rather than a check. It resolves and launches the
 * launcher activity, follows it to the guide, jumps to the last guide page and swipes on, then
 * logs in on MainActivity. After each screen, show prints the visible texts and draws the decor
 * view into a numbered PNG. step counts screens across the run, so the file names sort in order.
 * There are no assertions; the run fails only when a step throws.
 */
package com.dalvono.tsxt_parent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.GuidePageActivity;
import com.dalvono.tsxt_parent.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): stand-in servers on 127.0.0.1, the launcher activity under Robolectric as host,
 * through the guide pages to the login screen, then a login as the seed parent. Each screen's texts are printed
 * and its picture saved under target/run/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp extends AppTestBase {
	/**
	 * Incremented before use, so the first screen is 01.
	 */
	private int step;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is read from the launch intent, so whichever activity the manifest
		// names is the one started.
		Activity welcome = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		show(welcome);
		startTaskService();
		idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null, 10000);

		Activity guide = Robolectric.buildActivity(GuidePageActivity.class,
				shadowOf(welcome).getNextStartedActivity()).setup().get();
		show(guide);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePages);
		// Jumping to the last page with no animation leaves a single swipe to leave the guide.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		StartTest.swipeLeft(pager);

		Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity())
				.setup().get();
		show(main);
		((TextView) main.findViewById(R.id.login_id)).setText(LOGIN_ID);
		((TextView) main.findViewById(R.id.login_password)).setText(PASSWORD);
		main.findViewById(R.id.btn_login).performClick();
		idleUntil(() -> main.findViewById(R.id.gridView) != null, 20000);
		// Keeps idling for about 3 s of wall-clock time after the grid appears, so later loading
		// can land before the last picture; the 5000 ms bound sits above that.
		long end = System.currentTimeMillis() + 3000;
		idleUntil(() -> System.currentTimeMillis() > end, 5000);
		show(main);
	}

	private void show(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== screen " + (++step) + ": " + activity.getClass().getSimpleName());
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// %02d keeps names sorting by step for up to 99 screens, e.g. 03-MainActivity.png.
		File out = new File("target/run/" + String.format("%02d", step) + "-" + activity.getClass().getSimpleName() + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("   picture: " + out.getPath());
		// Reading the picture back on the main thread sets up the native graphics' class references here, before
		// the app's image threads decode their first pictures at once (which now and then aborts the host).
		BitmapFactory.decodeFile(out.getPath());
	}

	private static void printTexts(View v) {
		// A hidden or gone view skips its whole subtree, so only what is on screen gets printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextViews with empty text are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("   " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
