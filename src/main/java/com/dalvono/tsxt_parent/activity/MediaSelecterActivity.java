/*
 * Lists media files of one kind for multiple-choice selection and returns the chosen paths.
 * onCreate chooses the MediaStore collection from FileType, and queryFiles fills fileList with the
 * paths whose extension matches. The list rows show the file names, at the same positions as their
 * paths in fileList. getSelected maps the checked positions back to paths, both when enforcing the
 * limit and when returning the result. pickPictures is a ready-made launcher for choosing JPEG
 * pictures.
 */
package com.dalvono.tsxt_parent.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 媒体文件选择: 按 Selection/SelectionArgs 查询媒体库, 只保留扩展名在 FileExts 中的文件,
 * 最多勾选 MaxSelectCount 个, 以 FileList (文件路径) 返回 RESULT_OK。
 * FileType: 4 图片, 2 音频, 1 视频。
 */
public class MediaSelecterActivity extends Activity implements View.OnClickListener {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".MediaSelecterActivity";

	/**
	 * Upper bound of checked rows; the item click listener enforces it by unchecking the row that
	 * goes over.
	 */
	private int maxSelectCount = 1;
	/**
	 * Paths in display order; position i of the list view is fileList.get(i), which getSelected
	 * depends on.
	 */
	private List<String> fileList = new ArrayList<String>();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_selecter_activity);

		Intent intent = getIntent();
		maxSelectCount = intent.getIntExtra("MaxSelectCount", 1);
		// When FileType is absent, 4 selects the image collection; any value other than 2 or 1
		// also falls back to images.
		int fileType = intent.getIntExtra("FileType", 4);

		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		int titleRes = R.string.media_title_picture;
		if (fileType == 2) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			titleRes = R.string.media_title_audio;
		} else if (fileType == 1) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			titleRes = R.string.media_title_video;
		}
		((TextView) findViewById(R.id.title)).setText(titleRes);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// The "" prefix makes the FileExts argument a non-null string before queryFiles splits it.
		queryFiles(uri, intent.getStringExtra("Selection"),
				intent.getStringArrayExtra("SelectionArgs"), "" + intent.getStringExtra("FileExts"));

		List<String> names = new ArrayList<String>();
		for (String path : fileList) {
			// Rows show only the part after the last '/', so "/a/b/c.jpg" is shown as "c.jpg".
			names.add(path.substring(path.lastIndexOf("/") + 1));
		}
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 超过可选数量时撤销这次勾选
				if (listView.isItemChecked(position) && getSelected().size() > maxSelectCount) {
					listView.setItemChecked(position, false);
					Toast.makeText(MediaSelecterActivity.this,
							getString(R.string.media_max, maxSelectCount), Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The empty view shows when the query found nothing or failed.
		findViewById(R.id.emptyView).setVisibility(fileList.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private void queryFiles(Uri uri, String selection, String[] selectionArgs, String fileExts) {
		// 没有查询条件时不带参数
		if (MyUtils.isBlank(selection)) {
			selection = null;
			selectionArgs = null;
		}
		// "|" is escaped because split takes a regex; ".jpg|.jpeg" becomes [".jpg", ".jpeg"], and
		// both sides are lower-cased so ".JPG" files also match.
		String[] exts = fileExts.toLowerCase().split("\\|");
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, selectionArgs, MediaStore.MediaColumns.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Rows without a path are skipped so the extension test never sees null.
				if (path == null) {
					continue;
				}
				for (String ext : exts) {
					// Empty entries from "||" or a blank FileExts are ignored, and the break adds
					// a path once even when two extensions match it.
					if (ext.length() > 0 && path.toLowerCase().endsWith(ext)) {
						fileList.add(path);
						break;
					}
				}
			}
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		MyLogger.d(DEBUG, TAG, "queryFiles, " + uri + ", count=" + fileList.size());
	}

	/** 选 JPEG 图片 (最多 maxSelectCount 张), 结果以请求码 6001 回到 activity */
	public static void pickPictures(Activity activity, int maxSelectCount) {
		Intent intent = new Intent(activity, MediaSelecterActivity.class);
		intent.putExtra("MaxSelectCount", maxSelectCount);
		intent.putExtra("FileType", 4);
		intent.putExtra("Selection", "mime_type=?");
		intent.putExtra("SelectionArgs", new String[] { "image/jpeg" });
		intent.putExtra("FileExts", ".jpg|.jpeg");
		// The result comes back to activity's onActivityResult with request code 6001 and the
		// FileList extra.
		MyUIHelper.startActivitySafelyForResult(activity, intent, 6001);
	}

	private ArrayList<String> getSelected() {
		ArrayList<String> selected = new ArrayList<String>();
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		for (int i = 0; i < fileList.size(); i++) {
			// Walks only the indices of fileList, so the checked array and the path list must have
			// the same order.
			if (checked.get(i)) {
				selected.add(fileList.get(i));
			}
		}
		return selected;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_ok) {
			Intent data = new Intent();
			// OK returns the checked paths, possibly an empty list; any other click returns
			// RESULT_CANCELED without data.
			data.putStringArrayListExtra("FileList", getSelected());
			setResult(RESULT_OK, data);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
