package com.alnenor.droid.social;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the Twitter authorization page ("url_to_load"). When the page sends the browser to the
 * Social.CALLBACK_URL scheme, that URI is handed to TwitterLoggedIn and this screen closes.
 */
public class Browser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// JavaScript stays enabled for every page this view loads, redirects included.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A prefix match, so the query the callback carries stays in the intent's data for
				// TwitterLoggedIn.
				if (url != null && url.startsWith(Social.CALLBACK_URL)) {
					Intent intent = new Intent(Browser.this, TwitterLoggedIn.class);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					finish();
					// true, so the WebView never tries to load the callback URL itself.
					return true;
				}
				// false lets the WebView load every other URL in place.
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url_to_load"));
	}
}
