/*
 * Represents the 12-byte server status packet: a size word, the ID_SERVER_STATUS id word and a
 * status word, all little-endian. One constructor builds it from a status value. The other wraps a
 * received buffer and validates it with the inherited checks.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CompanionUtilPacketServerStatus extends CompanionUtilPacket
{
    static final int SIZE_PACKET = 12;
    static final int POSITION_STATUS = 8;
    public static final int STATUS_BROADCAST_STATUS_NOT_AVAILABLE = 0;
    public static final int STATUS_BROADCAST_STATUS_NOT_BROADCASTING = 1;
    public static final int STATUS_BROADCAST_STATUS_BROADCASTING = 2;
    
    CompanionUtilPacketServerStatus(final int status) {
        this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(SIZE_PACKET);
        this.byteBuffer.putInt(ID_SERVER_STATUS);
        this.byteBuffer.putInt(status);
    }
    
    CompanionUtilPacketServerStatus(final ByteBuffer bb) throws CompanionUtilPacketCreateException {
        // Changes the order of the caller's own buffer before the checks, so the size and id words
        // are read little-endian.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer = bb;
        this.checkPacketBasic();
        this.checkPacketSize(SIZE_PACKET);
        this.checkPacketId(ID_SERVER_STATUS);
    }
    
    int getStatus() {
        return this.byteBuffer.getInt(POSITION_STATUS);
    }
    
    boolean isCommentViewerOnAir() {
        final int status = this.getStatus();
        // Masks the low two bits, so only a value of 2 counts as on air: status 6 (binary 110)
        // gives 2 and is true, status 3 gives 3 and is false.
        return (status & 0x3) == 0x2;
    }
}
