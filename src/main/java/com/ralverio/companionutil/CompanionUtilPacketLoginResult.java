package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's answer to a login request, 16 bytes: [8] result (0 ok, 20 PIN needed, 22 pass
 * code needed, ...), [12] option.
 * The library also makes one itself for a timeout (2050) or a network error (2051).
 */
class CompanionUtilPacketLoginResult extends CompanionUtilPacket {
	static final int SIZE_PACKET = 16;
	static final int POSITION_RESULT = 8;
	static final int POSITION_OPTION = 12;

	CompanionUtilPacketLoginResult(final int result, final int option) {
		super(SIZE_PACKET, ID_LOGIN_RESULT);
		this.byteBuffer.putInt(POSITION_RESULT, result);
		this.byteBuffer.putInt(POSITION_OPTION, option);
	}

	CompanionUtilPacketLoginResult(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_LOGIN_RESULT);
	}

	int getResult() {
		return this.byteBuffer.getInt(POSITION_RESULT);
	}

	@Override
	public String toString() {
		return "result[" + getResult() + "],option[" + this.byteBuffer.getInt(POSITION_OPTION) + "]";
	}
}
