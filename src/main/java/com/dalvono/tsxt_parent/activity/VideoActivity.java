/*
 * Plays one video in a VideoView with media controls. The local FilePath is preferred when it
 * names an existing file; otherwise the Url extra is parsed and streamed, and playback starts at
 * once.
 */
package com.dalvono.tsxt_parent.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalmerio.framework.base.MyLogger;
import com.zalmerio.framework.utils.MyUtils;
import com.dalvono.tsxt_parent.R;

import java.io.File;

/**
 * 视频播放: 本地文件 FilePath 存在时播放本地文件, 否则播放网络地址 Url, 标题为 FileName。
 */
public class VideoActivity extends Activity {
	private static final boolean DEBUG = MyLogger.DEBUG;
	private static final String TAG = ".VideoActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_activity);

		((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("FileName"));
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));

		String filePath = getIntent().getStringExtra("FilePath");
		// A blank path or a file that is not on disk falls through to streaming the Url extra.
		if (!MyUtils.isBlank(filePath) && new File(filePath).exists()) {
			MyLogger.d(DEBUG, TAG, "play file " + filePath);
			videoView.setVideoPath(filePath);
		} else {
			String url = getIntent().getStringExtra("Url");
			MyLogger.d(DEBUG, TAG, "play url " + url);
			// The "" prefix keeps Uri.parse from receiving null when the Url extra is missing.
			videoView.setVideoURI(Uri.parse("" + url));
		}
		videoView.requestFocus();
		videoView.start();
	}
}
