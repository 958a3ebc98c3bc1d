/*
 * Builds each session packet, wraps its bytes as little-endian and reads the header and fields
 * back at fixed offsets. A packet begins with its total length at offset 0 and its id at offset 4,
 * as the raw status bytes show. Packet classes that read bytes are checked by reading back what
 * their writing counterparts produce. refused passes only when a build throws
 * CompanionUtilPacketCreateException: any other exception propagates and fails the test, and no
 * exception at all fails it with "not refused".
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The console session's packets: the bytes each writes, what it reads back, what it refuses. */
public class CompanionUtilPacketTest {

    /**
     * Like Runnable, but a build may throw checked exceptions.
     */
    private interface Build {
        void run() throws Exception;
    }

    private static void refused(Build build) throws Exception {
        try {
            build.run();
            fail("not refused");
        } catch (CompanionUtilPacketCreateException expected) {
        }
    }

    /**
     * Little-endian to match the packets, for example the length 12 written as 12, 0, 0, 0.
     */
    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static String field(byte[] bytes, int position, int length) {
        // The field is decoded as UTF-8 and its NUL padding dropped; a field cut inside a
        // character would decode to a replacement character and fail the comparison.
        return new String(Arrays.copyOfRange(bytes, position, position + length), StandardCharsets.UTF_8).replace("\0", "");
    }

    @Test
    public void packetsWriteTheirLayoutReadItBackAndRefuseWhatDoesNotFit() throws Exception {
        // Login request: 384 bytes, id 30; fields at their offsets, zero-padded.
        String name = String.join("", Collections.nCopies(100, "\u00e9")) + "x"; // 201 bytes
        // name + name is 402 bytes, too long for the 256-byte name field at offset 80.
        byte[] login = new CompanionUtilPacketLoginRequest(0x501, "acc", name + name, "15", "maker/model", "12", "5678").getBytes();
        ByteBuffer bb = le(login);
        assertEquals(384, login.length);
        assertEquals(384, bb.getInt(0));
        assertEquals(30, bb.getInt(4));
        assertEquals("12", field(login, 8, 4));
        assertEquals(0x501, bb.getInt(12));
        assertEquals("acc", field(login, 16, 64));
        // A name over 256 bytes is cut there, never inside a character.
        assertEquals(name + name.substring(0, 27), field(login, 80, 256));
        assertEquals("15", field(login, 336, 16));
        assertEquals("maker/model", field(login, 352, 16));
        assertEquals("5678", field(login, 368, 16));
        // The sixth argument goes in the 4-byte field at offset 8, so "12345" (5 bytes) is
        // refused. The next two cases overfill the 64-byte field at offset 16 with 65 bytes and
        // the 16-byte field at 368 with 17 bytes.
        refused(() -> new CompanionUtilPacketLoginRequest(1, "a", "n", "o", "m", "12345", ""));
        refused(() -> new CompanionUtilPacketLoginRequest(1, String.join("", Collections.nCopies(65, "a")), "n", "o", "m", "", ""));
        refused(() -> new CompanionUtilPacketLoginRequest(1, "a", "n", "o", "m", "", "12345678901234567"));
        // The short form is 28 bytes with id 6 and the int argument at offset 24; a 15-character
        // string in place of the 16-character one is refused.
        byte[] shortLogin = new CompanionUtilPacketLoginRequest("0123456789abcdef", 7).getBytes();
        assertEquals(28, le(shortLogin).getInt(0));
        assertEquals(6, le(shortLogin).getInt(4));
        assertEquals(7, le(shortLogin).getInt(24));
        refused(() -> new CompanionUtilPacketLoginRequest("0123456789abcde", 7));

        // Server status: written and read back; a wrong id or size is refused.
        byte[] status = new CompanionUtilPacketServerStatus(6).getBytes();
        // Length 12, id 18 and the value 6, each a little-endian int.
        assertArrayEquals(new byte[] {12, 0, 0, 0, 18, 0, 0, 0, 6, 0, 0, 0}, status);
        assertEquals(true, new CompanionUtilPacketServerStatus(le(status)).isCommentViewerOnAir());
        // Bytes of another packet type, a header claiming 16 bytes, and a 3-byte buffer are each
        // refused.
        refused(() -> new CompanionUtilPacketServerStatus(le(new CompanionUtilPacketBootDialogCancel2(6).getBytes())));
        refused(() -> new CompanionUtilPacketServerStatus(le(new byte[] {16, 0, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})));
        refused(() -> new CompanionUtilPacketServerStatus(le(new byte[] {12, 0, 0})));

        // Boot request 2: dialog id, option, count and the title ids; a title id over 16 bytes or
        // more than 10 titles are refused.
        byte[] boot = new CompanionUtilPacketBootRequest2(9, 0, new ArrayList<>(Arrays.asList("CUSA00001_00", "CUSA00002_00"))).getBytes();
        // Title ids start at offset 20 and take 16 bytes each, so the second one is at 36, and ten
        // of them end at 20 + 160 = 180.
        assertEquals(180, boot.length);
        assertEquals(9, le(boot).getInt(8));
        assertEquals(2, le(boot).getInt(16));
        assertEquals("CUSA00002_00", field(boot, 36, 16));
        // This title id is 17 characters, one over its 16-byte slot.
        refused(() -> new CompanionUtilPacketBootRequest2(0, 0, new ArrayList<>(Arrays.asList("CUSA00001_00_LONG"))));
        refused(() -> new CompanionUtilPacketBootRequest2(0, 0, new ArrayList<>(Collections.nCopies(11, "T"))));

        // Answers read back what was written.
        assertEquals(22, new CompanionUtilPacketLoginResult(le(new CompanionUtilPacketLoginResult(22, 0).getBytes())).getResult());
        assertEquals(2050, new CompanionUtilPacketBootResult2(le(new CompanionUtilPacketBootResult2(2050).getBytes())).getResult());
        assertEquals("text", new CompanionUtilPacketOSKChangeStrings(le(new CompanionUtilPacketOSKChangeStrings("text").getBytes())).getText());
        // 1025 characters are refused.
        refused(() -> new CompanionUtilPacketOSKChangeStrings(String.join("", Collections.nCopies(1025, "a"))));
    }
}
