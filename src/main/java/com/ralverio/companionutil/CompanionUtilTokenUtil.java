/*
 * Writes the refresh token into a private preferences file under one fixed key.
 */
package com.ralverio.companionutil;

import android.content.Context;

/**
 * Keeps the refresh token in the preferences.
 */
class CompanionUtilTokenUtil {
	private static final String PREFERENCES = "com.ralverio.companionutil.CompanionUtilTokenUtil";
	private static final String KEY_REFRESH_TOKEN = "refresh_token";

	private final Context mContext;

	CompanionUtilTokenUtil(Context context) {
		mContext = context;
	}

	void saveRefreshToken(String refreshToken) {
		// commit() writes synchronously before returning, so the value is on disk once this call
		// ends.
		mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(KEY_REFRESH_TOKEN, refreshToken).commit();
	}
}
