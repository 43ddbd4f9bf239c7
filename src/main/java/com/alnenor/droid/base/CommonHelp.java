package com.alnenor.droid.base;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * A screen that is one WebView, built in code; subclasses load the page into mWebView after
 * super.onCreate.
 */
public abstract class CommonHelp extends CommonActivity {

	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The WebView takes this activity as its context and is the whole content view; mWebView
		// is null until onCreate has run.
		mWebView = new WebView(this);
		setContentView(mWebView);
	}
}
