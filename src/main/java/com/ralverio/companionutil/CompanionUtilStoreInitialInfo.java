package com.ralverio.companionutil;

/**
 * Holds the initial info set by the application until the service is unbound.
 */
public class CompanionUtilStoreInitialInfo {
	private static CompanionUtilStoreInitialInfo sInstance;

	private CompanionUtilInitialInfo mInitialInfo;
	private boolean mSigninBackground;

	public static synchronized CompanionUtilStoreInitialInfo getInstance() {
		if (sInstance == null) {
			sInstance = new CompanionUtilStoreInitialInfo();
		}
		return sInstance;
	}

	synchronized boolean hasInitialData() {
		return mInitialInfo != null;
	}

	synchronized void setInitialInfo(CompanionUtilInitialInfo initialInfo) {
		mInitialInfo = initialInfo;
	}

	synchronized String getClientId() {
		return mInitialInfo == null ? null : mInitialInfo.getClientId();
	}

	synchronized String getClientSecret() {
		return mInitialInfo == null ? null : mInitialInfo.getClientSecret();
	}

	/**
	 * @return the server of the initial info, 0 when none is set
	 */
	synchronized int getServer() {
		return mInitialInfo == null ? 0 : mInitialInfo.getServer();
	}

	/**
	 * True for a system companion's sign-in. The initial info has no such setting, so this is a
	 * game companion's.
	 */
	synchronized boolean getSigninType() {
		return false;
	}

	/**
	 * Extra scope added to the sign-in's scope (comma separated). The initial info has no such
	 * setting, so there is none.
	 */
	public synchronized String getScope() {
		return null;
	}

	synchronized void setSigninBackground(boolean signinBackground) {
		mSigninBackground = signinBackground;
	}

	synchronized void clear() {
		mInitialInfo = null;
		mSigninBackground = false;
	}
}
