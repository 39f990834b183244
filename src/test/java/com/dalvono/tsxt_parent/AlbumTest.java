/*
 * End-to-end tests of the album screens against the test servers started by the base class. Each
 * test logs in and opens an album, from the home grid or from the school tab's list, then acts on
 * rows found by their text. Server round trips are awaited with idleUntil and waitText. refresh
 * reloads the list from the server, so the later assertions check what the server stored, not only
 * what the screen shows. The child-album test makes its own picture and audio files and registers
 * them through mediaStore before the pickers are opened.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Child album (add text, photos and audio from the picker, edit, like, delete, delete a photo) and class album (like, audio, ask for a photo, save, keep). */
public class AlbumTest extends FeatureTestBase {
	@Test
	public void childAlbumAddTextAndPhotosEditLikeDelete() throws Exception {
		MainActivity main = loginToHome();
		clickRow((AdapterView<?>) main.findViewById(R.id.gridView), "宝宝相册");
		AdapterView<?> lv = await(main, R.id.albumListView);
		// Checking a seed row first ties the rows found later to the actions below.
		row(lv, "今天画了一幅画");

		main.findViewById(R.id.btn_add).performClick();
		((TextView) main.findViewById(R.id.inputEt)).setText("学会了系鞋带");
		main.findViewById(R.id.btn_add_ok).performClick();
		row(lv, "学会了系鞋带");

		File song = new File(main.getCacheDir(), "song.mp3");
		// The audio file holds only a short ID3 header; this test passes its path through the
		// picker and never plays it.
		Files.write(song.toPath(), new byte[] { 'I', 'D', '3', 3, 0 });
		// Each pair is a path and a MIME type: two JPEGs of different colours and one MP3, so that
		// both the picture picker and the audio picker have something to offer.
		mediaStore(new String[] { jpeg("park1.jpg", 0x22aa44).getPath(), "image/jpeg" },
				new String[] { jpeg("park2.jpg", 0xaa4422).getPath(), "image/jpeg" },
				new String[] { song.getPath(), "audio/mpeg" });
		main.findViewById(R.id.btn_add).performClick();
		main.findViewById(R.id.btn_pick_picture).performClick();
		pick(main, "park1.jpg", "park2.jpg");
		// Both chosen names are listed one per line, in the order picked, before the entry is
		// sent.
		assertEquals("park1.jpg\npark2.jpg", ((TextView) main.findViewById(R.id.add_files)).getText().toString());
		((TextView) main.findViewById(R.id.inputEt)).setText("秋游照片");
		main.findViewById(R.id.btn_add_ok).performClick();
		row(lv, "秋游照片");
		main.findViewById(R.id.btn_add).performClick();
		main.findViewById(R.id.btn_pick_audio).performClick();
		pick(main, "song.mp3");
		((TextView) main.findViewById(R.id.inputEt)).setText("儿歌");
		main.findViewById(R.id.btn_add_ok).performClick();
		row(lv, "儿歌");

		// Editing replaces the content in place, so the row is then looked up under its new text.
		row(lv, "学会了系鞋带").findViewById(R.id.item_edit).performClick();
		((TextView) main.findViewById(R.id.edit_content)).setText("学会了自己系鞋带");
		main.findViewById(R.id.btn_edit_ok).performClick();
		row(lv, "学会了自己系鞋带");

		row(lv, "今天画了一幅画").findViewById(R.id.item_good).performClick();
		// One click leads to 2 likes, so the seed row already held one; the wait lasts until the
		// server's answer has redrawn the row.
		idleUntil(() -> find(row(lv, "今天画了一幅画"), "赞 2") != null, 10000);
		row(lv, "周末去公园").findViewById(R.id.item_delete).performClick();
		// Deleting asks for confirmation, and the positive button accepts it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleUntil(() -> find(lv, "周末去公园") == null, 10000);

		// what the server now holds, read back by the app
		refresh(main);
		// After the reload the photo entry has two file views and the song entry shows a name
		// ending in .mp3, so both uploads reached the server.
		assertEquals(2, ((ViewGroup) row(lv, "秋游照片").findViewById(R.id.item_files)).getChildCount());
		assertNotNull(find(row(lv, "儿歌"), ".mp3"));
		row(lv, "学会了自己系鞋带");
		row(lv, "赞 2");
		assertNull(find(lv, "周末去公园"));

		// one of the two photos deleted in the viewer
		((ViewGroup) row(lv, "秋游照片").findViewById(R.id.item_files)).getChildAt(0).performClick();
		main.findViewById(R.id.btn_viewer_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitText(main.findViewById(R.id.viewer_title), "1/1");
		main.findViewById(R.id.btn_viewer_close).performClick();
		refresh(main);
		assertEquals(1, ((ViewGroup) row(lv, "秋游照片").findViewById(R.id.item_files)).getChildCount());
	}

	private static void refresh(MainActivity main) {
		main.findViewById(R.id.btn_refresh).performClick();
		// The wait lasts for the refresh toast, and toasts are then reset so that a later wait
		// cannot match this one.
		idleUntil(() -> "已更新".equals(ShadowToast.getTextOfLatestToast()), 10000);
		ShadowToast.reset();
	}

	@Test
	public void classAlbumLikeAskForPhotoAndKeepInChildAlbum() throws Exception {
		MainActivity main = loginToHome();
		// The class album is reached through the school tab's list, not the home grid.
		await(main, R.id.btn_school).performClick();
		clickRow(await(main, R.id.listView), "班级相册");
		AdapterView<?> lv = await(main, R.id.albumListView);
		row(lv, "户外活动").findViewById(R.id.item_good).performClick();
		idleUntil(() -> find(row(lv, "户外活动"), "赞 1") != null, 10000);
		row(lv, "户外活动").findViewById(R.id.item_good).performClick();
		// A second like on the same row is refused with a toast.
		idleUntil(() -> "不能重复点赞哦~".equals(ShadowToast.getTextOfLatestToast()), 10000);

		// Every media source reports a 60000 ms duration with no preparation delay, so playback
		// starts and the row's button changes to stop.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		row(lv, "音乐课");
		find(lv, "▶ song.mp3").performClick();
		waitText(lv, "■ 停止");
		find(lv, "■ 停止").performClick();
		waitText(lv, "▶ song.mp3");

		// Five requests in a row: the first four are accepted and the fifth meets the monthly
		// limit of 4. The progress view must be hidden before each toast is read, so the toast
		// belongs to that request.
		for (int i = 1; i <= 5; i++) {
			main.findViewById(R.id.btn_more).performClick();
			main.findViewById(R.id.btn_request_photo).performClick();
			idleUntil(() -> main.findViewById(R.id.progress).getVisibility() != View.VISIBLE, 10000);
			assertEquals(i < 5 ? "请求已发送" : "本月请求次数已达到4次了哦~", ShadowToast.getTextOfLatestToast());
		}
		// The newest row in the server's notices table is titled 求照片, so an accepted request is
		// stored as a notice.
		JSONArray notices = servers.table("notices");
		assertEquals("求照片", notices.getJSONObject(notices.length() - 1).getString("title"));

		((ViewGroup) row(lv, "户外活动").findViewById(R.id.item_files)).getChildAt(0).performClick();
		// The entry has two photos and the viewer opens on the first.
		assertEquals("1/2", ((TextView) main.findViewById(R.id.viewer_title)).getText().toString());
		main.findViewById(R.id.btn_viewer_save).performClick();
		idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("已保存到"), 10000);
		// Keep copies the open photo into the child album, whose 户外活动 entry then holds exactly
		// that one photo.
		main.findViewById(R.id.btn_viewer_keep).performClick();
		idleUntil(() -> "已收藏到宝宝相册".equals(ShadowToast.getTextOfLatestToast()), 10000);
		main.findViewById(R.id.btn_viewer_close).performClick();
		main.findViewById(R.id.btn_album).performClick();
		// The wait lasts until the child album's title appears before its list is read.
		waitText(main.getWindow().getDecorView(), "王小明的相册");
		View kept = row(await(main, R.id.albumListView), "户外活动");
		assertEquals(1, ((ViewGroup) kept.findViewById(R.id.item_files)).getChildCount());
	}
}
