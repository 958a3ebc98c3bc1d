package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's answer to a game boot request, 12 bytes: [8] result (0 and 10 = started).
 */
class CompanionUtilPacketBootResult extends CompanionUtilPacket {
	static final int SIZE_PACKET = 12;
	static final int POSITION_RESULT = 8;

	CompanionUtilPacketBootResult(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_BOOT_RESULT);
	}

	int getResult() {
		return this.byteBuffer.getInt(POSITION_RESULT);
	}

	@Override
	public String toString() {
		return "result[" + this.byteBuffer.getInt(POSITION_RESULT) + "]";
	}
}
