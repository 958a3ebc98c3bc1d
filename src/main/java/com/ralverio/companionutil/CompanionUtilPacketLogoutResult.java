/*
 * Wraps the console's logout answer as it was received. The super call rejects a buffer whose size
 * or id doesn't match, and toString shows the result int for the log.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's answer to a logout request, 12 bytes: [8] result.
 */
class CompanionUtilPacketLogoutResult extends CompanionUtilPacket {
	static final int SIZE_PACKET = 12;
	static final int POSITION_RESULT = 8;

	CompanionUtilPacketLogoutResult(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_LOGOUT_RESULT);
	}

	@Override
	public String toString() {
		return "result[" + this.byteBuffer.getInt(POSITION_RESULT) + "]";
	}
}
