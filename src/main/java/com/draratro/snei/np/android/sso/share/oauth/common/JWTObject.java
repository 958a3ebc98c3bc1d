/*
 * Splits a compact token string into its three dot-separated segments. The first two segments are
 * decoded into JSON objects and the third is kept as raw text. parse returns null instead of
 * throwing when the input is empty, does not have exactly three segments, or a decoded segment is
 * not a JSON object.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class JWTObject {
	private JSONObject header;
	private JSONObject payload;
	private String signature;

	public JSONObject getHeader() {
		return this.header;
	}

	public JSONObject getPayload() {
		return this.payload;
	}

	public String getSignature() {
		return this.signature;
	}

	public static JWTObject parse(String rawToken) {
		try {
			if (TextUtils.isEmpty(rawToken)) {
				return null;
			}
			String[] parts = rawToken.split("\\.");
			// For example, "a.b.c" gives three parts and goes on, while "a.b" or "a.b.c.d" returns
			// null.
			if (parts == null || parts.length != 3) {
				return null;
			}

			JWTObject token = new JWTObject();
			// Both segments are URL-safe Base64, as a token carries them.
			token.header = new JSONObject(new String(Base64.decode(parts[0], Base64.URL_SAFE), Charset.defaultCharset()));
			token.payload = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), Charset.defaultCharset()));
			token.signature = parts[2];
			return token;
		} catch (JSONException e) {
			return null;
		}
	}
}
