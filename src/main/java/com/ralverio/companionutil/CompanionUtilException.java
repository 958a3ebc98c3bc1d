package com.ralverio.companionutil;

/**
 * Unchecked error of the companion library, e.g. a call made before the service is bound.
 */
public class CompanionUtilException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilException(String message) {
		super(message);
	}
}
