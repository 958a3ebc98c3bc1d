package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's answer to an OSK start, 1036 bytes: [8] result (0 = the console's keyboard is
 * open), [12] its text (1024).
 */
class CompanionUtilPacketOSKStartResult extends CompanionUtilPacket {
	static final int SIZE_PACKET = 1036;
	static final int POSITION_RESULT = 8;
	static final int POSITION_TEXT = 12;
	static final int TEXT_LEN = 1024;

	CompanionUtilPacketOSKStartResult(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_OSK_START_RESULT);
	}

	int getResult() {
		return this.byteBuffer.getInt(POSITION_RESULT);
	}

	String getText() {
		return getString(POSITION_TEXT, TEXT_LEN);
	}

	@Override
	public String toString() {
		return "result[" + getResult() + "]";
	}
}
