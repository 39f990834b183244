/*
 * Checks how the task service threads its work: tasks run off the main thread and their results
 * reach the current fragment only through the main looper. The first test depends on the main
 * looper staying paused, so a posted result waits until idleUntil runs it. The second registers
 * media sources with ShadowMediaPlayer, queues play and stop tasks before the service starts, and
 * reads the results a RecordingFragment collects in arrival order.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.service.TaskService;
import com.zalmerio.framework.service.ServiceTask;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The task service: tasks run on its worker thread, results reach the current fragment on the main thread. */
public class TaskQueueTest extends AppTestBase {
	/** The home's score query (191) runs off the main thread; its result is applied only when the main looper runs. */
	@Test
	public void screenTaskRunsOnWorkerAndRefreshesCurrentFragmentOnMain() {
		MainActivity main = loginToHome();
		TextView score = (TextView) main.findViewById(R.id.myScore);
		// Cleared so the later "120" can only come from the new result.
		score.setText("");
		queue(191, null);
		long deadline = System.currentTimeMillis() + 10000;
		// Spins for up to 10 seconds while the main looper has nothing pending; the worker posting
		// its result ends the loop, and Thread.yield gives that thread time.
		while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) {
			Thread.yield();
		}
		assertFalse("the worker posted the result", shadowOf(Looper.getMainLooper()).isIdle());
		// Still empty although the result is posted: nothing changes until the looper runs, which
		// idleUntil does next.
		assertEquals("", "" + score.getText());
		idleUntil(() -> "120".equals("" + score.getText()), 5000);
	}

	/** High-priority tasks go before queued ones, in their list's order; media results 6/8 reach the current fragment. */
	@Test
	public void highPriorityFirstAndMediaResultsReachFragment() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecordingFragment rec = new RecordingFragment();
		// Makes rec the current fragment, so task results are delivered to it.
		MyFragmentManager.getInstance().changeFragment(main, rec, 1);
		File local = new File(main.getCacheDir(), "voice.aac");
		// An empty file is enough; what the player reports about it comes from the registered
		// MediaInfo.
		local.createNewFile();
		String url = "http://127.0.0.1:1/voice.aac";
		for (String source : new String[] { url, local.getPath() }) {
			// ShadowMediaPlayer needs MediaInfo for a data source before prepare; both sources get
			// 1000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// A player already STARTED, for the stop task to end.
		MediaPlayer playing = new MediaPlayer();
		playing.setDataSource(url);
		playing.prepare();
		playing.start();

		queue(6, play("/no/such.aac", url));
		queue(6, play("/no/such.aac", "http://127.0.0.1:1/none.aac"));
		// The stop and the local play go in as one high-priority list, ahead of the two plays
		// queued above.
		TaskService.AddToTaskQuene(true, Arrays.asList(new ServiceTask(8, stop(playing)),
				new ServiceTask(6, play(local.getPath(), "http://127.0.0.1:1/missing.aac"))));
		// Started only after everything is queued, so priority alone decides the order, not
		// timing.
		startTaskService();
		idleUntil(() -> rec.got.size() == 4, 5000);

		String order = "";
		// Builds "id:Result" per result; play results, which carry a Url, add either the player
		// state or ErrMsg when no MediaPlayer came back.
		for (Object[] got : rec.got) {
			Map<?, ?> r = (Map<?, ?>) got[1];
			order += got[0] + ":" + r.get("Result") + " ";
			if (r.get("Url") != null) {
				MediaPlayer mp = (MediaPlayer) r.get("MediaPlayer");
				order += (mp == null ? r.get("ErrMsg") : shadowOf(mp).getState()) + " ";
			}
		}
		// Expected trace: stop 8 first, then the local play (its file exists), then the play whose
		// missing path falls back to the registered url, and last none.aac, neither present nor
		// registered, failing with Result 6.
		assertEquals("8:0 6:0 STARTED 6:0 STARTED 6:6 播放失败 ", order);
		assertEquals(local.getPath(), ((Map<?, ?>) rec.got.get(1)[1]).get("Location"));
		// END shows the stop task released the playing player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
	}

	/**
	 * Play request: the local path is tried and the Url is the other source.
	 */
	private static Map<String, Object> play(String location, String url) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("FileType", 2);
		p.put("Location", location);
		p.put("Url", url);
		return p;
	}

	private static Map<String, Object> stop(MediaPlayer mp) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("FileType", 2);
		p.put("MediaPlayer", mp);
		return p;
	}
}
