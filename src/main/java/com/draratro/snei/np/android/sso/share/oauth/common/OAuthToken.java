/*
 * Plain holder for the values of an issued token; every field is public and null until assigned.
 * expiresIn and expiresAbsolute are boxed, so an absent value stays null rather than zero. The
 * constructor passes each field to FindBugsUtils.useField.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.util.FindBugsUtils;

public class OAuthToken {
	
	public String accessToken = null;
	public String refreshToken = null;
	public String tokenType = null;
	public String scope = null;
	public Integer expiresIn = null;
	public Long expiresAbsolute = null;
	public String idToken = null;

	public OAuthToken() {
		FindBugsUtils.useField(accessToken);
		FindBugsUtils.useField(refreshToken);
		FindBugsUtils.useField(tokenType);
		FindBugsUtils.useField(scope);
		FindBugsUtils.useField(expiresIn);
		FindBugsUtils.useField(expiresAbsolute);
		FindBugsUtils.useField(idToken);
	}
}
