/*
 * Shared helpers the feature tests use to reach screens and views: open and await wait for a
 * screen's view, find walks the visible view tree for a text, and row and clickRow scroll a list
 * until a row shows that text, then tap it as a user would. For media, mediaStore fills the static
 * rows of MediaStoreRows and registers it under the media authority, and pick runs
 * MediaSelecterActivity on the intent the app started and delivers its result back to the host.
 */
package com.dalvono.tsxt_parent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Screen helpers for the feature tests: open a screen, find texts and rows, and the host's media store and picker. */
public abstract class FeatureTestBase extends AppTestBase {
	/** Opens a screen the way the app's menus do. */
	protected static void open(FragmentActivity main, Fragment fragment) {
		// Switches screens through the app's own fragment manager and waits up to 5000 ms for the
		// fragment's view to exist.
		MyFragmentManager.getInstance().changeFragment(main, fragment, 0);
		idleUntil(() -> fragment.getView() != null, 5000);
	}

	/** The view with this id once the screen holding it is shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T await(Activity a, int id) {
		// Polls until the view is inflated, then looks it up again to return it.
		idleUntil(() -> a.findViewById(id) != null, 5000);
		return (T) a.findViewById(id);
	}

	/** The visible TextView under root whose text contains text, or null. */
	protected static TextView find(View root, String text) {
		// An invisible root hides its whole subtree: the search stops there even if a child is
		// visible.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Matching is by substring; concatenating with an empty string turns the CharSequence text
		// into a String.
		if (root instanceof TextView && ("" + ((TextView) root).getText()).contains(text)) {
			return (TextView) root;
		}
		// Depth-first, and the first match in child order wins when several views contain the
		// text.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView t = find(((ViewGroup) root).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Waits up to 10000 ms for find to see the text under root.
	 */
	protected static void waitText(View root, String text) {
		idleUntil(() -> find(root, text) != null, 10000);
	}

	/** The list row showing text, once there is one. */
	protected static View row(AdapterView<?> lv, String text) {
		// A one-element array, so the polling lambda can keep the row it found.
		View[] row = new View[1];
		idleUntil(() -> {
			for (int i = 0; i < lv.getChildCount() && row[0] == null; i++) {
				// Only on-screen children are searched, since getChildAt indexes visible rows, not
				// adapter positions.
				row[0] = find(lv.getChildAt(i), text) != null ? lv.getChildAt(i) : null;
			}
			if (row[0] == null && lv.getCount() > 0) {
				// scrolls on, back to the top after the last row
				int last = lv.getLastVisiblePosition();
				// With 20 items and rows 0 to 5 visible, last is 5 and the list jumps to position
				// 5; once last reaches 19 it goes back to 0. Math.max keeps the jump at least one
				// past the first visible row.
				lv.setSelection(last >= lv.getCount() - 1 ? 0 : Math.max(last, lv.getFirstVisiblePosition() + 1));
			}
			return row[0] != null;
		}, 10000);
		return row[0];
	}

	/** Taps the list row showing text as a user does; returns the row. */
	protected static View clickRow(AdapterView<?> lv, String text) {
		View row = row(lv, text);
		// performItemClick needs the row's adapter position and id, so the list's item click
		// listener gets what a real tap delivers.
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		return row;
	}

	/** A small JPEG file of one colour, as the camera or gallery leaves it. */
	protected static File jpeg(String name, int rgb) throws Exception {
		// 64 by 48 pixels, all set to rgb, written as JPEG into the app's cache directory; the
		// same name again overwrites the file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** The host's media store: rows {path, mime type} for content://media/... */
	public static class MediaStoreRows extends ContentProvider {
		/**
		 * Static and shared across tests; mediaStore clears it before each fill.
		 */
		static final List<String[]> ROWS = new ArrayList<String[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : ROWS) {
				// With no selection every row is returned; otherwise args[0] is compared with the
				// MIME type. Only the path is added, so the projection must name exactly one
				// column, or MatrixCursor rejects the row.
				if (selection == null || r[1].equals(args[0])) {
					c.addRow(new Object[] { r[0] });
				}
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Puts files in the media store; each is {path, mime type}. */
	protected static void mediaStore(String[]... rows) {
		MediaStoreRows.ROWS.clear();
		for (String[] r : rows) {
			MediaStoreRows.ROWS.add(r);
		}
		Robolectric.setupContentProvider(MediaStoreRows.class, "media");
	}

	/** Runs the picker the app started from host, ticks the named files, confirms and hands its result back. */
	protected static Activity pick(Activity host, String... names) {
		// Takes the host's next activity-for-result, builds the picker from that intent, ticks
		// each named row in turn and confirms; the picker's result code and intent then go back to
		// the host as a real return would.
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		Activity picker = Robolectric.buildActivity(MediaSelecterActivity.class, started.intent).setup().get();
		AdapterView<?> lv = (AdapterView<?>) picker.findViewById(R.id.list);
		for (String name : names) {
			clickRow(lv, name);
		}
		picker.findViewById(R.id.btn_ok).performClick();
		shadowOf(host).receiveResult(started.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		idleUntil(() -> true, 100);
		return picker;
	}
}
