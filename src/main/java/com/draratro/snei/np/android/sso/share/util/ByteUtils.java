package com.draratro.snei.np.android.sso.share.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class ByteUtils {
    public static final int BITPERBYTE = 8;
    public static final char MASK_0xFF = 0xFF;

    /**
     * Emits the low aByteLength bytes of aValue, most significant first: 0x1234 with length 2
     * gives {0x12, 0x34}. For lengths over 4, the shift is taken mod 32 and earlier bytes repeat.
     */
    public static byte[] intToByteOfBigEndian(int aValue, int aByteLength) {
        byte[] ret = new byte[aByteLength];

        int shiftByte = aByteLength;
        int index = 0;
        while (shiftByte > 0) {
            shiftByte--;
            ret[index++] = (byte) (((aValue >> (shiftByte * BITPERBYTE)) & MASK_0xFF));
        }
        return ret;
    }

    public static byte[] hexString2Bytes(String aHexString) {
        // the length of aHexString must be multiple of 2.
        if (aHexString.length() % 2 != 0) {
            // Odd input is right-padded: "abc" is read as "abc0", giving {0xAB, 0xC0}.
            aHexString += "0";
        }

        final int len = aHexString.length();
        final byte[] dataBytes = new byte[len / 2];
        for (int i = 0; i < len; i = i + 2) {
            // Character.digit returns -1 for non-hex characters, which corrupts the byte without
            // any error.
            dataBytes[i / 2] = (byte) ((Character.digit(aHexString.charAt(i), 16) << 4) + Character
                    .digit(aHexString.charAt(i + 1), 16));
        }
        return dataBytes;
    }

    public static byte[] stringToByteWithAdjustment(String aSrcStr, int aBlockSize, byte aFillByte) {
        byte[] source = new byte[] { aFillByte };
        return stringToByteWithAdjustment(aSrcStr, aBlockSize, source);
    }

    public static byte[] stringToByteWithAdjustment(String aSrcStr, int aBlockSize, byte[] aFillBytes) {
        // The result depends on the platform default charset.
        byte[] srcBytes = aSrcStr.getBytes(Charset.defaultCharset());

        ByteBuffer result = ByteBuffer.allocate(aBlockSize);
        final int srcLen = srcBytes.length;

        if (srcLen >= aBlockSize) {
            // Long input keeps only the last aBlockSize bytes: "abcdef" with block 4 gives "cdef".
            result.put(srcBytes, srcLen - aBlockSize, aBlockSize);
        } else {
            result.put(srcBytes);

            final int padLen = aBlockSize - srcLen;
            // When the pad is not a whole number of fill blocks, the position is stepped back so
            // the fill pattern ends exactly at the block end and overwrites the tail of the
            // source. Example: source 3, block 8, fill of 2 gives padLen 5, rem 1, so the position
            // is set back from 3 to 2. A source too short to step back has its last fill cut at
            // the block end.
            final int padLenRem = padLen % aFillBytes.length;
            if (padLenRem > 0) {
                try {
                    result.position(result.position() - padLenRem);
                } catch (IllegalArgumentException ignore) {
                }
            }

            for (int idx = 0; idx < padLen; idx += aFillBytes.length) {
                result.put(aFillBytes, 0, Math.min(aFillBytes.length, result.remaining()));
            }
        }
        // ByteBuffer.allocate always has a backing array, so the result is always the full
        // aBlockSize array.
        return result.hasArray() ? result.array() : null;
    }
}
