/*
 * Reads OAuth response values from the query of a redirect address, looking each one up on the
 * stored Uri at call time. get and opt treat a present but empty value like a missing one: get
 * throws OAuthResponseParserException and opt returns the default. Numeric fields are parsed from
 * text on demand.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

public class OAuthUriQueryParser implements OAuthResponseParser {
	private final Uri uri;

	public OAuthUriQueryParser(Uri uri) {
		this.uri = uri;
	}

	public OAuthUriQueryParser(String uriString) {
		this.uri = Uri.parse(uriString);
	}

	/**
	 * Presence checks use the set of query names, so "?error=" counts as an error even though
	 * getError on it throws because the value is empty.
	 */
	public boolean hasErrorCode() {
		return uri.getQueryParameterNames().contains("error_code");
	}

	public boolean isError() {
		return uri.getQueryParameterNames().contains("error");
	}

	/**
	 * With "error_code=abc", parsing fails with NumberFormatException, which is rethrown as the
	 * parser exception; verify then turns that into a protocol exception with the invalid-data
	 * reason.
	 */
	public int getErrorCode() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("error_code"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	public String getError() throws OAuthResponseParserException {
		return get("error");
	}

	public String optErrorDescription(String defaultValue) {
		return opt("error_description", defaultValue);
	}

	public String getCode() throws OAuthResponseParserException {
		return get("code");
	}

	public String getState() throws OAuthResponseParserException {
		return get("state");
	}

	public String getAccessToken() throws OAuthResponseParserException {
		return get("access_token");
	}

	public String getTokenType() throws OAuthResponseParserException {
		return get("token_type");
	}

	public int getExpiresIn() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("expires_in"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException();
		}
	}

	public String getScope() throws OAuthResponseParserException {
		return get("scope");
	}

	public String optIdToken(String defaultValue) {
		return this.opt("id_token", defaultValue);
	}

	public String optRefreshToken(String defaultValue) {
		return this.opt("refresh_token", defaultValue);
	}

	public boolean has(String key) {
		return uri.getQueryParameterNames().contains(key);
	}

	public String get(String key) throws OAuthResponseParserException {
		if (this.has(key)) {
			// For a repeated name getQueryParameter returns the first value, so "?state=a&state=b"
			// yields "a".
			String value = uri.getQueryParameter(key);
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		throw new OAuthResponseParserException();
	}

	public String opt(String key, String defaultValue) {
		if (this.has(key)) {
			String value = uri.getQueryParameter(key);
			if (!TextUtils.isEmpty(value)) {
				return value;
			}
		}
		return defaultValue;
	}
}
