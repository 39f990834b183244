/*
 * Runs a one-to-one chat screen whose partner is read from the CurChatInfo preference JSON on
 * every resume. History is reloaded only when the partner code changes. User actions go to
 * abstract hooks that issue service tasks, and every result comes back through refresh, which
 * edits dataList and redraws through ChatAdapter. Voice recording is a two-click toggle keyed on
 * the recorder field. Voice playback is tracked by the pendingMsgID and playingMsgID pair, which
 * MEDIA_PLAY confirms and MEDIA_STOP clears. The adapter reads dataList and playingMsgID directly,
 * so changes show up on the next notifyDataSetChanged.
 */
package com.ixvalia.common.ui.base;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmerio.chat.ChatDetailInfo;
import com.zalmerio.framework.base.MyExceptionHelper;
import com.zalmerio.framework.media.MyPictureHelper;
import com.zalmerio.framework.ui.MyImageViewHelper;
import com.zalmerio.framework.ui.MyUIHelper;
import com.zalmerio.framework.ui.fragment.IFragment;
import com.zalmerio.framework.ui.fragment.MyFragmentBase;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;
import com.zalmerio.framework.utils.MyUtils;
import com.ixvalia.common.Common_Define;
import com.ixvalia.common.R;
import com.ixvalia.common.service.CommonServiceTaskDefine;
import com.dalvono.tsxt_parent.TSXT_Define;
import com.dalvono.tsxt_parent.activity.MediaSelecterActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 聊天: 对象取自偏好 CurChatInfo; 聊天记录 (任务 37, 可查看更早的消息); 发送文字 (MsgType 1)、图片 (4)、
 * 语音 (3); 显示当前会话收到的消息 (29/30/31); 语音经任务 6/8 播放。
 */
public abstract class ChatDetailFragmentBase extends MyFragmentBase implements IFragment,
		View.OnClickListener {
	/**
	 * A history reply with at least this many rows keeps the load-more button visible; a shorter
	 * reply hides it.
	 */
	private static final int PAGE_SIZE = 20;

	/**
	 * Oldest first: load mode 0 replaces the contents, older pages are inserted at index 0, and
	 * sent or received messages are appended, so index 0 always holds the MsgID used to page
	 * further back.
	 */
	protected List<ChatDetailInfo> dataList = new ArrayList<ChatDetailInfo>();
	protected ChatAdapter adapter = null;
	protected JSONObject curChatInfo = new JSONObject();
	/**
	 * Copied from the ChatStudent and ChatParent keys on each resume; optInt gives 0 when a key is
	 * absent.
	 */
	protected int checkStudent = 0;
	protected int checkParent = 0;

	/**
	 * Null until the first resume, so the first comparison in onResume always differs and triggers
	 * a load; refresh also compares results against it to ignore data for other conversations.
	 */
	private String chatUserCode = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * MsgID whose voice is playing, -1 when none; the adapter uses it to choose the playing or
	 * play label.
	 */
	private int playingMsgID = -1;
	/**
	 * MsgID asked to play but not yet confirmed; it becomes playingMsgID only when MEDIA_PLAY
	 * reports Result 0.
	 */
	private int pendingMsgID = -1;
	/**
	 * Non-null exactly while a recording is in progress, which is what the voice button toggles
	 * on.
	 */
	private MediaRecorder recorder = null;
	private String voiceFile = "";

	/**
	 * Returning true marks the error handled, so MediaPlayer does not also call the completion
	 * listener; both paths end in onMediaStop.
	 */
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			MyUIHelper.showShortToast(getActivity(), "播放失败");
			onMediaStop(2, mp);
			return true;
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			onMediaStop(2, mp);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// TAG and FRAG_ID are set here, before onResume registers the fragment under FRAG_ID.
		TAG = ".ChatDetailFragment";
		FRAG_ID = TSXT_Define.FRAGID_CHAT_DETAIL;
		return inflater.inflate(R.layout.chat_detail_fragment, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MyFragmentManager.getInstance().putToFragmentList(FRAG_ID, this);

		try {
			// With no saved preference, parsing the empty default throws. The error is logged and
			// curChatInfo keeps its previous value, which is an empty object on the first resume.
			// The opt calls below then yield 0 or empty strings.
			curChatInfo = new JSONObject(MyUtils.getSharedPreference(getActivity()).getString(
					"CurChatInfo", ""));
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
		}
		checkStudent = curChatInfo.optInt("ChatStudent");
		checkParent = curChatInfo.optInt("ChatParent");
		((TextView) getView().findViewById(R.id.title)).setText(curChatInfo
				.optString("ChatUserName"));

		int[] buttons = { R.id.btn_back, R.id.btn_send, R.id.btn_picture, R.id.btn_voice,
				R.id.btn_more_msg };
		for (int id : buttons) {
			getView().findViewById(id).setOnClickListener(this);
		}
		// A new adapter is made on every resume, so its bitmap cache starts empty each time.
		adapter = new ChatAdapter();
		((ListView) getView().findViewById(R.id.chatDetailListView)).setAdapter(adapter);

		// 换了会话时重新加载聊天记录
		String code = curChatInfo.optString("ChatUserCode");
		// An empty code still differs from the initial null and loads. Returning to the same
		// conversation skips the reload, keeps the messages already held and only redraws and
		// scrolls.
		if (!code.equals(chatUserCode)) {
			chatUserCode = code;
			getTargetUserStatus(code, curChatInfo.opt("ChatUserType"));
			getListData(0, 0);
		} else {
			scrollToBottom();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen mid-recording discards it: the recorder is stopped and released
		// without sending.
		if (recorder != null) {
			stopRecord(false);
		}
	}

	/**
	 * Text is sent as type 1 with the typed string, voice as 3 and pictures as 4, the latter two
	 * carrying a local file path as Content.
	 */
	private void sendMessage(int msgType, String content) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("MsgType", msgType);
		params.put("Content", content);
		sendMessage(params);
	}

	private void startRecord() {
		try {
			// Recordings go under the configured chat cache directory, or the app cache directory
			// when that constant is blank, named voice_<current millis>.amr.
			File dir = MyUtils.isBlank(Common_Define.USER_DATA_CACHE_CHAT) ? getActivity()
					.getCacheDir() : new File(Common_Define.USER_DATA_CACHE_CHAT);
			dir.mkdirs();
			voiceFile = new File(dir, "voice_" + System.currentTimeMillis() + ".amr")
					.getAbsolutePath();
			// MediaRecorder requires this order: source, output format, encoder, output file,
			// prepare, then start; the button label changes only once start succeeded.
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceFile);
			recorder.prepare();
			recorder.start();
			((Button) getView().findViewById(R.id.btn_voice)).setText(R.string.chat_voice_stop);
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			// Releasing and nulling the half-built recorder returns the voice button to its idle
			// state for the next click.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			MyUIHelper.showShortToast(getActivity(), "无法录音");
		}
	}

	/**
	 * Callers invoke this only when recorder is non-null. MediaRecorder.stop throws when no usable
	 * audio was captured, for example when stopped right after starting. In that case send is
	 * forced false so the file is not sent.
	 */
	private void stopRecord(boolean send) {
		try {
			recorder.stop();
		} catch (Exception e) {
			MyExceptionHelper.printStackTrace(e);
			send = false;
		}
		// The recorder is always released and cleared, so the next voice click starts a fresh
		// recording.
		recorder.release();
		recorder = null;
		((Button) getView().findViewById(R.id.btn_voice)).setText(R.string.chat_voice);
		if (send) {
			sendMessage(3, voiceFile);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			onBackClick();
		} else if (id == R.id.btn_send) {
			TextView input = (TextView) getView().findViewById(R.id.chat_input);
			// Concatenation turns the CharSequence into a String. Blank input sends nothing and
			// leaves the field untouched.
			String text = "" + input.getText();
			if (!MyUtils.isBlank(text)) {
				sendMessage(1, text);
				input.setText("");
			}
		} else if (id == R.id.btn_picture) {
			// The chosen pictures are handled when a GET_PHOTO result reaches refresh.
			MediaSelecterActivity.pickPictures(getActivity(), 1);
		} else if (id == R.id.btn_voice) {
			if (recorder == null) {
				startRecord();
			} else {
				stopRecord(true);
			}
		} else if (id == R.id.btn_more_msg && dataList.size() > 0) {
			// Pages back from the oldest loaded MsgID with load mode 1; with an empty list the
			// click does nothing.
			getListData(1, dataList.get(0).getMsgID());
		}
	}

	private void scrollToBottom() {
		// Notifying first makes the ListView count include new rows before selecting the last
		// index.
		adapter.notifyDataSetChanged();
		((ListView) getView().findViewById(R.id.chatDetailListView)).setSelection(dataList.size() - 1);
	}

	private void onVoiceClick(ChatDetailInfo info) {
		// Read before stopping, because the MEDIA_STOP result resets playingMsgID to -1. Tapping
		// the playing message therefore stops it, and tapping another stops the current one and
		// starts the new one.
		boolean playingThis = (info.getMsgID() == playingMsgID);
		if (mediaPlayer != null) {
			onMediaStop(2, mediaPlayer);
		}
		if (!playingThis) {
			pendingMsgID = info.getMsgID();
			// The message content serves as both the URL and the local path, with file type 2 and
			// no info listener.
			onMediaPlay(2, info.getMsgContent(), info.getMsgContent(), mErrorListener, null,
					mCompletionListener);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void refresh(int taskId, Object args) {
		// Drops results that are not maps or that arrive after the view is gone.
		if (!(args instanceof Map) || getView() == null) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>) args;
		if (taskId == CommonServiceTaskDefine.GET_PHOTO) {// 选择的图片
			List<String> files = (List<String>) result.get("Data");
			// Only results whose Type is 6001 are sent, each picked file as its own type 4
			// message.
			if (files != null && (Integer) result.get("Type") == 6001) {
				for (String file : files) {
					sendMessage(4, file);
				}
			}
			return;
		}

		// Every other result must carry an Integer Result, since it is unboxed here.
		int res = (Integer) result.get("Result");
		// A null chatUserCode becomes the text "null". The list and status branches require a
		// match; the media branches below do not check it.
		boolean thisChat = ("" + chatUserCode).equals(result.get("ChatUserCode"));
		if (taskId == CommonServiceTaskDefine.CHAT_GET_DETAIL_LIST && thisChat) {
			int loadMode = (Integer) result.get("LoadMode");
			// A failed load is treated as an empty page.
			List<ChatDetailInfo> tempList = res == 0 ? (List<ChatDetailInfo>) result.get("List")
					: new ArrayList<ChatDetailInfo>();
			// Load mode 0 replaces the list and scrolls to the newest message. Any other mode
			// prepends older messages without scrolling and shows the no-more toast when Result is
			// 5.
			if (loadMode == 0) {
				dataList.clear();
				dataList.addAll(tempList);
				scrollToBottom();
			} else {
				dataList.addAll(0, tempList);
				adapter.notifyDataSetChanged();
				if (res == 5) {
					MyUIHelper.showShortToast(getActivity(), getString(R.string.chat_no_more));
				}
			}
			// For example, a 20-row page keeps the button while 7 rows, or a failure, hides it.
			getView().findViewById(R.id.btn_more_msg).setVisibility(
					tempList.size() >= PAGE_SIZE ? View.VISIBLE : View.GONE);
		} else if ((taskId == CommonServiceTaskDefine.CHAT_MSG_SEND
				|| taskId == CommonServiceTaskDefine.CHAT_MSG_GET
				|| taskId == CommonServiceTaskDefine.CHAT_WATCH_MSG_GET
				|| taskId == CommonServiceTaskDefine.CHAT_GROUP_MSG_GET) && thisChat
				&& res == 0) {
			dataList.add((ChatDetailInfo) result.get("ChatDetailInfo"));
			scrollToBottom();
		} else if (taskId == CommonServiceTaskDefine.CHAT_MSG_SENDING && thisChat) {
			for (ChatDetailInfo info : dataList) {
				// getMsgID is boxed for equals, so only an Integer ChatMsgID of the same value
				// matches. Every matching row takes the new Status.
				if (result.get("ChatMsgID").equals(info.getMsgID())) {
					info.setStatus((Integer) result.get("Status"));
				}
			}
			adapter.notifyDataSetChanged();
		} else if (taskId == CommonServiceTaskDefine.MEDIA_PLAY) {
			if (res == 0) {
				// The player is adopted and the pending message promoted only on success, so a
				// failed start leaves the previous state intact.
				mediaPlayer = (MediaPlayer) result.get("MediaPlayer");
				playingMsgID = pendingMsgID;
			} else {
				MyUIHelper.showShortToast(getActivity(), "播放失败");
			}
			adapter.notifyDataSetChanged();
		} else if (taskId == CommonServiceTaskDefine.MEDIA_STOP
				&& result.get("MediaPlayer") == mediaPlayer) {
			mediaPlayer = null;
			playingMsgID = -1;
			adapter.notifyDataSetChanged();
		}
	}

	protected abstract void getTargetUserStatus(Object chatUserCode, Object chatUserType);

	/**
	 * Load mode 0 fetches the latest page and 1 the page before lastMsgID; refresh tells them
	 * apart by the LoadMode key of the result.
	 */
	protected abstract void getListData(int loadMode, int lastMsgID);

	/**
	 * Receives the MsgType and Content map built by the two-argument overload.
	 */
	protected abstract void sendMessage(Map<String, Object> queryParams);

	public abstract void onMediaStop(int fileType, MediaPlayer mp);

	public abstract void onMediaPlay(int fileType, String url, String localPath,
			MediaPlayer.OnErrorListener errorListener, MediaPlayer.OnInfoListener infoListener,
			MediaPlayer.OnCompletionListener completeListener);

	/** 聊天消息: 时间, 自己的在右边、对方的在左边, 文字/图片/语音, 发送状态 */
	public class ChatAdapter extends BaseAdapter {
		/**
		 * Decoded bitmaps keyed by local path, kept for the adapter's lifetime.
		 */
		private Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

		/** 清空图片缓存并停止正在播放的语音 */
		public void clearCache() {
			cache.clear();
			if (mediaPlayer != null) {
				onMediaStop(2, mediaPlayer);
			}
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.chat_detail_item,
						parent, false);
			}
			final ChatDetailInfo info = dataList.get(position);
			((TextView) convertView.findViewById(R.id.msg_time)).setText(info.getMsgType() == -1 ? info
					.getMsgContent() : info.getMsgTime());
			View row = convertView.findViewById(R.id.msg_row);
			row.setVisibility(info.getMsgType() == -1 ? View.GONE : View.VISIBLE);
			if (info.getMsgType() == -1) {
				return convertView;
			}

			// Flag 1 marks own messages: head on the right, name hidden. The unused head is made
			// INVISIBLE rather than GONE so both sides keep their width.
			boolean mine = info.getFlag() == 1;
			// A blank head URL falls back to the "Local:man" key.
			String head = MyUtils.isBlank(info.getSendUserHeadImageUrl()) ? "Local:man" : info
					.getSendUserHeadImageUrl();
			ImageView headView = (ImageView) convertView.findViewById(mine ? R.id.msg_head_right
					: R.id.msg_head_left);
			MyImageViewHelper.showHeadImage(headView, head, Common_Define.USER_DATA_HEAD);
			headView.setVisibility(View.VISIBLE);
			convertView.findViewById(mine ? R.id.msg_head_left : R.id.msg_head_right).setVisibility(
					View.INVISIBLE);
			((LinearLayout) convertView.findViewById(R.id.msg_body)).setGravity(mine ? Gravity.RIGHT
					: Gravity.LEFT);

			TextView nameView = (TextView) convertView.findViewById(R.id.msg_name);
			nameView.setText(info.getSendUserName());
			nameView.setVisibility(mine ? View.GONE : View.VISIBLE);

			TextView textView = (TextView) convertView.findViewById(R.id.msg_text);
			textView.setBackgroundColor(mine ? 0xFF9FE07A : 0xFFFFFFFF);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.msg_image);
			textView.setVisibility(info.getMsgType() == 4 ? View.GONE : View.VISIBLE);
			imageView.setVisibility(info.getMsgType() == 4 ? View.VISIBLE : View.GONE);
			// Recycled rows may carry a voice click handler, so it is cleared and set again only
			// for voice messages.
			textView.setOnClickListener(null);
			if (info.getMsgType() == 3) {
				textView.setText(info.getMsgID() == playingMsgID ? R.string.chat_voice_playing
						: R.string.chat_voice_play);
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onVoiceClick(info);
					}
				});
			} else if (info.getMsgType() == 4) {
				final String path = info.getMsgContent();
				Bitmap bitmap = cache.get(path);
				// Decoding happens only for an existing local file, bounded to 240 by 240. Failed
				// decodes are not cached and are retried on the next bind, and a null bitmap
				// clears a recycled image.
				if (bitmap == null && new File(path).isFile()) {
					bitmap = MyPictureHelper.getPicFromLocal(path, 240, 240);
					if (bitmap != null) {
						cache.put(path, bitmap);
					}
				}
				imageView.setImageBitmap(bitmap);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MyImageViewHelper.showFullPicture(getActivity(), ((ImageView) v).getDrawable(),
								path, path);
					}
				});
			} else {
				textView.setText(info.getMsgContent());
			}

			TextView statusView = (TextView) convertView.findViewById(R.id.msg_status);
			// Received messages count as status 1 and never show a label. For own messages, 0
			// shows sending, 1 hides the label, and any other value such as 2 shows send failed.
			int status = mine ? info.getStatus() : 1;
			statusView.setText(status == 0 ? R.string.chat_sending : R.string.chat_send_fail);
			statusView.setVisibility(status == 1 ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
