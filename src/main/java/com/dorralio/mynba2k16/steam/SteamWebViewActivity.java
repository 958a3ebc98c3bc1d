/*
 * Runs an OpenID 2.0 sign-in with Steam in a WebView and hands the outcome back to the activity
 * that started it. onCreate enables JavaScript and installs the client, and onStart builds the
 * login URL, using checkid_immediate when "silent" is set and checkid_setup otherwise. When the
 * page navigates to a URL beginning with REALM, the client packs that URL into a "steamBundle"
 * result with RESULT_OK and finishes, which SteamGlue.onActivityResult receives. The up button
 * returns to the parent activity.
 */
package com.dorralio.mynba2k16.steam;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorralio.mynba2k16.R;

public class SteamWebViewActivity extends Activity {

	private static final String TAG = SteamWebViewActivity.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	/**
	 * Sent as openid.realm and used as the prefix the client watches for; the return_to address
	 * begins with it, so the provider's redirect after login is caught.
	 */
	private static final String REALM = "http://www.game-site.example/";
	
	private Activity mThisActivity = null;
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Lets the inner client set the result and finish this activity.
		mThisActivity = this;
		
		// The action bar only exists from API level 11 on
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (getActionBar() != null)
				getActionBar().setDisplayHomeAsUpEnabled(true);
		}

		this.setContentView(R.layout.main);
		
		webView = findViewById(R.id.webview);
		if (webView != null)
		{
			String action = getIntent().getAction();
			Bundle inParams = getIntent().getExtras();
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new SteamWebViewClient());
		}
		else 
		{
			Log.e(TAG, "DID NOT find webView");
		}

	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		String action = getIntent().getAction();
		
		// The intent must have an action, or equals throws. The page is loaded only the first
		// time, so coming back to the screen keeps the user's place in the sign-in.
		if (action.equals(SteamGlue.ACTION_SIGN_IN) && webView.getUrl() == null)
		{
			// Without extras the sign-in is interactive.
			boolean silent = false;
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
			{
				silent = bundle.getBoolean("silent");
			}
			
			Uri.Builder urlbuilder = new Uri.Builder();
			urlbuilder.scheme("https").authority("steamcommunity.com").appendPath("openid").appendPath("login");
			
			if (silent)
			{
				// In the OpenID protocol, checkid_immediate asks the provider to answer without
				// showing any page, while checkid_setup lets the user log in.
				urlbuilder.appendQueryParameter("openid.mode", "checkid_immediate");
			}
			else
			{
				urlbuilder.appendQueryParameter("openid.mode", "checkid_setup");
			}
			
			urlbuilder.appendQueryParameter("openid.ns","http://specs.openid.net/auth/2.0");
			// identifier_select in both claimed_id and identity lets the provider decide which
			// account is signed in.
			urlbuilder.appendQueryParameter("openid.claimed_id","http://specs.openid.net/auth/2.0/identifier_select");
			urlbuilder.appendQueryParameter("openid.identity","http://specs.openid.net/auth/2.0/identifier_select");
			urlbuilder.appendQueryParameter("openid.return_to", "http://www.game-site.example/redirect");
			urlbuilder.appendQueryParameter("openid.realm", REALM);

			
			Uri url = urlbuilder.build();
			
			webView.loadUrl(url.toString());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Goes back to the parent activity declared for this one.
				NavUtils.navigateUpFromSameTask(this);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	private class SteamWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean ret = false;
			// Matching the realm prefix means the provider has redirected back; the full URL, with
			// the OpenID response in its query, is returned unchanged under "url".
			if (url.startsWith(REALM))
			{
				// We are done authenticating
				Bundle returnedData = new Bundle();
				returnedData.putInt("action", SteamGlue.ACTION_ON_AUTHENTICATION_COMPLETE);
				returnedData.putInt("responseCode",RESULT_OK);
				returnedData.putString("url",url);
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("steamBundle",returnedData);
				
				// Only finishes when the activity reference was set in onCreate.
				if (mThisActivity != null)
				{
					mThisActivity.setResult(RESULT_OK,returnIntent);
					mThisActivity.finish();
				}
				
				ret = true;
			}
			else
			{
				// Other URLs get the default handling, so the WebView loads them itself.
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			
			return ret;
		}
	}
}
