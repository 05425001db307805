/*
 * Displays a web page in a WebView, taking the address from the "webUrl" intent extra; with no
 * extras or an empty address the view stays blank.
 */
package com.solravik.room;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solravik.util.Utility;

public class LyIndexActivity extends Activity {
	private WebView wvResult;
	private String TAG = "LyIndexActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ly_index);
		Utility.log(TAG, "start");
		this.initWbView();
	}

	@SuppressLint("NewApi")
	public void initWbView() {
		this.wvResult = (WebView) this.findViewById(R.id.wbview_index_main);
		WebSettings ws = this.wvResult.getSettings();
		// JavaScript is enabled and caching is off, so every load fetches the page from the
		// network again.
		ws.setJavaScriptEnabled(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setAllowFileAccess(true);// 设置允许访问文件数据
		ws.setBuiltInZoomControls(true);// 手势
		ws.setSupportZoom(true);// 缩放
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setDefaultTextEncodingName("utf-8");
		ws.setAppCacheEnabled(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.wvResult.requestFocus();
		this.wvResult.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);// 滚动条
		wvResult.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utility.log(TAG, url);
				view.loadUrl(url);
				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops the load of any page whose certificate check fails.
				handler.cancel();
			}
		});

		Intent initIntent = getIntent();
		if (initIntent.getExtras() != null) {
			String strUrl = initIntent.getExtras().getString("webUrl");
			Utility.log(TAG + "-strUrl", strUrl);
			if (strUrl != null && !strUrl.equals("")) {
				this.loadurl(this.wvResult, strUrl);
			}
		}
	}

	/**
	 * Wraps loadUrl in runOnUiThread so it may be called from any thread; called from onCreate it
	 * runs at once.
	 */
	public void loadurl(final WebView view, final String url) {
		runOnUiThread(new Runnable() {
			public void run() {
				view.loadUrl(url);
			}
		});
	}

}
