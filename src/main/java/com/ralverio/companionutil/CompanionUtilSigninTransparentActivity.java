package com.ralverio.companionutil;

import android.os.Bundle;

/**
 * Sign-in without the library's sign-in screen: first without any screen; only when the SSO
 * library asks for its sign-in screen, with it. Type 0 shows the loading indicator of the
 * sign-in layout, type 1 nothing. The result is a "SigninData" as of the sign-in screen.
 */
public class CompanionUtilSigninTransparentActivity extends CompanionUtilSigninBaseActivity {

	private boolean mTried = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CompanionUtilStoreInitialInfo.getInstance().setSigninBackground(true);
		super.onCreate(savedInstanceState);
		if (getIntent().getIntExtra("type", 0) == CompanionUtilManager.TYPE_SIGNIN_TRANSPARENT_INDICATOR) {
			int layout = R_layout("com_ralverio_companionutil_layout_activity_signin");
			if (layout != 0) {
				setContentView(layout);
			}
		}
	}

	@Override
	protected void doSigninProcess() {
		if (mTried) {
			super.doSigninProcess();
			return;
		}
		mTried = true;
		mMode = Mode.OAUTH;
		mOAuthClient.signinWithNoDisplay(
				CompanionUtilStoreInitialInfo.getInstance().getClientId(),
				CompanionUtilStoreInitialInfo.getInstance().getClientSecret(),
				mSigninCallback,
				mSigninExceptionCallback);
	}
}
