package com.ralverio.companionutil;

/**
 * The initial info is missing or already set; code 1 = already set, 2 = not set.
 */
public class CompanionUtilInitialInfoException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;

	private final int mCode;

	public CompanionUtilInitialInfoException(String message, int code) {
		super(message);
		mCode = code;
	}
}
