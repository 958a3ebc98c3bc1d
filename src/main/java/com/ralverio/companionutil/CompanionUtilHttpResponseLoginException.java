package com.ralverio.companionutil;

import org.apache.http.client.HttpResponseException;

/**
 * Error answer of the account server: the HTTP status and the server's error code (0 if none).
 */
public class CompanionUtilHttpResponseLoginException extends HttpResponseException {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public CompanionUtilHttpResponseLoginException(int statusCode, int errorCode, String message) {
		super(statusCode, message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
