/*
 * Wraps an Android Uri.Builder to add OAuth parameters to an endpoint address in a chained style.
 * Each append adds to the query of the same builder and returns this, and build produces the Uri
 * with everything appended so far. The named helpers only fix the parameter name.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;

import java.util.Map;

public class OAuthUriBuilder {
	/**
	 * The builder starts from the source address, so an existing query is kept and new parameters
	 * follow it. Appending a name twice keeps both, for example scope=a&scope=b.
	 */
	private final Uri.Builder uriBuilder;

	public OAuthUriBuilder(Uri source) {
		uriBuilder = source.buildUpon();
	}

	/**
	 * A null map adds nothing; otherwise entries are added in the map's iteration order.
	 */
	public OAuthUriBuilder appendQueryParameters(Map<String, String> parameters) {
		if (parameters != null) {
			for (Map.Entry<String, String> param : parameters.entrySet()) {
				uriBuilder.appendQueryParameter(param.getKey(), param.getValue());
			}
		}
		return this;
	}

	public OAuthUriBuilder appendQueryParameter(String key, String value) {
		uriBuilder.appendQueryParameter(key, value);
		return this;
	}

	public static final OAuthUriBuilder parse(String uriString) {
		return new OAuthUriBuilder(Uri.parse(uriString));
	}

	/**
	 * Returns the live builder rather than a copy, so changes made through it show up in later
	 * build calls.
	 */
	public Uri.Builder getUriBuilder() {
		return uriBuilder;
	}

	public OAuthUriBuilder appendGrantType(String value) {
		return appendQueryParameter("grant_type", value);
	}

	public OAuthUriBuilder appendRedirectUri(String value) {
		return this.appendQueryParameter("redirect_uri", value);
	}

	public OAuthUriBuilder appendClientId(String value) {
		return this.appendQueryParameter("client_id", value);
	}

	public OAuthUriBuilder appendScope(String value) {
		return this.appendQueryParameter("scope", value);
	}

	public OAuthUriBuilder appendResponseType(String value) {
		return this.appendQueryParameter("response_type", value);
	}

	public OAuthUriBuilder appendState(String value) {
		return this.appendQueryParameter("state", value);
	}

	public OAuthUriBuilder appendNonce(String value) {
		return this.appendQueryParameter("nonce", value);
	}

	public OAuthUriBuilder appendType(String value) {
		return this.appendQueryParameter("type", value);
	}

	public Uri build() {
		return this.uriBuilder.build();
	}
}
