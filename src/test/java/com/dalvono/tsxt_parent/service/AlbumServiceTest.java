/*
 * Runs album tasks for a child's album and a class album through the task service, then checks
 * result maps and the local XiangCe_Child table. album() is the shared list call: it sends a last
 * item id with an empty time and checks the id comes back. Paging asks with the last item's id and
 * create time; Result 5 with "没有更多数据了" ends it. Uploads return at once and report their outcome
 * later under another task id, so those tests await it.
 */
package com.dalvono.tsxt_parent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.ixvalia.common.models.XiangCeResInfo;
import com.zalmerio.framework.model.ResFileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** At service level: the child's album and the class album. */
public class AlbumServiceTest extends ServiceTestBase {
	private static List<XiangCeResInfo> album(int task, String key, String code, String lastID) {
		Map<String, Object> r = run(task, key, code, "LastAlbumItemID", lastID, "LastAlbumItemTime", "");
		// The list result echoes the LastAlbumItemID it was asked with.
		assertEquals(lastID, r.get("LastAlbumItemID"));
		return list(r);
	}

	private static List<XiangCeResInfo> child(String lastID) {
		return album(146, "StudentCode", "201501", lastID);
	}

	@Test
	public void childAlbumListsNewestFirstThenEnds() {
		login();
		List<XiangCeResInfo> l = child("0");
		assertEquals(3, l.size());
		assertEquals("201501:1", l.get(0).getID());
		assertEquals(2, l.get(0).getFileList().size());
		// The first item holds two files, both of type 4.
		assertEquals(4, l.get(0).getFileList().get(0).getType());
		// Asks past the third item with its id and create time; Result 5 ends paging.
		Map<String, Object> r = run(146, "StudentCode", "201501", "LastAlbumItemID", "3", "LastAlbumItemTime",
				l.get(2).getCreateTime());
		assertEquals(5, r.get("Result"));
		assertEquals("没有更多数据了", r.get("ErrMsg"));
	}

	@Test
	public void childAlbumAddText() {
		login();
		Map<String, Object> r = run(151, "StudentCode", "201501", "Content", "学会了跳绳");
		assertEquals(0, r.get("Result"));
		// The new item comes back in Data and is expected at the top of the list.
		String id = ((XiangCeResInfo) r.get("Data")).getID();
		XiangCeResInfo first = child("-1").get(0);
		assertEquals(id, first.getID());
		assertEquals("学会了跳绳", first.getContent());
	}

	@Test
	public void childAlbumAddPhotoUploadsInTheBackground() throws Exception {
		login();
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		FileOutputStream out = new FileOutputStream(pic);
		// A real 40×30 JPEG, so the upload has image data.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ResFileInfo f = new ResFileInfo();
		f.setCacheFile(pic.getPath());
		f.setFileName("p.jpg");
		f.setType(4);
		assertEquals(0, run(152, "StudentCode", "201501", "Content", "画画", "FileList", Arrays.asList(f)).get("Result"));
		// Task 152 returns 0 before uploading; the upload's outcome arrives as task 155.
		assertEquals("上传成功", await(155).get("ErrMsg"));
		XiangCeResInfo first = child("-1").get(0);
		assertEquals("画画", first.getContent());
		ResFileInfo up = first.getFileList().get(0);
		// The uploaded file is served under the test server's files/ path.
		assertTrue(up.getFileUrl().startsWith(servers.baseUrl() + "files/"));
		assertEquals(4, up.getType());
	}

	@Test
	public void childAlbumEditIsKeptLocallyAndOnServer() {
		login();
		// Listing first stores rows in XiangCe_Child, so the edit has a local row to update.
		child("0");
		assertEquals(0, run(149, "ItemID", "201501:2", "Content", "周末去动物园").get("Result"));
		assertEquals("[周末去动物园]", column("XiangCe_Child", "ID='201501:2'", "Content").toString());
		assertEquals("周末去动物园", child("-1").get(1).getContent());
	}

	@Test
	public void childAlbumLikeOnce() {
		login();
		XiangCeResInfo item = child("0").get(1);
		// The current count and row position are sent; both come back, the count raised by one.
		Map<String, Object> r = run(150, "ItemID", item.getID(), "GoodCount", item.getGoodCount(), "position", 1);
		assertEquals(1, r.get("GoodCount"));
		assertEquals(1, r.get("position"));
		assertEquals("[1]", column("XiangCe_Child", "ID='201501:2'", "GoodCount").toString());
		item = child("-1").get(1);
		r = run(150, "ItemID", item.getID(), "GoodCount", item.getGoodCount(), "position", 1);
		// A second like on the refreshed item is still refused.
		assertEquals("不能重复点赞哦~", r.get("ErrMsg"));
	}

	@Test
	public void childAlbumDeleteItemAndPicture() {
		login();
		child("0");
		// Deletes item 3 whole and picture 101 of item 1.
		assertEquals(0, run(147, "ItemID", "201501:3", "position", 2).get("Result"));
		assertEquals(0, run(148, "ItemID", "201501:1", "ImageIDList", Arrays.asList("101")).get("Result"));
		assertEquals(1, child("0").get(0).getFileList().size());
		List<XiangCeResInfo> l = child("-1");
		assertEquals(2, l.size());
		// Picture 102 is all that is left of item 1.
		assertEquals("[102]", "[" + l.get(0).getFileList().get(0).getID() + "]");
	}

	@Test
	public void classAlbumListAndLike() {
		login();
		List<XiangCeResInfo> l = album(131, "ClassCode", "C101", "0");
		assertEquals(2, l.size());
		assertEquals("C101:5", l.get(0).getID());
		// The second class item's second file has type 2.
		assertEquals(2, l.get(1).getFileList().get(1).getType());
		Map<String, Object> r = run(135, "ClassCode", "C101", "ItemID", "C101:5", "GoodCount", 0, "position", 0);
		assertEquals(1, r.get("GoodCount"));
		assertEquals(1, album(131, "ClassCode", "C101", "0").get(0).getGoodCount());
		assertEquals(5, run(131, "ClassCode", "C101", "LastAlbumItemID", "6", "LastAlbumItemTime",
				l.get(1).getCreateTime()).get("Result"));
	}

	@Test
	public void askForPhotoRemindsHeadTeacherFourTimesAMonth() throws Exception {
		login();
		run(200);
		Object[] kv = { "StudentCode", "201501", "StudentName", "王小明", "ClassCode", "C101" };
		for (int i = 0; i < 4; i++) {
			// Four requests succeed; the fifth is refused with the monthly limit message.
			assertEquals(0, run(156, kv).get("Result"));
		}
		assertEquals("本月请求次数已达到4次了哦~", run(156, kv).get("ErrMsg"));
		Peer teacher = new Peer("13900000001", "T001");
		// The teacher asks the chat server for messages kept while offline and reads the reminder,
		// type 101, whose detail is a JSON notice.
		teacher.line(new JSONObject().put("cmd", "offlineInfo").put("userType", 1));
		JSONObject msg = teacher.read();
		assertEquals(101, msg.getInt("type"));
		JSONObject notice = new JSONObject(new String(teacher.detail(msg), StandardCharsets.UTF_8));
		assertEquals("求照片", notice.getString("title"));
	}

	@Test
	public void keepClassPhotoInChildAlbum() {
		login();
		Object[] kv = { "StudentCode", "201501", "Content", "户外活动", "ImageIDList", Arrays.asList("105") };
		// On success ErrMsg carries the confirmation text.
		assertEquals("已收藏到宝宝相册", run(157, kv).get("ErrMsg"));
		XiangCeResInfo first = child("-1").get(0);
		assertEquals("户外活动", first.getContent());
		assertTrue(first.getFileList().get(0).getFileUrl().endsWith("/k1.jpg"));
		// kv[5] is the ImageIDList value; picture 108 is refused with Result 6.
		kv[5] = Arrays.asList("108");
		assertEquals(6, run(157, kv).get("Result"));
	}
}
