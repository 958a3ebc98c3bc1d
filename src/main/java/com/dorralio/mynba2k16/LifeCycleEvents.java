/*
 * Every callback calls the superclass first and then returns early when mLibrariesLoaded is false,
 * so without the native library the activity shows nothing and no glue is created. The glue fields
 * are only non-null once onCreate has run its full path. onCreate builds the view, then the native
 * side, then each glue. Each later callback forwards to the native side first and then to the
 * glues that take that event. The set of glues differs per callback, so a glue added here needs
 * its own forwarding in every callback it must see.
 */
package com.dorralio.mynba2k16;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.dorralio.mynba2k16.steam.SteamGlue;

/**
 * The game's activity: holds the game's view, forwards each lifecycle callback to the native side
 * and to the glues, in step with its own lifecycle.
 */
public class LifeCycleEvents extends FragmentActivity
{
	/**
	 * Set by NoFModBoot's static block once the native library has loaded.
	 */
	protected static boolean mLibrariesLoaded;

	private View mCurrentView = null;

	protected SteamGlue mSteamGlue = null;
	protected CDFacebookGlue mFacebookGlue = null;
	protected CDGooglePlusGlue mGooglePlusGlue = null;
	protected CDGoogleCloudMessagingGlue mGCMGlue = null;
	protected AdjustGlue mAdjustGlue = null;
	protected CDGoogleExpansionGlue mGoogleExpansionGlue = null;
	protected CDSonyCompGlue mSonyCompGlue = null;

	/**
	 * The game's view. It sits in a container with an id, so that overlays can be added by it.
	 */
	public View getCurrentView()
	{
		return mCurrentView;
	}

	public boolean isTVApp()
	{
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!mLibrariesLoaded)
			return;

		RelativeLayout container = new RelativeLayout(this);
		container.setId(View.generateViewId());
		mCurrentView = new SurfaceView(this);
		container.addView(mCurrentView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(container);

		// Native setup comes before every glue; the expansion glue below is handed the public key
		// that CDAndroidNativeCalls returns.
		CDAndroidNativeCalls.onCreate(this, savedInstanceState);

		mSteamGlue = new SteamGlue();
		mSteamGlue.onCreate(this, savedInstanceState);

		mGooglePlusGlue = new CDGooglePlusGlue();
		mGooglePlusGlue.onCreate(this, savedInstanceState);
		// This glue alone takes an extra initGlue call after its onCreate.
		mGooglePlusGlue.initGlue();

		mGCMGlue = new CDGoogleCloudMessagingGlue();
		mGCMGlue.onCreate(this, savedInstanceState);
		mAdjustGlue = new AdjustGlue();
		// The token and sandbox flag are read from string and bool resources, not passed in by the
		// caller.
		mAdjustGlue.onCreate(this, savedInstanceState, getString(R.string.adjust_app_token), getResources().getBoolean(R.bool.adjust_sandbox));

		mGoogleExpansionGlue = new CDGoogleExpansionGlue();
		mGoogleExpansionGlue.onCreate(this, savedInstanceState, CDAndroidNativeCalls.returnGooglePlayPublicKey());

		mFacebookGlue = new CDFacebookGlue();
		mFacebookGlue.onCreate(this, savedInstanceState, getString(R.string.facebook_app_id));

		mSonyCompGlue = new CDSonyCompGlue();
		// The last three arguments, a debug-server flag, a client id and a client secret, all come
		// from resources.
		mSonyCompGlue.onCreate(this, savedInstanceState, getResources().getBoolean(R.bool.companion_use_debug_server), getString(R.string.companion_client_id), getString(R.string.companion_client_secret));
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// mLibrariesLoaded is static and set once when the library loads, so this guard agrees
		// with the one in onCreate. Without it the glue fields would still be null here.
		if (!mLibrariesLoaded)
			return;
		CDAndroidNativeCalls.onStart(this);
		mSteamGlue.onStart();
		mGooglePlusGlue.onStart();
		mFacebookGlue.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (!mLibrariesLoaded)
			return;
		CDAndroidNativeCalls.onResume();
		mAdjustGlue.onResume();

		// The expansion glue is only told of resume and stop, not of start or pause.
		mGoogleExpansionGlue.onResume();
		mFacebookGlue.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (!mLibrariesLoaded)
			return;
		CDAndroidNativeCalls.onPause();
		mAdjustGlue.onPause();
		mFacebookGlue.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (!mLibrariesLoaded)
			return;
		CDAndroidNativeCalls.onStop();
		mSteamGlue.onStop();
		mGooglePlusGlue.onStop();

		mGoogleExpansionGlue.onStop();
		mFacebookGlue.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (!mLibrariesLoaded)
			return;
		// Teardown runs in the same order as creation, native side first, and only after the
		// framework's own onDestroy has returned.
		CDAndroidNativeCalls.onDestroy();
		mSteamGlue.onDestroy();
		mGCMGlue.onDestroy();
		mFacebookGlue.onDestroy();

		mSonyCompGlue.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (!mLibrariesLoaded)
			return;
		// Native state and this one glue's state go into the same outState bundle.
		CDAndroidNativeCalls.onSaveInstanceState(outState);
		mFacebookGlue.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (!mLibrariesLoaded)
			return;
		// The same request code and result go unfiltered to the native side and to every glue
		// listed.
		CDAndroidNativeCalls.onActivityResult(this, requestCode, resultCode, data);
		mSteamGlue.onActivityResult(this, requestCode, resultCode, data);
		mGooglePlusGlue.onActivityResult(this, requestCode, resultCode, data);
		mFacebookGlue.onActivityResult(this, requestCode, resultCode, data);

		mSonyCompGlue.onActivityResult(this, requestCode, resultCode, data);
	}
}
