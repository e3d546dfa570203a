/*
 * Shows a web address inside the app in a WebView that fills the screen.
 */
package com.zaltetro.lib.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the links that ChatMessageAdapter makes: the web address follows "zaltetro_uid=" in a
 * URL of the scheme KFUtils.getUrlScheme gives.
 */
public class KFWebBrowserActivity extends Activity {
	private static final String UID = "zaltetro_uid=";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// With a WebViewClient set, followed links load in this WebView instead of leaving the
		// app.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String data = getIntent().getDataString();
		webView.loadUrl(data.substring(data.indexOf(UID) + UID.length()));
	}
}
