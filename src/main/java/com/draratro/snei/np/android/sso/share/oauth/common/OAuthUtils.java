/*
 * Small helpers for OAuth requests: a string comparison that allows a null first argument, and a
 * random state value.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class OAuthUtils {
	/**
	 * A null s1 sorts before any non-null s2 and counts as equal to another null.
	 */
	public static int compareTo(String s1, String s2) {
		if(s1 != null) {
			return s1.compareTo(s2);
		} else if (s2 == null) {
			return 0;
		} else {
			return -1;
		}
	} 

	/**
	 * Hashes text built from the package name, app uid, class name and current time together with
	 * 32 fresh random bytes, so two calls in the same millisecond still differ. The 32-byte
	 * SHA-256 digest encodes to 44 URL-safe Base64 characters on one line, ending in one "=" pad.
	 */
	public static String generateState(Context context, String className) {
		StringBuilder builder = new StringBuilder();
		builder.append("/").append(context.getPackageName()).append("/");
		builder.append(context.getApplicationInfo().uid).append("/");
		builder.append(className).append("/").append(System.currentTimeMillis()).append("/");
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(builder.toString().getBytes(Charset.defaultCharset()));
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			md.update(random);
			return Base64.encodeToString(md.digest(), Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException();
		}
	}
}
