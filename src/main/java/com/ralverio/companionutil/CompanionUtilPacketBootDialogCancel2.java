package com.ralverio.companionutil;

/**
 * The client's answer "no" to the console's obstruction dialog, 12 bytes: [8] dialog id.
 */
class CompanionUtilPacketBootDialogCancel2 extends CompanionUtilPacket {
	static final int SIZE_PACKET = 12;
	static final int POSITION_DIALOG_ID = 8;

	CompanionUtilPacketBootDialogCancel2(final int dialogId) {
		super(SIZE_PACKET, ID_BOOT_DIALOG_CANCEL2);
		this.byteBuffer.putInt(POSITION_DIALOG_ID, dialogId);
	}
}
