/*
 * Shows the page named by the "param_url" extra in a WebView with JavaScript on, and keeps every
 * followed link inside that view.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CDWebViewActivity extends Activity {
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		
		webView = findViewById(R.id.webview);
		if (webView != null)
		{
			// The intent must carry extras with "param_url".
			Bundle bundle = getIntent().getExtras();
			String url = bundle.getString("param_url");
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new CDWebViewClient());
			webView.loadUrl(url);
		}
		else 
		{
			Log.e("GameApp", "DID NOT find webView");
		}

	}
	
	private class CDWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loads the link in this same view and returns true, so it is not handed to another
			// app.
			view.loadUrl(url);
			return true;
		}
	}

}
