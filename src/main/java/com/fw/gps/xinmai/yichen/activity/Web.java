/*
 * Everything is built once in onCreate from the starting intent's extras, which a subclass may
 * rewrite before calling super; the back button only finishes the screen and does not step back
 * through visited pages.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.fw.gps.xinmai.yichen.R;

/**
 * A web page under a title bar: the title bar shows extra "title" and the page loads extra "url".
 * Links open inside the page.
 */
public class Web extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, which fixes the window's features; the layout
		// brings its own title bar instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.txtTitle)).setText(getIntent().getStringExtra("title"));

		WebView webView = (WebView) findViewById(R.id.webView);
		// Recharge and service pages need scripts.
		webView.getSettings().setJavaScriptEnabled(true);
		// With no client set, WebView hands clicked links to another app; a plain WebViewClient
		// keeps every load in this view.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
