package com.ralverio.companionutil;

import java.util.ArrayList;

/**
 * The client's game boot request, 180 bytes: [8] obstruction dialog id (0, or the id of the
 * dialog the user confirmed), [12] option, [16] count of title ids, [20] up to 10 title ids of
 * 16 bytes each.
 */
class CompanionUtilPacketBootRequest2 extends CompanionUtilPacket {
	static final int SIZE_PACKET = 180;
	static final int POSITION_OBSTRUCTION_DIALOG_ID = 8;
	static final int POSITION_OPTION = 12;
	static final int POSITION_TITLE_ID_COUNT = 16;
	static final int POSITION_TITLE_ID = 20;
	static final int TITLE_ID_LEN = 16;

	CompanionUtilPacketBootRequest2(final int obstructionDialogId, final int option, final ArrayList<String> titleIdList) throws CompanionUtilPacketCreateException {
		super(SIZE_PACKET, ID_BOOT_REQUEST2);
		if (titleIdList.size() > CompanionUtilManager.MAX_NUMBER_GAME_TITLE_ID) {
			throw new CompanionUtilPacketCreateException("title id list is too long");
		}
		this.byteBuffer.putInt(POSITION_OBSTRUCTION_DIALOG_ID, obstructionDialogId);
		this.byteBuffer.putInt(POSITION_OPTION, option);
		this.byteBuffer.putInt(POSITION_TITLE_ID_COUNT, titleIdList.size());
		for (int i = 0; i < titleIdList.size(); i++) {
			putString(POSITION_TITLE_ID + i * TITLE_ID_LEN, TITLE_ID_LEN, titleIdList.get(i));
		}
	}
}
