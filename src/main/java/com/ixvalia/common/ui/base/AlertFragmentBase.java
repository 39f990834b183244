/*
 * Base for a notice screen with three panels (list, detail and reply) that are swapped by
 * visibility. Subclasses send the requests through getListData, updateStatus and sendReply, and
 * the results come back through refresh as Maps, told apart by task id. Paging is driven by the
 * start index: 1 loads the first page and then chains a request with 0 that replaces it, and
 * load-more passes the current list size. StartIndex 0 and 1 replace the list, while larger values
 * append to it. Opening a detail marks an unread notice read, and a reply carries text plus up to
 * 9 picked pictures.
 */
package com.ixvalia.common.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.model.PictureInfo;
import com.zalmerio.framework.ui.MyPullRefreshListView;
import com.zalmerio.framework.ui.MyPullRefreshListView.OnLoadMoreListener;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.R;
import com.ixvalia.common.models.NoticeInfo;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知列表(分页) -> 详情(webView, 标为已读) -> 回复(文字和图片)。三个面板: field_list, field_detail,
 * field_reply。请求由子类的 getListData / updateStatus / sendReply 发出 (任务 112 / 113 / 117)。
 */
public abstract class AlertFragmentBase extends MyFragmentBase implements IFragment,
		View.OnClickListener {
	private static final boolean DEBUG = MyLogger.DEBUG;
	/**
	 * Cap on reply pictures, enforced when the picker opens by asking only for the remaining
	 * slots.
	 */
	private static final int MAX_PICTURE_COUNT = 9;

	/**
	 * Shared by the adapter and subclasses and kept across resumes; refresh both replaces and
	 * appends to it.
	 */
	protected List<NoticeInfo> list = new ArrayList<NoticeInfo>();
	protected NoticeAdapter adapter = null;
	/**
	 * Set by showDetail. onReplySend reads its ID and title, so the reply panel is only reached
	 * from a detail.
	 */
	protected NoticeInfo curNotice = null;
	/**
	 * Collects pictures over several picks until a successful reply clears it.
	 */
	protected List<PictureInfo> pictureList = new ArrayList<PictureInfo>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TAG = ".AlertFragment";
		FRAG_ID = TSXT_Define.FRAGID_ALERT;
		return inflater.inflate(R.layout.alert_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLogger.d(DEBUG, TAG, "onResume");
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		View rootView = getView();
		// All panel buttons share onClick; any of them other than reply, send and picture acts as
		// back.
		int[] buttons = { R.id.btn_back, R.id.btn_detail_back, R.id.btn_reply, R.id.btn_reply_back,
				R.id.btn_reply_send, R.id.btn_reply_picture, R.id.btn_type_back };
		for (int id : buttons) {
			rootView.findViewById(id).setOnClickListener(this);
		}

		MyPullRefreshListView listView = (MyPullRefreshListView) rootView
				.findViewById(R.id.alertListView);
		// Rebuilt on each resume over the same list, so loaded notices show again at once.
		adapter = new NoticeAdapter(list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is taken from the parent view, and anything that isn't a NoticeInfo is
				// ignored.
				Object item = parent.getItemAtPosition(position);
				if (item instanceof NoticeInfo) {
					showDetail((NoticeInfo) item);
				}
			}
		});
		showPictureCount();
		loadData();
	}

	/** 列表为空时取第一页 (StartIndex 1: 先取本地) */
	protected void loadData() {
		if (list.size() == 0) {
			getListData(1, list);
		}
	}

	private OnLoadMoreListener mOnLoadMoreListener = new OnLoadMoreListener() {
		@Override
		public void onLoadMore() {
			// The current size is the start index, so 20 loaded rows ask from 20. Load-more is
			// only enabled after a 10-row page, so the size is never 0 or 1 here, either of which
			// would replace the list.
			getListData(list.size(), list);
		}
	};

	protected void showDetail(NoticeInfo notice) {
		curNotice = notice;
		getView().findViewById(R.id.field_list).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
		((TextView) getView().findViewById(R.id.detail_title)).setText(notice.getTitle());

		WebView webView = (WebView) getView().findViewById(R.id.webView);
		String url = "";
		// For types 2 and 5 the content is a JSON array, and the MsgUrl of its first object is
		// loaded. If parsing fails, url stays empty and the HTML below is used.
		if (notice.getType() == 2 || notice.getType() == 5) {
			try {
				url = new JSONArray(notice.getContent()).getJSONObject(0).getString("MsgUrl");
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
		if (!MyUtils.isBlank(url)) {
			webView.loadUrl(url);
		} else {
			// Builds a small page from the title, sender, time and content, turning newlines into
			// <br/>.
			String html = "<h3>" + notice.getTitle() + "</h3><p style=\"color:#888\">"
					+ notice.getSendUserName() + " " + notice.getCreateTime() + "</p><p>"
					+ notice.getContent().replace("\n", "<br/>") + "</p>";
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}

		// 未读的标为已读
		if (notice.getStatus() == 0) {
			try {
				JSONObject status = new JSONObject();
				// The row only shows as read once the NOTICE_UPDATE_STATUS result succeeds.
				status.put("read", 1);
				updateStatus(notice.getID(), status);
			} catch (Exception e) {
				MyExceptionHelper.printStackTrace(e);
			}
		}
	}

	private void showPictureCount() {
		((TextView) getView().findViewById(R.id.reply_pictures)).setText(getString(
				R.string.alert_pictures, pictureList.size()));
	}

	private void onReplySend() {
		TextView contentView = (TextView) getView().findViewById(R.id.reply_content);
		String content = "" + contentView.getText();
		// Text is required; pictures alone are not enough to send.
		if (MyUtils.isBlank(content)) {
			MyUIHelper.showShortToast(getActivity(), getString(R.string.alert_reply_hint));
			return;
		}
		MyUIHelper.hideKeyBoard(getActivity());
		MyUIHelper.showProgressView(getActivity(), getString(R.string.alert_sending),
				getResources().getColor(android.R.color.black));
		// A copy of pictureList is passed, so clearing it after success doesn't touch what was
		// handed over. The last argument is 1 with pictures and 0 without.
		sendReply(curNotice.getID(), curNotice.getTitle(), content,
				new ArrayList<PictureInfo>(pictureList), pictureList.size() > 0 ? 1 : 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_reply) {
			getView().findViewById(R.id.field_detail).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.field_reply).setVisibility(View.VISIBLE);
		} else if (id == R.id.btn_reply_send) {
			onReplySend();
		} else if (id == R.id.btn_reply_picture) {
			// With 4 pictures held, for example, the picker may return 5 more; at 9, only a toast
			// is shown.
			if (pictureList.size() >= MAX_PICTURE_COUNT) {
				MyUIHelper.showShortToast(getActivity(), getString(R.string.media_max, MAX_PICTURE_COUNT));
				return;
			}
			MediaSelecterActivity.pickPictures(getActivity(), MAX_PICTURE_COUNT - pictureList.size());
		} else {
			onBackClick();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		if (!(args instanceof Map) || getView() == null) {
			return;
		}
		if (taskId == CommonServiceTaskDefine.GET_PHOTO) {// 选择的图片
			Map<String, Object> result = (Map<String, Object>) args;
			List<String> files = (List<String>) result.get("Data");
			// Only album results (Type 6001) are taken, and each returned path is appended as a
			// new PictureInfo.
			if (files != null && (Integer) result.get("Type") == 6001) {
				for (String file : files) {
					PictureInfo picture = new PictureInfo();
					picture.setFilePath(file);
					pictureList.add(picture);
				}
				showPictureCount();
			}
			return;
		}

		Map<String, Object> result = (Map<String, Object>) args;
		int res = (Integer) result.get("Result");
		if (taskId == CommonServiceTaskDefine.NOTICE_GET_LIST) {
			MyPullRefreshListView listView = (MyPullRefreshListView) getView().findViewById(
					R.id.alertListView);
			int startIndex = (Integer) result.get("StartIndex");
			// StartIndex 0 is the server refresh and ends the pull indicator; any other value ends
			// the load-more indicator.
			if (startIndex == 0) {
				listView.onRefreshComplete();
			} else {
				listView.onLoadMoreComplete();
			}

			if (res == 0) {
				List<NoticeInfo> tempList = (List<NoticeInfo>) result.get("List");
				// 不足一页时不再加载更多
				listView.setOnLoadMoreListener(tempList.size() < 10 ? null : mOnLoadMoreListener);
				// 0 and 1 replace the list and larger values append: StartIndex 20 with 10 rows
				// gives 30.
				if (startIndex == 0 || startIndex == 1) {
					list.clear();
				}
				list.addAll(tempList);
				// 先显示本地的第一页, 再从服务器刷新
				if (startIndex == 1) {
					// The chained request uses 0, so its own result doesn't chain again.
					getListData(0, list);
				}
			} else if (res == 5) {
				// Result 5 ends paging. The no-more-data toast appears only for load-more requests
				// beyond 1.
				listView.setOnLoadMoreListener(null);
				if (startIndex > 1) {
					MyUIHelper.showShortToast(getActivity(),
							getString(com.zalmerio.framework.R.string.errmsg_no_more_data));
				}
			} else {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
			// Runs for every outcome, so the empty view also shows when the first page fails.
			adapter.notifyDataSetChanged();
			getView().findViewById(R.id.emptyView).setVisibility(
					list.size() == 0 ? View.VISIBLE : View.GONE);
		} else if (taskId == CommonServiceTaskDefine.NOTICE_UPDATE_STATUS) {
			if (res == 0) {
				// Matches by ID as a string and marks every matching row read.
				String noticeID = "" + result.get("NoticeID");
				for (NoticeInfo notice : list) {
					if (noticeID.equals(notice.getID())) {
						notice.setStatus(1);
					}
				}
				adapter.notifyDataSetChanged();
			}
		} else if (taskId == CommonServiceTaskDefine.NOTICE_REPLY) {
			// On failure the reply text and pictures stay for another attempt; on success they are
			// cleared and the detail panel comes back.
			MyUIHelper.hideProgressView(getActivity());
			if (res == 0) {
				((TextView) getView().findViewById(R.id.reply_content)).setText("");
				pictureList.clear();
				showPictureCount();
				getView().findViewById(R.id.field_reply).setVisibility(View.INVISIBLE);
				getView().findViewById(R.id.field_detail).setVisibility(View.VISIBLE);
			}
			// A non-blank ErrMsg is shown even on success; otherwise a failure falls back to the
			// generic message for its code.
			if (!MyUtils.isBlank((String) result.get("ErrMsg"))) {
				MyUIHelper.showShortToast(getActivity(), (String) result.get("ErrMsg"));
			} else if (res != 0) {
				MyUIHelper.showErrMsg(getActivity(), res);
			}
		}
	}

	/**
	 * Must queue a request whose NOTICE_GET_LIST result carries Result and StartIndex, plus List
	 * on success, since refresh reads all three.
	 */
	protected abstract void getListData(int lastNoticeID, List<NoticeInfo> dataList);

	/**
	 * Called from showDetail with {"read":1} for an unread notice; the result must carry NoticeID
	 * so refresh can update the row.
	 */
	public abstract void updateStatus(String noticeID, JSONObject jsonNoticeStatus);

	/**
	 * The result must arrive as NOTICE_REPLY so that the progress view opened by onReplySend is
	 * hidden.
	 */
	protected abstract void sendReply(String noticeID, String noticeTitle, String replyContent,
			List<PictureInfo> pictureInfoList, int interfaceType);

	/** 列表行: 标题, 未读标记, 内容摘要, 发送人与时间 */
	protected class NoticeAdapter extends BaseAdapter {
		/**
		 * Typed List<?> so the same adapter can show other row types; getRowTexts decides how each
		 * item becomes text.
		 */
		private List<?> items;

		public NoticeAdapter(List<?> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.alert_list_item,
						parent, false);
			}
			// getRowTexts must return four strings in the order of ids. Blank ones hide their
			// view, which is how a row without content or badge collapses.
			String[] texts = getRowTexts(items.get(position));
			int[] ids = { R.id.item_title, R.id.item_content, R.id.item_time, R.id.item_badge };
			for (int i = 0; i < ids.length; i++) {
				TextView textView = (TextView) convertView.findViewById(ids[i]);
				textView.setText(texts[i]);
				textView.setVisibility(MyUtils.isBlank(texts[i]) ? View.GONE : View.VISIBLE);
			}
			return convertView;
		}
	}

	/** 一行的文字: 标题, 内容, 时间, 未读标记 */
	protected String[] getRowTexts(Object item) {
		// Any subclass that puts other item types in an adapter must override this, because the
		// cast fails for anything but NoticeInfo.
		NoticeInfo notice = (NoticeInfo) item;
		String content = notice.getContent();
		// Types 2 and 5 hold JSON rather than text, so the content line is left blank and hidden.
		if (notice.getType() == 2 || notice.getType() == 5) {
			content = "";
		}
		return new String[] { notice.getTitle(), content,
				notice.getSendUserName() + " " + notice.getCreateTime(),
				notice.getStatus() == 0 ? getString(R.string.alert_unread) : "" };
	}
}
