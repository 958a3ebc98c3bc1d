/*
 * Holds one shared OAuth token object in a lazily created singleton, with each read and write
 * under the instance lock.
 */
package com.ralverio.companionutil;

import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

/**
 * Holds the signed-in user's OAuth token until sign-out or unbind.
 */
class CompanionUtilStoreToken {
	private static CompanionUtilStoreToken sInstance;

	private CompanionUtilOAuthToken mToken;

	static synchronized CompanionUtilStoreToken getInstance() {
		if (sInstance == null) {
			sInstance = new CompanionUtilStoreToken();
		}
		return sInstance;
	}

	synchronized boolean hasAccessToken() {
		// A missing token, a null access token and an empty one all count as no access token here.
		return mToken != null && mToken.accessToken != null && !mToken.accessToken.isEmpty();
	}

	synchronized String getAccessToken() {
		// Returns null both when no token is stored and when the stored token has no access token.
		return mToken == null ? null : mToken.accessToken;
	}

	synchronized String getRefreshToken() {
		return mToken == null ? null : mToken.refreshToken;
	}

	synchronized CompanionUtilOAuthToken getToken() {
		return mToken;
	}

	/**
	 * Stores the given object itself, so later changes to its public fields show through
	 * getToken().
	 */
	synchronized void setToken(CompanionUtilOAuthToken token) {
		mToken = token;
	}

	synchronized void clear() {
		mToken = null;
	}
}
