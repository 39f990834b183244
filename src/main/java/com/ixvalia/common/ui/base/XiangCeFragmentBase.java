/*
 * Runs a paged album feed shared by subclasses. onResume lets the subclass set its parameters,
 * wires whichever buttons the layout has, and loads the first page only when nothing is held.
 * Actions go to abstract hooks that start service tasks, and refresh applies each result to list,
 * addFileList, the viewer or playback state before redrawing. The field_add panel collects picks
 * in addFileList, and field_edit holds editItem until the update result returns. panel_res_viewer
 * pages through the picture files of viewerItem. Audio uses a pending and playing pair: MEDIA_PLAY
 * confirms it and MEDIA_STOP clears it.
 */
package com.ixvalia.common.ui.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.media.MyPictureHelper;
import com.zalmerio.framework.model.ResFileInfo;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyPullRefreshListView;
import com.zalmerio.framework.ui.MyPullRefreshListView.OnLoadMoreListener;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.R;
import com.ixvalia.common.models.XiangCeResInfo;
import com.ixvalia.common.service.CommonServiceTaskDefine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 相册 (宝宝相册与班级相册共用): 分页列表, 发布面板 field_add, 编辑面板 field_edit, 图片查看
 * panel_res_viewer, 音频播放 (任务 6/8) 和视频播放; 各操作经子类的钩子发出任务, 结果在 refresh 中处理。
 */
public abstract class XiangCeFragmentBase extends MyFragmentBase implements IFragment,
		View.OnClickListener {
	private static final boolean DEBUG = MyLogger.DEBUG;

	/**
	 * Cap on files per post; picks beyond it are dropped silently. It is static and not final, so
	 * a change applies to every instance.
	 */
	protected static int MAX_FILE_COUNT = 9;

	/**
	 * Feed items in display order; load-more pages from the last element, and new posts are
	 * inserted at index 0.
	 */
	protected List<XiangCeResInfo> list = new ArrayList<XiangCeResInfo>();
	/**
	 * All entries share fileType; picking a different type first empties the list.
	 */
	protected List<ResFileInfo> addFileList = new ArrayList<ResFileInfo>();
	protected int fileType = 4; // 4 图片, 2 音频, 1 视频
	protected XiangCeAdapter adapter = null;
	protected MediaPlayer mediaPlayer = null;

	/**
	 * Compared by identity in the adapter to label the stop button; it is set only when MEDIA_PLAY
	 * succeeds.
	 */
	private ResFileInfo playingFile = null;
	private ResFileInfo pendingPlayFile = null;
	/**
	 * Set by a row's edit button and cleared by hideFieldEdit; the edit-ok button does nothing
	 * while it is null.
	 */
	private XiangCeResInfo editItem = null;
	/**
	 * Text sent with the update, kept so the success result can apply the same text to editItem.
	 */
	private String editContent = "";
	protected XiangCeResInfo viewerItem = null;
	/**
	 * Only the type 4 files of viewerItem, in order; viewerIndex is clamped into this list before
	 * each display.
	 */
	private List<ResFileInfo> viewerFiles = new ArrayList<ResFileInfo>();
	private int viewerIndex = 0;
	/**
	 * Kept across the asynchronous delete so the success result can remove the same object from
	 * both lists.
	 */
	private ResFileInfo deletingFile = null;

	protected MediaPlayer.OnBufferingUpdateListener mAudioBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			MyLogger.d(DEBUG, TAG, "audio buffering " + percent + "%");
		}
	};

	/**
	 * Returning true marks the error handled, so the completion listener is not also called.
	 */
	protected MediaPlayer.OnErrorListener mAudioErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			MyUIHelper.showShortToast(getActivity(), "播放失败");
			stopAudio(mp);
			return true;
		}
	};

	protected MediaPlayer.OnInfoListener mAudioInfoListener = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			MyLogger.d(DEBUG, TAG, "audio info " + what);
			// Returning false leaves the info event unhandled.
			return false;
		}
	};

	protected MediaPlayer.OnCompletionListener mAudioCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stopAudio(mp);
		}
	};

	private OnLoadMoreListener mOnLoadMoreListener = new OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			if (list.size() > 0) {
				// 下一页: 最后一条的编号 (去掉 "bindCode:" 前缀) 和时间
				XiangCeResInfo last = list.get(list.size() - 1);
				// With no colon, lastIndexOf gives -1 and the whole ID is sent; for "k:57" only
				// "57" is sent, together with the item's CreateTime.
				getListData(last.getID().substring(last.getID().lastIndexOf(":") + 1),
						last.getCreateTime());
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);
		View rootView = getView();
		// Runs on every resume, before the first-page load below.
		initParams();

		int[] buttons = { R.id.btn_back, R.id.btn_refresh, R.id.btn_add, R.id.btn_album,
				R.id.btn_more, R.id.btn_request_photo, R.id.btn_add_cancel, R.id.btn_add_ok,
				R.id.btn_pick_picture, R.id.btn_pick_audio, R.id.btn_pick_video,
				R.id.btn_edit_cancel, R.id.btn_edit_ok, R.id.btn_viewer_close, R.id.btn_viewer_prev,
				R.id.btn_viewer_next, R.id.btn_viewer_save, R.id.btn_viewer_delete,
				R.id.btn_viewer_keep };
		for (int id : buttons) {
			View button = rootView.findViewById(id);
			// Buttons missing from a subclass layout are skipped rather than failing.
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		// Owners lose the keep button and others lose the delete button, so the viewer offers
		// exactly one of the two.
		rootView.findViewById(isOwner() ? R.id.btn_viewer_keep : R.id.btn_viewer_delete)
				.setVisibility(View.GONE);

		MyPullRefreshListView listView = (MyPullRefreshListView) rootView
				.findViewById(R.id.albumListView);
		adapter = new XiangCeAdapter();
		listView.setAdapter(adapter);
		showFileNames();

		if (list.size() == 0) {
			// "0" requests the first page; refresh treats it as a first page that shows no error
			// toast. Returning to the screen with items held keeps the loaded pages.
			getListData("0", "");
		}
	}

	/** 偏好中保存的 JSON (如 CurModelParams, CurChildInfo), 没有时为空对象 */
	protected JSONObject getPrefJSON(String key) {
		try {
			// A missing preference makes the empty default fail to parse, which returns the empty
			// object.
			return new JSONObject(MyUtils.getSharedPreference(getActivity()).getString(key, ""));
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** 读取当前孩子/班级等参数并设置标题 */
	protected abstract void initParams();

	/** 是否是自己的相册 (可发布、编辑、删除) */
	protected abstract boolean isOwner();

	/** 切换到另一本相册 */
	protected abstract void onAlbumClick();

	public void hideFieldEdit() {
		getView().findViewById(R.id.field_edit).setVisibility(View.INVISIBLE);
		MyUIHelper.hideKeyBoard(getActivity());
		// Clearing editItem means a later edit result no longer changes any item.
		editItem = null;
	}

	public void hideFieldAdd() {
		getView().findViewById(R.id.field_add).setVisibility(View.INVISIBLE);
		MyUIHelper.hideKeyBoard(getActivity());
		((TextView) getView().findViewById(R.id.inputEt)).setText("");
		addFileList.clear();
		// Redraws the file names so the emptied selection shows as blank text.
		showFileNames();
	}

	private void showFileNames() {
		String names = "";
		for (ResFileInfo file : addFileList) {
			// Names are joined one per line; trim removes the trailing newline, and an empty list
			// yields empty text.
			names += file.getShowFileName() + "\n";
		}
		((TextView) getView().findViewById(R.id.add_files)).setText(names.trim());
	}

	private void confirm(String message, final Runnable action) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
				.setPositiveButton(R.string.shell_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The action runs only on the positive button; cancel just closes the
						// dialog.
						action.run();
					}
				}).setNegativeButton(R.string.btn_cancel, null).show();
	}

	private void openViewer(XiangCeResInfo item, ResFileInfo file) {
		viewerItem = item;
		viewerFiles.clear();
		for (ResFileInfo f : item.getFileList()) {
			if (f.getType() == 4) {
				viewerFiles.add(f);
			}
		}
		// indexOf uses equals. A file not found gives -1, which showViewerPicture clamps to 0.
		viewerIndex = viewerFiles.indexOf(file);
		getView().findViewById(R.id.panel_res_viewer).setVisibility(View.VISIBLE);
		showViewerPicture();
	}

	private void showViewerPicture() {
		if (viewerFiles.size() == 0) {
			// An item with no pictures, or whose last picture was deleted, closes the viewer.
			getView().findViewById(R.id.panel_res_viewer).setVisibility(View.INVISIBLE);
			return;
		}
		// Keeps prev and next at the ends: with 3 pictures, next from index 2 gives 3, clamped
		// back to 2, and prev from 0 stays at 0.
		viewerIndex = Math.max(0, Math.min(viewerIndex, viewerFiles.size() - 1));
		ResFileInfo file = viewerFiles.get(viewerIndex);
		((TextView) getView().findViewById(R.id.viewer_title)).setText((viewerIndex + 1) + "/"
				+ viewerFiles.size());
		MyImageViewHelper.showNetImage(getActivity(), (ImageView) getView().findViewById(
				R.id.viewer_image), "" + file.getFileUrl(), "" + file.getCacheFile());
	}

	private void onAudioClick(ResFileInfo file) {
		// Tapping the file that is playing stops it. Any other tap marks the file pending and asks
		// the hook to play it; playingFile changes only when MEDIA_PLAY succeeds.
		if (file == playingFile && mediaPlayer != null) {
			stopAudio(mediaPlayer);
		} else {
			pendingPlayFile = file;
			playAudio(file);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		View rootView = getView();
		if (id == R.id.btn_back) {
			onBackClick();
		} else if (id == R.id.btn_refresh) {
			// "-1" also counts as a first page in refresh, but unlike "0" its ErrMsg is shown.
			getListData("-1", "");
		} else if (id == R.id.btn_add) {
			rootView.findViewById(R.id.field_add).setVisibility(View.VISIBLE);
		} else if (id == R.id.btn_album) {
			onAlbumClick();
		} else if (id == R.id.btn_add_cancel) {
			hideFieldAdd();
		} else if (id == R.id.btn_add_ok) {
			onAddClick();
		} else if (id == R.id.btn_pick_picture) {
			startSelectPicture();
		} else if (id == R.id.btn_pick_audio) {
			startSelectAudio();
		} else if (id == R.id.btn_pick_video) {
			startSelectVideo();
		} else if (id == R.id.btn_edit_cancel) {
			hideFieldEdit();
		} else if (id == R.id.btn_edit_ok && editItem != null) {
			// Captured now and applied to editItem only when the update succeeds.
			editContent = "" + ((TextView) rootView.findViewById(R.id.edit_content)).getText();
			onClick_btnUpdateContent(editItem.getID(), editContent);
		} else if (id == R.id.btn_viewer_close) {
			rootView.findViewById(R.id.panel_res_viewer).setVisibility(View.INVISIBLE);
		} else if (id == R.id.btn_viewer_prev || id == R.id.btn_viewer_next) {
			// Steps first; showViewerPicture then clamps the index into range.
			viewerIndex += (id == R.id.btn_viewer_next) ? 1 : -1;
			showViewerPicture();
		} else if (id == R.id.btn_viewer_save && viewerFiles.size() > 0) {
			onClick_btnSaveToLocal(Arrays.asList("" + getViewerFile().getFileUrl()));
		} else if (id == R.id.btn_viewer_delete && viewerFiles.size() > 0) {
			confirm("确定删除这张图片吗?", new Runnable() {
				@Override
				public void run() {
					// Chosen at confirmation time, so it names the picture shown when the user
					// agreed.
					deletingFile = getViewerFile();
					onClick_btnDeleteSub(viewerItem.getID(), Arrays.asList(deletingFile.getID()));
				}
			});
		}
	}

	/** 查看器中当前显示的图片 */
	protected ResFileInfo getViewerFile() {
		return viewerFiles.get(viewerIndex);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		if (!(args instanceof Map) || getView() == null) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>) args;
		if (taskId == CommonServiceTaskDefine.GET_PHOTO) {// 选择的文件
			List<String> files = (List<String>) result.get("Data");
			int type = (Integer) result.get("Type");
			// Type 6001 maps to 4, 6002 to 2, and any other value to 1, the same codes fileType
			// uses.
			type = (type == 6001) ? 4 : (type == 6002 ? 2 : 1);
			if (files != null) {
				// One post holds one file type: three picked pictures followed by an audio pick
				// leave only the audio.
				if (type != fileType) {
					addFileList.clear();
					fileType = type;
				}
				for (String path : files) {
					// With 7 files already held and 5 picked, only the first 2 are added.
					if (addFileList.size() < MAX_FILE_COUNT) {
						ResFileInfo file = new ResFileInfo();
						// The display name is the part after the last '/'; a path without one is
						// used whole.
						String name = path.substring(path.lastIndexOf("/") + 1);
						file.setCacheFile(path);
						file.setFileName(name);
						file.setShowFileName(name);
						file.setType(type);
						addFileList.add(file);
					}
				}
				showFileNames();
			}
			return;
		}

		// A missing Result counts as the non-zero code 6, so the branches below take their failure
		// paths.
		int res = result.get("Result") == null ? 6 : (Integer) result.get("Result");
		String errMsg = (String) result.get("ErrMsg");
		if (taskId == CommonServiceTaskDefine.MEDIA_PLAY) {// 开始播放
			if (res == 0) {
				mediaPlayer = (MediaPlayer) result.get("MediaPlayer");
				playingFile = pendingPlayFile;
			} else {
				MyUIHelper.showShortToast(getActivity(), "播放失败");
			}
		} else if (taskId == CommonServiceTaskDefine.MEDIA_STOP) {// 停止播放
			if (result.get("MediaPlayer") == mediaPlayer) {
				mediaPlayer = null;
				playingFile = null;
			}
		} else if (taskId == CommonServiceTaskDefine.XIANGCE_CHILD_GET_LIST
				|| taskId == CommonServiceTaskDefine.XIANGCE_CLASS_GET_LIST) {
			// A missing LastAlbumItemID becomes the text "null", which is not a first page.
			String lastID = "" + result.get("LastAlbumItemID");
			boolean firstPage = lastID.equals("-1") || lastID.equals("0");
			MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(
					R.id.albumListView);
			// The load-more spinner is always ended, even when the load failed.
			listView.onLoadMoreComplete();
			if (firstPage) {
				// First-page results clear the list before appending, so a failed refresh empties
				// the feed.
				list.clear();
			}
			if (res == 0) {
				List<XiangCeResInfo> tempList = (List<XiangCeResInfo>) result.get("List");
				list.addAll(tempList);
				// A page under 10 items ends paging: 10 items keep load-more active, 9 turn it
				// off, and a failure also turns it off.
				listView.setOnLoadMoreListener(tempList.size() < 10 ? null : mOnLoadMoreListener);
			} else {
				listView.setOnLoadMoreListener(null);
			}
			// The initial "0" load shows no error toast; refresh and later pages do.
			if (!MyUtils.isBlank(errMsg) && !lastID.equals("0")) {
				MyUIHelper.showShortToast(getActivity(), errMsg);
			}
			getView().findViewById(R.id.emptyView).setVisibility(
					list.size() == 0 ? View.VISIBLE : View.GONE);
		} else if (taskId == CommonServiceTaskDefine.XIANGCE_CHILD_ADD_GOOD
				|| taskId == CommonServiceTaskDefine.XIANGCE_CLASS_ADD_GOOD) {// 赞
			if (res == 0) {
				// Indexes list by the position sent with the request and overwrites the count with
				// the returned GoodCount.
				list.get((Integer) result.get("position")).setGoodCount(
						(Integer) result.get("GoodCount"));
			}
		} else if (taskId == CommonServiceTaskDefine.XIANGCE_CHILD_DELETE) {// 删除
			if (res == 0) {
				// intValue selects remove(int), so the item is removed by index rather than by
				// object.
				list.remove(((Integer) result.get("position")).intValue());
			}
		} else if (taskId >= CommonServiceTaskDefine.XIANGCE_CHILD_DELETE_SUB
				&& taskId <= CommonServiceTaskDefine.XIANGCE_CLASS_SAVE_TO_CHILD
				&& taskId != CommonServiceTaskDefine.XIANGCE_CHILD_FILE_ADDING) {
			MyUIHelper.hideProgressView(getActivity());
			if (res == 0 && taskId == CommonServiceTaskDefine.XIANGCE_CHILD_DELETE_SUB) {// 删除图片
				// After removing the file from both lists, showViewerPicture clamps the index or
				// closes the viewer if no picture remains.
				viewerItem.getFileList().remove(deletingFile);
				viewerFiles.remove(deletingFile);
				showViewerPicture();
			} else if (res == 0 && taskId == CommonServiceTaskDefine.XIANGCE_CHILD_EDIT_CONTENT) {// 修改
				// editItem is null if the panel was cancelled while the request ran; the panel is
				// hidden either way.
				if (editItem != null) {
					editItem.setContent(editContent);
				}
				hideFieldEdit();
			} else if (res == 0 && taskId >= CommonServiceTaskDefine.XIANGCE_CHILD_ADD_TEXT
					&& taskId <= CommonServiceTaskDefine.XIANGCE_CHILD_ADD_VIDEO) {// 发布
				// A returned post goes to the top of the feed, and the add panel is reset even
				// when no Data came back.
				XiangCeResInfo item = (XiangCeResInfo) result.get("Data");
				if (item != null) {
					list.add(0, item);
				}
				hideFieldAdd();
			}
		}

		if (taskId == CommonServiceTaskDefine.XIANGCE_SAVE_TO_LOCAL
				|| taskId == CommonServiceTaskDefine.XIANGCE_CLASS_ADD_GOOD
				|| (taskId >= CommonServiceTaskDefine.XIANGCE_CHILD_DELETE
						&& taskId <= CommonServiceTaskDefine.XIANGCE_CLASS_SAVE_TO_CHILD)) {
			// ErrMsg takes precedence over the Result code, and the literal text "null" counts as
			// no message.
			if (!MyUtils.isBlank(errMsg) && !errMsg.equals("null")) {
				MyUIHelper.showShortToast(getActivity(), errMsg);
			} else if (res != 0) {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
		// adapter is null until the first resume, and every handled result redraws through it.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * "0" is the initial load and "-1" a manual refresh; otherwise the arguments are the last
	 * item's ID suffix and CreateTime.
	 */
	public abstract void getListData(String lastAlbumItemID, String lastAlbumItemTime);

	protected abstract void onAddClick();

	protected abstract void onClick_btnDelete(int position);

	protected abstract void onClick_btnUpdateContent(String itemID, String contentStr);

	/**
	 * From the viewer this receives a single-element list with the deleted picture's ID.
	 */
	protected abstract void onClick_btnDeleteSub(String itemID, List<String> imageIDList);

	protected abstract void onClick_btnSaveToLocal(List<String> fileList);

	protected abstract void onClick_btnGood(int position);

	protected abstract void startSelectPicture();

	protected abstract void startSelectAudio();

	protected abstract void startSelectVideo();

	public abstract void playAudio(ResFileInfo fileInfo);

	public abstract void stopAudio(MediaPlayer mediaPlayer);

	public abstract void playVideo(ResFileInfo fileInfo);

	/** 相册列表: 每条的作者、时间、内容、文件 (图片缩略图、音频、视频) 和赞、编辑、删除 */
	public class XiangCeAdapter extends BaseAdapter {
		/**
		 * Decoded thumbnails keyed by local path, kept for the adapter's lifetime.
		 */
		private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

		/** 清空缩略图缓存并停止正在播放的音频 */
		public void clearCache() {
			cache.clear();
			if (mediaPlayer != null) {
				stopAudio(mediaPlayer);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.xiangce_list_item,
						parent, false);
			}
			final XiangCeResInfo item = list.get(position);
			String head = MyUtils.isBlank(item.getUserHead()) ? "Local:man" : item.getUserHead();
			MyImageViewHelper.showHeadImage((ImageView) convertView.findViewById(R.id.item_head),
					head, Common_Define.USER_DATA_HEAD);
			((TextView) convertView.findViewById(R.id.item_name)).setText(item.getUserName());
			((TextView) convertView.findViewById(R.id.item_time)).setText(item.getCreateTime());
			((TextView) convertView.findViewById(R.id.item_content)).setText(item.getContent());

			LinearLayout files = (LinearLayout) convertView.findViewById(R.id.item_files);
			// Recycled rows keep their old file views, so they are removed and rebuilt on every
			// bind.
			files.removeAllViews();
			for (final ResFileInfo file : item.getFileList()) {
				View fileView;
				if (file.getType() == 4) {
					ImageView imageView = new ImageView(getActivity());
					// 80 dp in pixels: with density 2.0 the square is 160 px.
					int size = (int) (80 * getResources().getDisplayMetrics().density);
					imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setPadding(2, 2, 2, 2);
					showThumb(imageView, file);
					fileView = imageView;
				} else {
					Button button = new Button(getActivity());
					button.setBackgroundResource(R.drawable.shell_btn_bg);
					button.setTextColor(0xFFFFFFFF);
					button.setText(file == playingFile ? getString(R.string.xiangce_stop)
							: getString(R.string.xiangce_play, file.getShowFileName()));
					fileView = button;
				}
				fileView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Type 4 opens the picture viewer, 2 toggles audio, and any other type
						// plays video.
						if (file.getType() == 4) {
							openViewer(item, file);
						} else if (file.getType() == 2) {
							onAudioClick(file);
						} else {
							playVideo(file);
						}
					}
				});
				files.addView(fileView);
			}

			Button good = (Button) convertView.findViewById(R.id.item_good);
			good.setText(getString(R.string.xiangce_good, item.getGoodCount()));
			good.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is the index at bind time; refresh later uses the position returned
					// in the result.
					onClick_btnGood(position);
				}
			});
			View edit = convertView.findViewById(R.id.item_edit);
			View delete = convertView.findViewById(R.id.item_delete);
			edit.setVisibility(isOwner() ? View.VISIBLE : View.GONE);
			delete.setVisibility(isOwner() ? View.VISIBLE : View.GONE);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chosen item is remembered so edit-ok sends its ID and the success result
					// updates it.
					editItem = item;
					View rootView = XiangCeFragmentBase.this.getView();
					((TextView) rootView.findViewById(R.id.edit_content)).setText(item.getContent());
					rootView.findViewById(R.id.field_edit).setVisibility(View.VISIBLE);
				}
			});
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirm("确定删除这条记录吗?", new Runnable() {
						@Override
						public void run() {
							onClick_btnDelete(position);
						}
					});
				}
			});
			return convertView;
		}

		private void showThumb(ImageView imageView, ResFileInfo file) {
			// Thumbnail file and URL are preferred over the full file. A cached or decodable local
			// copy, bounded to 200 by 200, is shown directly. Otherwise the image is fetched from
			// the URL with the path as its cache target, and with neither the new ImageView stays
			// empty.
			String path = file.getThumbFile() != null ? file.getThumbFile() : file.getCacheFile();
			String url = file.getThumbUrl() != null ? file.getThumbUrl() : file.getFileUrl();
			Bitmap bitmap = cache.get(path);
			if (bitmap == null && path != null && new File(path).isFile()) {
				bitmap = MyPictureHelper.getPicFromLocal(path, 200, 200);
				if (bitmap != null) {
					cache.put(path, bitmap);
				}
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else if (url != null && path != null) {
				MyImageViewHelper.showNetImage(getActivity(), imageView, url, path);
			}
		}
	}
}
