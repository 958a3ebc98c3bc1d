package com.ralverio.companionutil;

import org.apache.http.client.HttpResponseException;

/**
 * Error answer of the token endpoint: the HTTP status and, when the body has one, the server's
 * "error_code".
 */
public class CompanionUtilHttpResponseSigninException extends HttpResponseException {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public CompanionUtilHttpResponseSigninException(int statusCode, int errorCode, String message) {
		super(statusCode, message);
		mErrorCode = errorCode;
	}

	public CompanionUtilHttpResponseSigninException(int statusCode, String message) {
		this(statusCode, 0, message);
	}
}
