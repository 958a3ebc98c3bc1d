package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * A control of the console's keyboard, sent both ways, 12 bytes: [8] option (OPTION_*).
 */
class CompanionUtilPacketOSKControl extends CompanionUtilPacket {
	static final int SIZE_PACKET = 12;
	static final int POSITION_OPTION = 8;
	/** The text is entered and the keyboard closes. */
	static final int OPTION_ENTER = 0;
	/** The keyboard closes without entering. */
	static final int OPTION_CLOSE = 1;

	CompanionUtilPacketOSKControl(final int option) {
		super(SIZE_PACKET, ID_OSK_CONTROL);
		this.byteBuffer.putInt(POSITION_OPTION, option);
	}

	CompanionUtilPacketOSKControl(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_OSK_CONTROL);
	}

	int getOption() {
		return this.byteBuffer.getInt(POSITION_OPTION);
	}
}
