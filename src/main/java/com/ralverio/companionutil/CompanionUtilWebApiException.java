package com.ralverio.companionutil;

import java.io.IOException;

/**
 * Error answer of a PSN web API: the error is 0x82000000 + the server's error code, or
 * 0x82F00000 + the HTTP status, or 0x82FFFFFF for a status out of range. The option carries the
 * "X-RateLimit-Next-Available" header when the server sends one.
 * An IOException, so a ResponseHandler can throw it through HttpClient.execute.
 */
public class CompanionUtilWebApiException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int mError;
	private final String mOption;

	public CompanionUtilWebApiException(String message, int error, String option) {
		super(message);
		mError = error;
		mOption = option;
	}

	public int getError() {
		return mError;
	}

	public String getOption() {
		return mOption;
	}
}
