/*
 * Shows a web page in a WebView under a custom title bar, taking the address and the title text
 * from the "url" and "title" intent extras.
 */
package com.CalreMex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.CalreMex.R;
import com.CalreMex.utils.ConnectionUtil;

public class OpenUrlActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.web_view);
		String url = getIntent().getExtras().getString("url");
		String title = getIntent().getExtras().getString("title");		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.chat_title_bar);
		((TextView) findViewById(R.id.chatTitleBarText)).setText(title);
		WebView web = (WebView) findViewById(R.id.webView);
		web.setInitialScale(1);
		// With a plain WebViewClient set, links open inside this WebView rather than being handed
		// to another app.
		web.setWebViewClient(new WebViewClient());
		web.getSettings().setUseWideViewPort(true);
		web.getSettings().setJavaScriptEnabled(true);
		web.loadUrl(url);
	}
	
	@Override
	protected void onResume() {
		// Synchronizes with the server on every resume.
		ConnectionUtil.synchronizeDataWithServer(this);
		super.onResume();
	}
}
