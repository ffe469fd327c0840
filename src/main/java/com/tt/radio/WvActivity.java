/*
 * Shows one page in a full-screen WebView with JavaScript on. Subclasses override address to give
 * a fixed page; otherwise the URL extra of the starting intent is used.
 */
package com.tt.radio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// A web page in a WebView: the address of the "URL" extra.
public class WvActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this view instead of handing them to a
		// browser.
		web.setWebViewClient(new WebViewClient());
		setContentView(web);
		web.loadUrl(address());
	}

	protected String address() {
		return getIntent().getStringExtra("URL");
	}
}
