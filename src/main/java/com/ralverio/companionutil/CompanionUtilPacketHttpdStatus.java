package com.ralverio.companionutil;

import java.nio.ByteBuffer;

/**
 * The console's httpd status, 48 bytes: [8] status, [12] port, [16] orientation, [20] host
 * information supported (0/1), [24] language, [28] date format, [32] time format, [36] time zone
 * offset, [40] summer time setting, [44] zoom supported (0/1).
 */
class CompanionUtilPacketHttpdStatus extends CompanionUtilPacket {
	static final int SIZE_PACKET = 48;

	CompanionUtilPacketHttpdStatus(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
		super(bb, SIZE_PACKET, ID_HTTPD_STATUS);
	}

	int getStatusHttpd() {
		return this.byteBuffer.getInt(8);
	}

	int getPort() {
		return this.byteBuffer.getInt(12);
	}

	int getOptionOrientation() {
		return this.byteBuffer.getInt(16);
	}

	boolean isSupportHostInformation() {
		return this.byteBuffer.getInt(20) != 0;
	}

	int getOptionLanguage() {
		return this.byteBuffer.getInt(24);
	}

	int getOptionDateFormat() {
		return this.byteBuffer.getInt(28);
	}

	int getOptionTimeFormat() {
		return this.byteBuffer.getInt(32);
	}

	int getOptionTimeZoneOffset() {
		return this.byteBuffer.getInt(36);
	}

	int getOptionSummertimeSetting() {
		return this.byteBuffer.getInt(40);
	}

	boolean isSupportZoom() {
		return this.byteBuffer.getInt(44) != 0;
	}
}
