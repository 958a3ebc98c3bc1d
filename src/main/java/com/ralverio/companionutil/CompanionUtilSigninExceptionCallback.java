package com.ralverio.companionutil;

/**
 * Receives an exception the sign-in through the SSO library threw.
 */
public interface CompanionUtilSigninExceptionCallback {

	void callbackCall(Exception thrown);
}
