/*
 * Holds the client settings sent with authorization and token requests: id, secret, redirect
 * address and scope. The redirect address is stored only as text, so the Uri setter converts it to
 * text and the Uri getter parses it again on each call. isValid needs all four values, while
 * isValidForAuthorize needs all of them except the secret.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

public class OAuthClientInfo {

	/** Server Client Id */
	private String clientId = null;
	/** Server Client Secret Key */
	private String clientSecret = null;
	/** Redirect URI */
	private String redirectUriString = null;
	/** Authorization Scope */
	private String scope = null;

	public OAuthClientInfo() {}

	public OAuthClientInfo(String clientId, String clientSecret, String redirectUri, String scope) {
		setAll(clientId, clientSecret, redirectUri, scope);
	}

	public void setAll(String clientId, String clientSecret, String redirectUri, String scope) {
		setClientId(clientId);
		setClientSecret(clientSecret);
		setRedirectUri(redirectUri);
		setScope(scope);
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String value) {
		this.clientId = value;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String value) {
		this.clientSecret = value;
	}

	public String getRedirectUriString() {
		return redirectUriString;
	}

	public void setRedirectUri(String value) {
		redirectUriString = value;
	}

	public Uri getRedirectUri() {
		return Uri.parse(getRedirectUriString());
	}

	public void setRedirectUri(Uri uri) {
		setRedirectUri(uri.toString());
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String value) {
		this.scope = value;
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so a field explicitly set to an empty string
	 * fails this check just as an unset one does.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(scope) && !TextUtils.isEmpty(clientSecret)
				&& !TextUtils.isEmpty(redirectUriString);
	}

	public boolean isValidForAuthorize() {
		return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(scope) && !TextUtils.isEmpty(redirectUriString);
	}

}
