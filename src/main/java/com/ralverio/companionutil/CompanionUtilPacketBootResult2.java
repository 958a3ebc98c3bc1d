package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's answer to a boot request 2, 420 bytes: [8] result (0 and 10 = started, 31 = an
 * application is in the way), [12] obstruction type (2 close and restart, 3 suspend, other close),
 * [16] obstruction dialog id, [20] obstruction title name (128), [148] second obstruction title
 * name (128), [276] boot title id (16), [292] boot title name (128).
 * The library also makes one itself for a timeout (2050).
 */
class CompanionUtilPacketBootResult2 extends CompanionUtilPacket {
	static final int SIZE_PACKET = 420;
	static final int POSITION_RESULT = 8;
	static final int POSITION_OBSTRUCTION_TYPE = 12;
	static final int POSITION_OBSTRUCTION_DIALOG_ID = 16;
	static final int POSITION_OBSTRUCTION_TITLE_NAME = 20;
	static final int POSITION_OBSTRUCTION_TITLE_NAME2 = 148;
	static final int POSITION_BOOT_TITLE_ID = 276;
	static final int POSITION_BOOT_TITLE_NAME = 292;
	static final int TITLE_NAME_LEN = 128;
	static final int TITLE_ID_LEN = 16;

	CompanionUtilPacketBootResult2(final int result) {
		super(SIZE_PACKET, ID_BOOT_RESULT2);
		this.byteBuffer.putInt(POSITION_RESULT, result);
	}

	CompanionUtilPacketBootResult2(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_BOOT_RESULT2);
	}

	int getResult() {
		return this.byteBuffer.getInt(POSITION_RESULT);
	}

	int getObstructionType() {
		return this.byteBuffer.getInt(POSITION_OBSTRUCTION_TYPE);
	}

	int getObstructionDialogId() {
		return this.byteBuffer.getInt(POSITION_OBSTRUCTION_DIALOG_ID);
	}

	String getObstructionTitleName() {
		return getString(POSITION_OBSTRUCTION_TITLE_NAME, TITLE_NAME_LEN);
	}

	String getObstructionTitleName2() {
		return getString(POSITION_OBSTRUCTION_TITLE_NAME2, TITLE_NAME_LEN);
	}

	String getBootTitleId() {
		return getString(POSITION_BOOT_TITLE_ID, TITLE_ID_LEN);
	}

	String getBootTitleName() {
		return getString(POSITION_BOOT_TITLE_NAME, TITLE_NAME_LEN);
	}

	@Override
	public String toString() {
		return "result[" + getResult() + "],bootTitleId[" + getBootTitleId() + "]";
	}
}
