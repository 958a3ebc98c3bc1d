/*
 * Collects name/value pairs in insertion order and turns them into a URL-encoded form body.
 * Callers chain append calls, each returning the same builder, and finish with build, which
 * encodes every pair collected so far using the given charset. The named helpers only fix the
 * parameter name and delegate to append.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class OAuthEntityBuilder {

	/**
	 * The pairs are kept as a list rather than a map, so appending the same name twice sends both
	 * pairs; for example, two scope entries become scope=a&scope=b.
	 */
	private final ArrayList<NameValuePair> params;

	public OAuthEntityBuilder() {
		params = new ArrayList<NameValuePair>();
	}

	public OAuthEntityBuilder append(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
		return this;
	}

	/**
	 * Pairs are added in the map's own iteration order, which for a HashMap is not the order in
	 * which entries were put.
	 */
	public OAuthEntityBuilder appendAll(Map<String, String> sources) {
		for (Map.Entry<String, String> entry : sources.entrySet()) {
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}
		return this;
	}

	/**
	 * The list is not cleared, so a second build yields a body with the same pairs, and pairs
	 * appended after a build appear only in later builds. An unsupported charset name raises
	 * UnsupportedEncodingException.
	 */
	public UrlEncodedFormEntity build(String charset) throws UnsupportedEncodingException {
		return new UrlEncodedFormEntity(params, charset);
	}

	public OAuthEntityBuilder appendGrantType(String value) {
		return append("grant_type", value);
	}

	public OAuthEntityBuilder appendClientId(String value) {
		return append("client_id", value);
	}

	public OAuthEntityBuilder appendClientSecret(String value) {
		return append("client_secret", value);
	}

	public OAuthEntityBuilder appendCode(String value) {
		return append("code", value);
	}

	public OAuthEntityBuilder appendRefreshToken(String value) {
		return append("refresh_token", value);
	}

	public OAuthEntityBuilder appendRedirectUri(String value) {
		return append("redirect_uri", value);
	}

	public OAuthEntityBuilder appendState(String value) {
		return append("state", value);
	}

	public OAuthEntityBuilder appendScope(String value) {
		return append("scope", value);
	}

	public OAuthEntityBuilder appendResponseType(String value) {
		return append("response_type", value);
	}

	public OAuthEntityBuilder appendUsername(String value) {
		return append("username", value);
	}

	public OAuthEntityBuilder appendPassword(String value) {
		return append("password", value);
	}

	public OAuthEntityBuilder appendServiceEntity(String value) {
		return append("service_entity", value);
	}
}
