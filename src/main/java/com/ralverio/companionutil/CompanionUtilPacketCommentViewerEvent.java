package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * An event of the console's comment viewer, 12 bytes: [8] event.
 */
class CompanionUtilPacketCommentViewerEvent extends CompanionUtilPacket {
	static final int SIZE_PACKET = 12;

	CompanionUtilPacketCommentViewerEvent(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_COMMENT_VIEWER_EVENT);
	}
}
