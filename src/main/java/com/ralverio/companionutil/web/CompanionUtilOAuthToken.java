package com.ralverio.companionutil.web;

/**
 * An OAuth token of the PSN sign-in.
 */
public class CompanionUtilOAuthToken {
	public String accessToken;
	public String refreshToken;
	public String tokenType;
	public String expiresIn;
	public String scope;
	/** Expiry time in milliseconds since the epoch, as the SSO library gives it. */
	public long expirationDate;
	/** Digest of the signed-in account, as the SSO library gives it. */
	public String digest;

	public CompanionUtilOAuthToken() {
	}
}
