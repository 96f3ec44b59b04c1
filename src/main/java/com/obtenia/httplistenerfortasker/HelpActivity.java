/*
 * Builds a WebView at run time, makes it the whole content view, and loads whatever URL the
 * starting intent carries as its WHICH_HELP string extra.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the help or credits page whose URL the WHICH_HELP extra names.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("WHICH_HELP"));
	}
}
