package com.ralverio.companionutil;

/**
 * A discovery cannot start; code 1 = one is already running.
 */
public class CompanionUtilDiscoveryException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;

	private final int mCode;

	public CompanionUtilDiscoveryException(String message, int code) {
		super(message);
		mCode = code;
	}
}
