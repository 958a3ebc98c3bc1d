package com.ralverio.companionutil;

/**
 * A packet can't be built or read: a field too long, or a received buffer of the wrong size or
 * id.
 */
class CompanionUtilPacketCreateException extends Exception {
	private static final long serialVersionUID = 1L;

	CompanionUtilPacketCreateException(String message) {
		super(message);
	}
}
