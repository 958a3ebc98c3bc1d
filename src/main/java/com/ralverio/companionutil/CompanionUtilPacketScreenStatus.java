/*
 * Wraps a received screen status. The super call checks its size and id, and getStatus reads the
 * int at offset 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's screen status, 12 bytes: [8] status.
 */
class CompanionUtilPacketScreenStatus extends CompanionUtilPacket {
	static final int SIZE_PACKET = 12;

	CompanionUtilPacketScreenStatus(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_SCREEN_STATUS);
	}

	int getStatus() {
		return this.byteBuffer.getInt(8);
	}
}
