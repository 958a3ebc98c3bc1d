/*
 * Carries the keyboard text both ways: the String constructor builds a packet to send, and the
 * ByteBuffer constructor wraps a received one whose size and id the super call checks.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The text of the console's keyboard, sent both ways, 1032 bytes: [8] text (1024).
 */
class CompanionUtilPacketOSKChangeStrings extends CompanionUtilPacket {
	static final int SIZE_PACKET = 1032;
	static final int POSITION_TEXT = 8;
	static final int TEXT_LEN = 1024;

	CompanionUtilPacketOSKChangeStrings(final String text) throws CompanionUtilPacketCreateException {
		super(SIZE_PACKET, ID_OSK_CHANGE_STRINGS);
		// A text too long for the field throws here, and the caller then sends nothing.
		putString(POSITION_TEXT, TEXT_LEN, text);
	}

	CompanionUtilPacketOSKChangeStrings(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_OSK_CHANGE_STRINGS);
	}

	String getText() {
		return getString(POSITION_TEXT, TEXT_LEN);
	}
}
