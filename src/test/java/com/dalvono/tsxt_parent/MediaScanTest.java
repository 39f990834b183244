/*
 * Covers two media paths reached from the home screen: handing a scanned code back to the current
 * fragment, and adding a picked video to an album entry and playing it. scan replays the result
 * round trip. It starts CaptureActivity for a result from the fragment, draws the text as a QR
 * picture into a PNG, passes that path as the ImagePath extra and builds the capture activity. It
 * then feeds the capture activity's result code and intent back to MainActivity. play taps the
 * first file of the entry's row, builds the VideoActivity that tap started and returns that
 * activity's VideoView shadow.
 */
package com.dalvono.tsxt_parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvono.tsxt_parent.activity.CaptureActivity;
import com.dalvono.tsxt_parent.activity.MainActivity;
import com.dalvono.tsxt_parent.activity.VideoActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalmerio.framework.ui.fragment.MyFragmentManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Scan a code (result to the current screen), pick a video and play it (local file, then from the server).
 * The default (legacy) graphics decode the code picture's real pixels; native graphics have no Linux Arm library.
 */
public class MediaScanTest extends FeatureTestBase {
	@Test
	public void scannedTextReachesCurrentScreen() throws Exception {
		MainActivity main = loginToHome();
		await(main, R.id.btn_school).performClick();
		await(main, R.id.listView);
		// Takes the fragment registered under 11 so that the scan request starts from it and the
		// result comes back to it.
		Fragment discovery = MyFragmentManager.getInstance().getFragmentByFragID(11);

		scan(main, discovery, "TSXT-201501");
		// Plain text comes back as a toast, while an http URL instead opens the web view on that
		// URL.
		assertEquals("TSXT-201501", ShadowToast.getTextOfLatestToast());
		String url = "http://www.app-service.example/qr/201501";
		scan(main, discovery, url);
		assertEquals(View.VISIBLE, main.findViewById(R.id.field_webView).getVisibility());
		assertEquals(url, shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void pickedVideoPlaysFromFileThenFromServer() throws Exception {
		MainActivity main = loginToHome();
		clickRow((AdapterView<?>) main.findViewById(R.id.gridView), "宝宝相册");
		AdapterView<?> lv = await(main, R.id.albumListView);
		File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		// Registers the file as one media row of path and MIME type, so the picker can list it by
		// name.
		mediaStore(new String[] { clip.getPath(), "video/mp4" });
		main.findViewById(R.id.btn_add).performClick();
		main.findViewById(R.id.btn_pick_video).performClick();
		pick(main, "clip.mp4");
		((TextView) main.findViewById(R.id.inputEt)).setText("小视频");
		main.findViewById(R.id.btn_add_ok).performClick();

		// The first play comes right after adding, so it plays the local file by path, not by URL.
		ShadowVideoView local = play(main, lv);
		assertTrue(new File(local.getVideoPath()).isFile());
		assertEquals(ShadowVideoView.START, local.getCurrentVideoState());

		main.findViewById(R.id.btn_refresh).performClick();
		// Once refreshed, the local "▶ clip.mp4" row is gone, and the next play must use a server
		// URL under files/up that ends in .mp4.
		idleUntil(() -> find(lv, "▶ clip.mp4") == null, 10000);
		String url = play(main, lv).getVideoURIString();
		assertTrue(url, url.startsWith(servers.baseUrl() + "files/up") && url.endsWith(".mp4"));
	}

	// taps the video of the "小视频" entry and opens the player it starts
	private ShadowVideoView play(MainActivity main, AdapterView<?> lv) {
		((ViewGroup) row(lv, "小视频").findViewById(R.id.item_files)).getChildAt(0).performClick();
		// The tap starts VideoActivity through an intent, which is then built by hand from that
		// intent.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
		Activity video = Robolectric.buildActivity(VideoActivity.class, started).setup().get();
		String name = started.getStringExtra("FileName");
		// The player's title must show the FileName extra it was started with.
		assertEquals(name, ((TextView) video.findViewById(R.id.title)).getText().toString());
		return shadowOf((VideoView) video.findViewById(R.id.videoView));
	}

	// the scan menu item's request; the capture screen reads a picture of the code in place of the camera
	private static void scan(MainActivity main, Fragment screen, String text) throws Exception {
		// Started from the fragment, so the request recorded on main, and the result received back
		// below, belong to that fragment.
		screen.startActivityForResult(new Intent(main, CaptureActivity.class), 7000);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// Draws the QR bit matrix at 200×200, black where a bit is set and white elsewhere.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
			}
		}
		File png = new File(main.getCacheDir(), "qr.png");
		ImageIO.write(img, "png", png);
		// The extra goes onto the same recorded intent before the capture activity is built from
		// it, so the capture screen reads this picture.
		started.intent.putExtra("ImagePath", png.getPath());
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		// Handing back the recorded intent matches the pending request, so MainActivity routes the
		// result to the fragment.
		shadowOf(main).receiveResult(started.intent, shadowOf(capture).getResultCode(),
				shadowOf(capture).getResultIntent());
	}
}
