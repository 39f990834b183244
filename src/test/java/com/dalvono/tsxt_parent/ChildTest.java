/*
 * Walks the child-management and personal-info screens from the slide menu, checking what the
 * detail panel shows and what the server keeps after edits. Photo changes run without real camera,
 * picker or crop apps: each activity-for-result the app starts is taken from the shadow, a JPEG is
 * written where its EXTRA_OUTPUT URI points, and RESULT_OK is handed back, so the app's chain of
 * requests runs in order. MediaHost is registered under MediaStore's authority for the camera test
 * and answers calls with a file URI for a path. Each opening helper stores the activity in the
 * main field, which the tests then read.
 */
package com.dalvono.tsxt_parent;

import static com.dalvono.tsxt_parent.HomeTest.text;
import static com.dalvono.tsxt_parent.HomeTest.waitFrag;
import static com.dalvono.tsxt_parent.LoginTest.shown;
import static com.dalvono.tsxt_parent.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;

import com.dalvono.tsxt_parent.activity.MainActivity;
import com.ixvalia.common.models.StudentInfo;
import com.zalmerio.framework.utils.MyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Children: list, detail, relation, binding another parent, new head photo by camera and crop; personal head photo. */
public class ChildTest extends AppTestBase {
	/**
	 * Set by openFirstChild, openOnlyChild or the test itself; the tests read views through it.
	 */
	private MainActivity main;

	/** Home, slide menu, children, then the first child's detail. */
	private ListView openFirstChild() {
		// Goes through the slide menu to the children screen (fragment id 41), which must list
		// exactly two rows before the first is tapped.
		main = loginToHome();
		main.findViewById(R.id.btn_titleLeft).performClick();
		main.findViewById(R.id.btnChild).performClick();
		waitFrag(41);
		ListView list = (ListView) main.findViewById(R.id.listView1);
		idleUntil(() -> list.getChildCount() == 2, 10000);
		list.getChildAt(0).performClick();
		// Tapping a row must open the detail panel.
		assertTrue(shown(main, R.id.panel_detail));
		return list;
	}

	@Test
	public void detailShowsTheChildAndTheRelationChanges() {
		ListView list = openFirstChild();
		assertEquals("王小明", text(main, R.id.detail_child_name));
		assertEquals("2011-05-06", text(main, R.id.detail_child_birthday));
		assertEquals("阳光幼儿园", text(main, R.id.detail_child_xuexiao));
		assertEquals("大一班", text(main, R.id.detail_child_banji));
		assertEquals("是", text(main, R.id.detail_child_isManger));
		assertEquals("爸爸", text(main, R.id.detail_child_relative));

		// The free-text relation option: the typed text replaces the shown relation once the
		// success toast appears.
		main.findViewById(R.id.btnModifyRelative).performClick();
		main.findViewById(R.id.btn_other).performClick();
		type(main, R.id.panel_edit_inputEt, "舅舅");
		main.findViewById(R.id.panel_edit_btnOK).performClick();
		idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("舅舅", text(main, R.id.detail_child_relative));
		// back to the list (re-read) and in again
		main.findViewById(R.id.btn_titleLeft).performClick();
		// Back re-reads the list; reopening the same row must still show the typed relation, so
		// the change did not live only in the detail panel.
		idleUntil(() -> shown(main, R.id.listView1), 10000);
		list.getChildAt(0).performClick();
		assertEquals("舅舅", text(main, R.id.detail_child_relative));
	}

	@Test
	public void theGuardianBindsAnotherParentOnce() {
		openFirstChild();
		main.findViewById(R.id.btnBindParent).performClick();
		assertTrue(shown(main, R.id.panel_bind_parent));
		main.findViewById(R.id.btnBindMobile).performClick();
		// A ten-digit number is refused with a toast; the dashed number is accepted and shown as
		// eleven digits with the dashes removed.
		type(main, R.id.panel_edit_inputEt, "1370000000");
		main.findViewById(R.id.panel_edit_btnOK).performClick();
		assertEquals("手机号位数难道不是11位吗?", ShadowToast.getTextOfLatestToast());
		type(main, R.id.panel_edit_inputEt, "137-0000-0009");
		main.findViewById(R.id.panel_edit_btnOK).performClick();
		assertEquals("13700000009", text(main, R.id.bindParent_phone));
		main.findViewById(R.id.btnBindRelative).performClick();
		main.findViewById(R.id.btn_yeye).performClick();
		assertEquals("爷爷", text(main, R.id.bindParent_relative));
		// On success the bind panel closes and the detail panel is shown again.
		main.findViewById(R.id.btnOK_bind).performClick();
		idleUntil(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(shown(main, R.id.panel_detail) && !shown(main, R.id.panel_bind_parent));

		// the server keeps the binding: the same parent again is refused (once a relation is chosen)
		main.findViewById(R.id.btnBindParent).performClick();
		// The same number again, but OK is tapped before a relation is chosen, which is rejected
		// with the empty-relation toast.
		main.findViewById(R.id.btnBindMobile).performClick();
		type(main, R.id.panel_edit_inputEt, "13700000009");
		main.findViewById(R.id.panel_edit_btnOK).performClick();
		main.findViewById(R.id.btnOK_bind).performClick();
		assertEquals("称谓不能为空", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.btnBindRelative).performClick();
		main.findViewById(R.id.btn_yeye).performClick();
		// With a relation chosen the request goes out, and the server's refusal of the repeat
		// binding leaves the bind panel open.
		main.findViewById(R.id.btnOK_bind).performClick();
		idleUntil(() -> "未知错误".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertTrue(shown(main, R.id.panel_bind_parent));
	}

	@Test
	public void newHeadPhotoFromCameraAndCrop() throws Exception {
		// Registered before the screen opens, so the app's calls on MediaStore's authority reach
		// MediaHost.
		Robolectric.setupContentProvider(MediaHost.class, MediaStore.AUTHORITY);
		ListView list = openFirstChild();
		main.findViewById(R.id.btnChangeHead).performClick();
		main.findViewById(R.id.btn_camera).performClick();
		// the camera app writes its photo where asked and returns; then the crop app does the same
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		// The camera request (code 5001) is answered by writing a 640-pixel square JPEG to its
		// output URI and returning RESULT_OK with no data.
		assertEquals(5001, camera.requestCode);
		hostWrites(camera, 640);
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		// That result makes the app start the crop request (code 5004), answered the same way with
		// a 300-pixel picture.
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(5004, crop.requestCode);
		hostWrites(crop, 300);
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);

		idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// the list is re-read with the photo the server now serves
		idleUntil(() -> ((StudentInfo) list.getAdapter().getItem(0)).getHeadImgUrl()
				.startsWith(servers.baseUrl() + "files/up"), 10000);
	}

	/** Logs in as the seed parent of one child and taps children in the slide menu. */
	private void openOnlyChild() {
		// Builds the activity without loginToHome and logs in the seed parent of one child; such a
		// parent has no switch-child button.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		startTaskService();
		LoginTest.login(main, "13800000002", PASSWORD);
		waitFrag(TSXT_Define.FRAGID_MAIN);
		assertTrue(!shown(main, R.id.btnSwitchChild));
		main.findViewById(R.id.btn_titleLeft).performClick();
		main.findViewById(R.id.btnChild).performClick();
	}

	@Test
	public void aParentOfOneChildGoesStraightToItsDetail() {
		openOnlyChild();
		// With one child, the children screen opens straight on the detail panel and shows no
		// list.
		waitFrag(41);
		assertTrue(shown(main, R.id.panel_detail) && !shown(main, R.id.listView1));
		assertEquals("张乐乐", text(main, R.id.detail_child_name));
		// The class is checked only once it arrives; name and birthday are asserted directly.
		idleUntil(() -> "大一班".equals(text(main, R.id.detail_child_banji)), 10000);
		assertEquals("2011-02-20", text(main, R.id.detail_child_birthday));
		// back leaves for home: there is no list to go back to
		main.findViewById(R.id.btn_titleLeft).performClick();
		waitFrag(TSXT_Define.FRAGID_MAIN);
	}

	@Test
	public void aParentOfOneChildChangesTheRelationBeforeTheDetailReturns() {
		openOnlyChild();
		// the screen opens without running the main thread, so the detail (222) has not returned yet
		main.getSupportFragmentManager().executePendingTransactions();
		// Choosing a preset relation sends the change at once; the success toast and new text must
		// appear even though the detail answer has not yet arrived.
		main.findViewById(R.id.btnModifyRelative).performClick();
		main.findViewById(R.id.btn_mama).performClick();
		idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("妈妈", text(main, R.id.detail_child_relative));
	}

	@Test
	public void personalHeadPhotoFromThePicker() throws Exception {
		main = loginToHome();
		main.findViewById(R.id.btn_titleLeft).performClick();
		main.findViewById(R.id.btnPersonal).performClick();
		// Fragment id 10 shows the parent's name and the login ID in the phone field.
		waitFrag(10);
		assertEquals("王建国", text(main, R.id.name));
		assertEquals(LOGIN_ID, text(main, R.id.myPhone));
		main.findViewById(R.id.btn_picture).performClick();
		// the picker returns a photo of the phone; the crop app writes its picture
		IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		// The picker (request 6001) is answered with a FileList extra holding one path; the crop
		// request that follows must carry that same file URI as its data.
		assertEquals(6001, picker.requestCode);
		File photo = new File(main.getCacheDir(), "DCIM_0001.jpg");
		write(photo, 640);
		ArrayList<String> files = new ArrayList<String>();
		files.add(photo.getPath());
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("FileList", files));
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		hostWrites(crop, 300);
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
		idleUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000);
		// The new head image URL is stored in shared preferences under HeadImageUrl and must point
		// under the server's upload path.
		assertTrue(MyUtils.getSharedPreference(main).getString("HeadImageUrl", "").startsWith(servers.baseUrl() + "files/up"));
	}

	/** The host's media provider: a scanned file keeps its own file URI. */
	public static class MediaHost extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		/**
		 * No rows are kept: query and getType return null, insert returns null and the writes
		 * report zero rows.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static void hostWrites(IntentForResult started, int size) throws Exception {
		// Treats the URI's path as a local file; the started intent must carry EXTRA_OUTPUT.
		write(new File(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), size);
	}

	private static void write(File f, int size) throws Exception {
		FileOutputStream os = new FileOutputStream(f);
		// A blank size-by-size ARGB bitmap compressed as JPEG at quality 90.
		Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
		os.close();
	}
}
