package com.ralverio.companionutil;

/**
 * No access token: the user is not signed in.
 */
public class CompanionUtilNotSigninException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilNotSigninException(String message) {
		super(message);
	}
}
