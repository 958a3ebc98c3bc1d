/*
 * Reads fields of a JSON response body behind the shared response-parser contract. Required fields
 * go through get, which reports a missing key as OAuthResponseParserException. Optional fields go
 * through opt, which falls back to a caller-supplied default. Error detection looks for an "error"
 * key and an integer "error_code".
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthJsonParser implements OAuthResponseParser {

	private final JSONObject json;

	public OAuthJsonParser(JSONObject json) {
		this.json = json;
	}

	/**
	 * Malformed JSON text is reported as OAuthResponseParserException wrapping the JSONException,
	 * so callers handle a single exception type.
	 */
	public OAuthJsonParser(String value) throws OAuthResponseParserException {
		try {
			this.json = new JSONObject(value);
		} catch (JSONException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	public boolean has(String name) {
		return this.json.has(name);
	}

	@SuppressWarnings("unchecked")
	public <V> V get(String name) throws OAuthResponseParserException {
		try {
			return (V) this.json.get(name);
		} catch (ClassCastException e) {
			throw new OAuthResponseParserException(e);
		} catch (JSONException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public <V> V opt(String name, V defaultValue) {
		try {
			// A key that is missing or holds JSON null leaves the default in place. For example,
			// optRefreshToken("x") returns "x" for both {} and {"refresh_token":null}.
			if (!this.json.isNull(name)) {
				defaultValue = (V) this.json.opt(name);
			}
		} catch (ClassCastException e) {}
		return defaultValue;
	}

	public boolean isError() {
		return has("error");
	}

	/**
	 * Returns true only when the stored value is an Integer. So "error_code":"400" counts as
	 * absent, and verify then reports a protocol error rather than a server error.
	 */
	public boolean hasErrorCode() {
		if (has("error_code")) {
			try {
				if (get("error_code") instanceof Integer) {
					return true;
				}
			} catch (OAuthResponseParserException e) {}
		}
		return false;
	}

	public int getErrorCode() throws OAuthResponseParserException {
		return get("error_code");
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

	public String getScope() throws OAuthResponseParserException {
		return get("scope");
	}

	public int getExpiresIn() throws OAuthResponseParserException {
		return get("expires_in");
	}

	public String optIdToken(String defaultValue) {
		return this.opt("id_token", defaultValue);
	}

	@Override
	public String optRefreshToken(String defaultValue) {
		return this.opt("refresh_token", defaultValue);
	}
}
