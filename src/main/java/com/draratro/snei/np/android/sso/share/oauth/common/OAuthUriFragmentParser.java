/*
 * Reads OAuth response values from the fragment of a redirect address, the part after "#". The
 * constructor splits the fragment once into a Bundle of strings, and every later lookup reads that
 * Bundle. Numeric fields are parsed on demand, and a bad number is reported as
 * OAuthResponseParserException.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OAuthUriFragmentParser implements OAuthResponseParser {
	private final Bundle fragmentParams = new Bundle();

	public OAuthUriFragmentParser(Uri uri) {
		fragmentParams.putAll(parseFragment(uri.getFragment()));
	}

	public OAuthUriFragmentParser(String uriString) {
		fragmentParams.putAll(parseFragment(Uri.parse(uriString).getFragment()));
	}

	public boolean has(String key) {
		return fragmentParams.containsKey(key);
	}

	/**
	 * Presence is the only test, so a key with an empty value, such as "state=", returns "" here
	 * instead of throwing.
	 */
	public String get(String key) throws OAuthResponseParserException {
		if (!fragmentParams.containsKey(key)) {
			throw new OAuthResponseParserException(key);
		}
		return fragmentParams.getString(key);
	}

	public String opt(String key, String defaultValue) {
		return fragmentParams.getString(key, defaultValue);
	}

	public boolean isError() {
		return has("error");
	}

	/**
	 * Presence alone counts here; whether the value is a number is checked only when getErrorCode
	 * parses it.
	 */
	public boolean hasErrorCode() {
		return has("error_code");
	}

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

	public String getAccessToken() throws OAuthResponseParserException {
		return get("access_token");
	}

	public String getState() throws OAuthResponseParserException {
		return get("state");
	}

	public String getTokenType() throws OAuthResponseParserException {
		return get("token_type");
	}

	public String getScope() throws OAuthResponseParserException {
		return get("scope");
	}

	public int getExpiresIn() throws OAuthResponseParserException {
		try {
			return Integer.parseInt(get("expires_in"));
		} catch (NumberFormatException e) {
			throw new OAuthResponseParserException(e);
		}
	}

	public String optIdToken(String defaultValue) {
		return opt("id_token", defaultValue);
	}

	public String optRefreshToken(String defaultValue) {
		return opt("refresh_token", defaultValue);
	}

	/**
	 * Each "&"-separated piece must be a word-character name, then "=", then any value. For
	 * example, "access_token=t&expires_in=3600&bad&a=b=c" stores access_token as "t", expires_in
	 * as "3600" and a as "b=c", and drops "bad". A repeated name keeps its last value.
	 */
	private static Bundle parseFragment(String fragment) {
		Bundle params = new Bundle();
		String[] array = fragment.split("&");
		Pattern pattern = Pattern.compile("^(\\w+)=(.*)$");
		for (String param : array) {
			Matcher m = pattern.matcher(param);
			if (m.find()) {
				params.putString(m.group(1), m.group(2));
			}
		}
		return params;
	}
}
