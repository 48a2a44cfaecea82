package com.caldavia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class InAppBrowserActivity extends QBaseActivity {
	
	protected final static String TAG = InAppBrowserActivity.class.getName();
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapp_browser_webview_fragment);
		
		webView = (WebView) findViewById(R.id.in_app_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new InAppWebViewClient());
		
		String url = getIntent().getStringExtra("url");
		// Without a "url" extra the activity closes at once.
		if (url == null) {
			finish();
			return;
		}
		
		webView.loadUrl(url);
	}
	
	private class InAppWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = true;
			if (url.startsWith("q://")) {
				Intent intent;
				String oauthScheme = "q://oauthSuccess";
				String oauthSuffix = "q://oauthSuccess?access_token=";
				Boolean success;
				String token;
				if (url.startsWith(oauthScheme)) {
					success = true;
					token = url.substring(oauthSuffix.length());
				} else {
					success = false;
					token = "";
				}
				intent = new Intent();
				intent.setAction("oauth");
				intent.putExtra("success", success);
				intent.putExtra("token", token);
				
				LocalBroadcastManager.getInstance(Quora.context).sendBroadcast(intent);
				finish();
			} else {
				// Otherwise handle the url normally
				handled = false;
			}
			return handled;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}	
}
