package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A packet of the console session: little-endian, an 8-byte header of total size and packet id,
 * then fixed-size fields. Strings are raw bytes in a zero-filled field, with no terminator when
 * the field is full.
 * <p>
 * The login request writes its ids (30, and 6 for its short form) in its own class; all the other
 * ids are here.
 */
class CompanionUtilPacket {
	static final int SIZE_HEADER = 8;

	// Sent by the client.
	static final int ID_LOGOUT_REQUEST = 32;
	static final int ID_BOOT_REQUEST2 = 36;
	static final int ID_BOOT_RESET = 38;
	static final int ID_BOOT_DIALOG_CANCEL2 = 39;
	static final int ID_STANDBY_REQUEST = 40;
	static final int ID_STANDBY_RESET = 41;
	static final int ID_OSK_START = 44;
	static final int ID_CLIENT_STATUS = 50;
	// Built by the callers of the service's commands 19, 31 and 33: the remote control status
	// (12 bytes, an int32 status at 8), the comment viewer's start (the header alone) and a
	// comment (520 bytes, its text at 8, 512 bytes).
	static final int ID_REMOTE_CONTROL_STATUS = 43;
	static final int ID_COMMENT_VIEWER_START_REQUEST = 51;
	static final int ID_COMMENT_VIEWER_SEND_COMMENT = 56;

	// Sent by the console.
	static final int ID_LOGIN_RESULT = 31;
	static final int ID_LOGOUT_RESULT = 33;
	static final int ID_BOOT_RESULT = 35;
	static final int ID_BOOT_RESULT2 = 37;
	static final int ID_STANDBY_RESULT = 42;
	static final int ID_OSK_START_RESULT = 45;
	static final int ID_HTTPD_STATUS = 48;
	static final int ID_SCREEN_STATUS = 49;
	static final int ID_COMMENT_VIEWER_START_RESULT = 52;
	static final int ID_COMMENT_VIEWER_NEW_COMMENT = 53;
	static final int ID_COMMENT_VIEWER_NEW_COMMENT_HALF = 54;

	// Sent both ways.
	static final int ID_SERVER_STATUS = 18;
	static final int ID_OSK_CHANGE_STRINGS = 46;
	static final int ID_OSK_CONTROL = 47;
	static final int ID_COMMENT_VIEWER_EVENT = 55;

	/** The whole packet, header first. */
	ByteBuffer byteBuffer;

	CompanionUtilPacket() {
	}

	/**
	 * A packet of the given size whose header is written; the fields are zero.
	 */
	CompanionUtilPacket(int size, int id) {
		this.byteBuffer = ByteBuffer.allocate(size);
		this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer.putInt(0, size);
		this.byteBuffer.putInt(4, id);
	}

	/**
	 * A received packet: the buffer is read little-endian and checked for its size and id.
	 */
	CompanionUtilPacket(ByteBuffer bb, int size, int id) throws CompanionUtilPacketCreateException {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		this.byteBuffer = bb;
		this.checkPacketBasic();
		this.checkPacketSize(size);
		this.checkPacketId(id);
	}

	void checkPacketBasic() throws CompanionUtilPacketCreateException {
		if (this.byteBuffer == null || this.byteBuffer.limit() < SIZE_HEADER) {
			throw new CompanionUtilPacketCreateException("packet is shorter than its header");
		}
	}

	void checkPacketSize(int size) throws CompanionUtilPacketCreateException {
		if (this.byteBuffer.getInt(0) != size || this.byteBuffer.limit() < size) {
			throw new CompanionUtilPacketCreateException("packet size is wrong");
		}
	}

	void checkPacketId(int id) throws CompanionUtilPacketCreateException {
		if (this.byteBuffer.getInt(4) != id) {
			throw new CompanionUtilPacketCreateException("packet id is wrong");
		}
	}

	/**
	 * The bytes to send: the packet's size from the header.
	 */
	byte[] getBytes() {
		return Arrays.copyOf(this.byteBuffer.array(), this.byteBuffer.getInt(0));
	}

	/**
	 * Writes the text's bytes into the zero-filled field at position.
	 *
	 * @throws CompanionUtilPacketCreateException if they are longer than the field
	 */
	void putString(int position, int length, String text) throws CompanionUtilPacketCreateException {
		byte[] bytes = text.getBytes();
		if (bytes.length > length) {
			throw new CompanionUtilPacketCreateException("string is too long");
		}
		for (int i = 0; i < length; i++) {
			this.byteBuffer.put(position + i, i < bytes.length ? bytes[i] : 0);
		}
	}

	/**
	 * Reads the text of the field at position, up to its first zero byte.
	 */
	String getString(int position, int length) {
		int end = 0;
		while (end < length && this.byteBuffer.get(position + end) != 0) {
			end++;
		}
		return new String(this.byteBuffer.array(), position, end, Charset.defaultCharset());
	}
}
