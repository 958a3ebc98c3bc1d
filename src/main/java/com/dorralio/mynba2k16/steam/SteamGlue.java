/*
 * Connects sign-in to native code: signin launches SteamWebViewActivity for a result, and
 * onActivityResult passes the returned "steamBundle" to CDAndroidNativeCalls.deliverBundle.
 * onCreate must run before signin, because signin uses the stored activity; the other lifecycle
 * hooks do nothing.
 */
package com.dorralio.mynba2k16.steam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorralio.mynba2k16.CDAndroidNativeCalls;

public class SteamGlue {
	
	private static final String TAG = SteamGlue.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	public static final String ACTION_SIGN_IN = "com.dorralio.mynba2k16.steam.SIGN_IN";
	
	/**
	 * Tags the sign-in request so onActivityResult can tell its result from others.
	 */
	public static final int REQUEST_CODE = 0x6200;
	
	/**
	 * Put in the result bundle's "action" field by SteamWebViewActivity once the sign-in redirect
	 * is reached.
	 */
	public static final int ACTION_ON_AUTHENTICATION_COMPLETE = 1;
	
	private Activity mActivity = null;
	
	public void onCreate(Activity activity, Bundle savedInstanceState)
	{
		mActivity = activity;
	}
	
	public void onStart()
	{
		
	}
	
	public void onStop()
	{
		
	}
	
	public void onDestroy()
	{
		
	}
	
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE)
		{
			Bundle steamBundle = null;
			// A sign-in left without a result carries no data, so deliverBundle is still called,
			// with a null bundle.
			if (data != null)
			{
				steamBundle = data.getBundleExtra("steamBundle");
			}
			CDAndroidNativeCalls.deliverBundle(54, steamBundle);
		}
	}
	
	public void signin(final boolean silent)
	{
		Intent intent = new Intent(mActivity,SteamWebViewActivity.class);
		intent.setAction(ACTION_SIGN_IN);
		// Read by SteamWebViewActivity to choose between the immediate and the interactive OpenID
		// mode.
		intent.putExtra("silent",silent);
		mActivity.startActivityForResult(intent,REQUEST_CODE);
	}
}
