/*
 * Sets up a WebView and its controls for in-app browsing. Pages and clicked links load in the same
 * view, and the page title can feed a title view. Default back and close handlers end by hiding
 * the view's parent. The shorter overload always follows the page title.
 */
package com.zalmerio.framework.ui.fragment;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zalmerio.framework.utils.MyUtils;

/**
 * Fragment holding a web page area: a WebView with a title and back/close buttons.
 */
public class MyWebFragmentBase extends MyFragmentBase {
	protected WebView webView = null;

	protected void initWebView(View webView, View titleView, View btnBack, View btnClose, String url) {
		initWebView(webView, titleView, btnBack, btnClose, url, true);
	}

	/**
	 * Sets the WebView up: JavaScript on, links open inside it, and with bPageTitle the title view
	 * shows the page's title (callers that show their own title pass false). Back goes back in the
	 * page history or hides the web area, close hides it; both only where the fragment has not
	 * given the button a listener of its own. A non-blank url is loaded.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView(View webView, final View titleView, View btnBack, View btnClose,
			String url, final boolean bPageTitle) {
		// The passed view must be a WebView, and titleView a TextView whenever bPageTitle is true;
		// otherwise the casts throw ClassCastException.
		this.webView = (WebView) webView;
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setDomStorageEnabled(true);
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		this.webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (bPageTitle) {
					((TextView) titleView).setText(title);
				}
			}
		});

		// The hasOnClickListeners check keeps any handler a fragment set before this call.
		if (!btnBack.hasOnClickListeners()) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With history, each back press goes one page back; on the first page it hides
					// the area instead.
					if (MyWebFragmentBase.this.webView.canGoBack()) {
						MyWebFragmentBase.this.webView.goBack();
					} else {
						hideWebView();
					}
				}
			});
		}
		if (!btnClose.hasOnClickListeners()) {
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideWebView();
				}
			});
		}

		if (!MyUtils.isBlank(url)) {
			this.webView.loadUrl(url);
		}
	}

	// hides the area the WebView sits in and drops the page
	private void hideWebView() {
		((View) webView.getParent()).setVisibility(View.INVISIBLE);
		// Loading about:blank stops the current page and clears what is shown; INVISIBLE keeps the
		// parent's space in the layout.
		webView.loadUrl("about:blank");
	}
}
