/*
 * Robolectric tests of how MainActivity passes results to the current fragment. Before each test a
 * fresh RecordingFragment is made current. Each test then starts a request, answers the next
 * started activity with a result code and intent through answer, and checks the fragment's got
 * list. Each entry in that list is an array of a task id and its arguments. assertGot removes the
 * entry it checks, so every step begins with an empty list, and a size of 0 shows that a result
 * was dropped.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.dalvono.tsxt_parent.activity.CaptureActivity;
import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;
import com.zalmerio.framework.media.MyImageUtils;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** MyFragmentActivityBase hands camera, crop, picker and scan results to the current fragment. */
public class ActivityResultTest extends AppTestBase {
	private MainActivity main;
	private RecordingFragment rec;

	@Before
	public void showScreen() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		rec = new RecordingFragment();
		// Idling the main looper after changeFragment runs whatever the change posted, so the
		// fragment is in place before the first result is delivered.
		MyFragmentManager.getInstance().changeFragment(main, rec, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera's photo is shrunk into a copy without "_temp" (5001); a crop (5004) gives its file; a cancelled crop drops the photo. */
	@Test
	public void cameraAndCropResults() throws Exception {
		// MediaStoreHost is registered under the authority media before the camera is opened, and
		// it is the only media provider this test has.
		Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		File dir = main.getCacheDir();
		File temp = new File(dir, "head_temp.jpg");
		File photo = new File(dir, "head.jpg");
		MyImageUtils.openCameraImage(main, temp.getPath());
		// The test writes a 40x30 JPEG at the temp path itself, as a camera app would, and then
		// answers RESULT_OK with no data.
		FileOutputStream out = new FileOutputStream(temp);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		answer(Activity.RESULT_OK, null);
		// Task 5 with type 5001 carries the path without "_temp". The temp file is gone, and a
		// decoded width of 40 shows the small picture kept its size.
		assertGot(5, map(5001, photo.getPath()));
		assertFalse(temp.exists());
		assertEquals(40, BitmapFactory.decodeFile(photo.getPath()).getWidth());

		File crop = new File(dir, "crop.jpg");
		MyImageUtils.cropImage(main, Uri.fromFile(photo), crop.getPath());
		answer(Activity.RESULT_OK, null);
		assertGot(5, map(5004, crop.getPath()));

		// The second crop of the same photo is cancelled: nothing reaches the fragment, and
		// head.jpg from the camera step is deleted.
		MyImageUtils.cropImage(main, Uri.fromFile(photo), crop.getPath());
		answer(Activity.RESULT_CANCELED, null);
		assertEquals(0, rec.got.size());
		assertFalse(photo.exists());
	}

	/** A picked picture (5002) and files from the media picker (6001-6003) go with their code; a scan gives refresh(9) unless "-1". */
	@Test
	public void pickerAndScanResults() {
		// A picker's content uri is passed on as Data unchanged, not turned into a file path.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		main.startActivityForResult(new Intent(Intent.ACTION_PICK), 5002);
		answer(Activity.RESULT_OK, new Intent().setData(picture));
		assertGot(5, map(5002, picture));

		ArrayList<String> files = new ArrayList<String>(Arrays.asList("/sdcard/a.mp3", "/sdcard/b.mp3"));
		// MediaSelecterActivity returns its choice under FileList, and the same list arrives as
		// Data under request code 6002.
		main.startActivityForResult(new Intent(main, MediaSelecterActivity.class), 6002);
		answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra("FileList", files));
		assertGot(5, map(6002, files));

		// Scans are started from the fragment with code 7000. A result of "-1" is dropped, and any
		// other text arrives as task 9 with the text itself as the argument, not wrapped in a map.
		rec.startActivityForResult(new Intent(main, CaptureActivity.class), 7000);
		answer(Activity.RESULT_OK, new Intent().putExtra("ScanCodeResult", "-1"));
		assertEquals(0, rec.got.size());
		rec.startActivityForResult(new Intent(main, CaptureActivity.class), 7000);
		answer(Activity.RESULT_OK, new Intent().putExtra("ScanCodeResult", "http://127.0.0.1/s"));
		assertGot(9, "http://127.0.0.1/s");
	}

	/** A fragment's own request that is no scan comes back to its onActivityResult. */
	@Test
	public void fragmentOwnResultReachesFragment() {
		// A final array lets the anonymous subclass write back what its override received.
		final Object[] back = new Object[2];
		RecordingFragment own = new RecordingFragment() {
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				back[0] = requestCode;
				back[1] = data.getStringExtra("Name");
			}
		};
		MyFragmentManager.getInstance().changeFragment(main, own, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Code 42 is neither a scan nor one of the media codes above, so the result reaches the
		// fragment's own onActivityResult and got stays empty.
		own.startActivityForResult(new Intent(Intent.ACTION_PICK), 42);
		answer(Activity.RESULT_OK, new Intent().putExtra("Name", "a.txt"));
		assertEquals(42, back[0]);
		assertEquals("a.txt", back[1]);
		assertEquals(0, own.got.size());
	}

	/** The media store as Android 11+ runs it for apps targeting older versions: a camera's file output gets a media uri. */
	public static class MediaStoreHost extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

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

	private void answer(int resultCode, Intent data) {
		// getNextStartedActivity consumes the most recently started intent, so each answer replies
		// to the latest start; idling then runs the work that the result posted.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertGot(int taskId, Object args) {
		// Exactly one entry must be waiting, and the checked entry is removed so the next step
		// starts from an empty list.
		assertEquals(1, rec.got.size());
		assertEquals(taskId, rec.got.get(0)[0]);
		assertEquals(args, rec.got.remove(0)[1]);
	}

	/**
	 * Arguments are compared as a map with the keys Type and Data, and HashMap equality ignores
	 * insertion order.
	 */
	private static Map<String, Object> map(int type, Object data) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("Type", type);
		m.put("Data", data);
		return m;
	}
}
