package com.ralverio.companionutil;

/**
 * The application's settings for the library: client id and secret of the PSN sign-in, and the
 * server (0 = production, 1 = development).
 */
public class CompanionUtilInitialInfo implements Cloneable {
	private String mClientId;
	private String mClientSecret;
	private int mServer;

	public CompanionUtilInitialInfo() {
	}

	public void setClientId(String clientId) {
		mClientId = clientId;
	}

	String getClientId() {
		return mClientId;
	}

	public void setClientSecret(String clientSecret) {
		mClientSecret = clientSecret;
	}

	String getClientSecret() {
		return mClientSecret;
	}

	public void setServer(int server) {
		mServer = server;
	}

	public int getServer() {
		return mServer;
	}

	@Override
	public CompanionUtilInitialInfo clone() {
		try {
			return (CompanionUtilInitialInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
