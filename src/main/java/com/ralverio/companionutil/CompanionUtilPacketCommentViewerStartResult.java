package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's answer to a comment viewer start request, 12 bytes: [8] result.
 */
class CompanionUtilPacketCommentViewerStartResult extends CompanionUtilPacket {
	static final int SIZE_PACKET = 12;
	static final int POSITION_RESULT = 8;

	CompanionUtilPacketCommentViewerStartResult(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_COMMENT_VIEWER_START_RESULT);
	}

	@Override
	public String toString() {
		return "result[" + this.byteBuffer.getInt(POSITION_RESULT) + "]";
	}
}
