package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * A comment the console's comment viewer shows, 520 bytes: [8] comment (512).
 */
class CompanionUtilPacketCommentViewerNewCommentHalf extends CompanionUtilPacket {
	static final int SIZE_PACKET = 520;

	CompanionUtilPacketCommentViewerNewCommentHalf(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_COMMENT_VIEWER_NEW_COMMENT_HALF);
	}
}
