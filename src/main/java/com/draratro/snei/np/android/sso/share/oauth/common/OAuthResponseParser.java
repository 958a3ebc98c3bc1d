/*
 * Gives one read interface over an OAuth response, whatever carries it, so callers such as verify
 * can check for errors and read tokens the same way. The get-style methods throw
 * OAuthResponseParserException when a required value can't be read, and the opt-style methods
 * return the supplied default instead.
 */
package com.draratro.snei.np.android.sso.share.oauth.common;

import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;

public interface OAuthResponseParser {
	
	public boolean hasErrorCode();

	public boolean isError();

	public int getErrorCode() throws OAuthResponseParserException;

	public String getError() throws OAuthResponseParserException;

	public String optErrorDescription(String defaultValue);

	public String getCode() throws OAuthResponseParserException;

	public String getState() throws OAuthResponseParserException;

	public String getAccessToken() throws OAuthResponseParserException;

	public String getTokenType() throws OAuthResponseParserException;

	public String getScope() throws OAuthResponseParserException;

	public int getExpiresIn() throws OAuthResponseParserException;

	public String optIdToken(String defaultValue);

	public String optRefreshToken(String defaultValue);
}
