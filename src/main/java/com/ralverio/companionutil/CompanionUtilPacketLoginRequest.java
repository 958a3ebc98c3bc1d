/*
 * Builds the fixed-layout little-endian login packets and keeps each one in the inherited
 * byteBuffer. The long constructor writes a 384-byte request. It holds a size word and an id word,
 * then pass code, info word, account ID, companion name, OS version, model name and pin code, each
 * in a zero-padded field of fixed width. A pass code, account ID or pin code that does not fit
 * raises CompanionUtilPacketCreateException, while the three descriptive strings are shortened
 * instead. The short constructor writes a 28-byte packet carrying a 16-byte credential and a
 * status word.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class CompanionUtilPacketLoginRequest extends CompanionUtilPacket
{
    private static final String LOG_TAG;
    /**
     * Filled exactly by the long constructor: 4 size + 4 id + 4 pass code + 4 info + 64 + 256 + 16
     * + 16 + 16 = 384, so the buffer's position ends at its limit.
     */
    static final int SIZE_PACKET = 384;
    /**
     * Byte offsets into the 384-byte layout, e.g. the companion name starts at the account ID
     * offset 16 plus its 64-byte width, giving 80.
     */
    static final int POSITION_PASS_CODE = 8;
    static final int POSITION_INFO = 12;
    static final int POSITION_ACCOUNT_ID = 16;
    static final int POSITION_COMPANION_NAME = 80;
    static final int POSITION_OS_VERSION = 336;
    static final int POSITION_MODEL_NAME = 352;
    static final int POSITION_PIN_CODE = 704;
    static final int INFO_SDK_VERSION = 5;
    static final int INFO_KIND_SYSTEMCOMPANION = 0;
    static final int INFO_KIND_GAMECOMPANION = 1;
    static final int INFO_ACCOUNT_ID_HASHED = 0;
    static final int INFO_ACCOUNT_ID_RAW = 1;
    static final int INFO_DEVICE_ANDROID = 0;
    static final int INFO_DEVICE_IOS = 1;
    static final int INFO_DEVICE_VITA = 2;
    static final int INFO_DEVICE_OTHERS = 3;
    static final int PASS_CODE_LEN = 4;
    static final int ACCOUNT_ID_LEN = 64;
    static final int COMPANION_NAME_LEN = 256;
    static final int OS_VERSION_LEN = 16;
    static final int MODEL_NAME_LEN = 16;
    static final int PIN_CODE_LEN = 16;
    
    /**
     * Relative puts advance the position, so the order of the writes below fixes the layout; a
     * null string throws NullPointerException at its first getBytes call.
     */
    CompanionUtilPacketLoginRequest(final int info, final String accountId, String companionName, String osVersion, String modelName, final String passCode, final String pinCode) throws CompanionUtilPacketCreateException {
        this.byteBuffer = ByteBuffer.allocate(SIZE_PACKET);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(SIZE_PACKET);
        // Packet id word for this request, at offset 4 after the size word.
        this.byteBuffer.putInt(30);
        final byte[] passCodeByte = new byte[PASS_CODE_LEN];
        // A pass code longer than 4 bytes fails the whole packet rather than being cut; a shorter
        // one leaves trailing zeros, e.g. "12" gives two bytes then two zero bytes.
        if (passCode.getBytes().length > PASS_CODE_LEN) {
            throw new CompanionUtilPacketCreateException("pass code is wrong");
        }
        System.arraycopy(passCode.getBytes(), 0, passCodeByte, 0, passCode.getBytes().length);
        this.byteBuffer.put(passCodeByte);
        // Written as given; getInfo reads it back from offset 12.
        this.byteBuffer.putInt(info);
        final byte[] accountIdByte = new byte[ACCOUNT_ID_LEN];
        if (accountId.getBytes().length > ACCOUNT_ID_LEN) {
            throw new CompanionUtilPacketCreateException("account ID is wrong");
        }
        System.arraycopy(accountId.getBytes(), 0, accountIdByte, 0, accountId.getBytes().length);
        this.byteBuffer.put(accountIdByte);
        final byte[] companionNameByte = new byte[COMPANION_NAME_LEN];
        // Unlike the codes, an overlong name is not rejected but passed to
        // CompanionUtilStrings.truncate with the 256-byte limit and UTF-8; if that throws, the
        // error is only logged and construction goes on.
        if (companionName.getBytes().length > COMPANION_NAME_LEN) {
            try {
                companionName = CompanionUtilStrings.truncate(companionName, COMPANION_NAME_LEN, "UTF-8");
            }
            catch (UnsupportedCharsetException e) {
                CompanionUtilErrorLog.error(LOG_TAG + "(companionName) " + e.getClass());
            }
            catch (CharacterCodingException e) {
                CompanionUtilErrorLog.error(LOG_TAG + "(companionName) " + e.getClass());
            }
        }
        // Empty strings copy no bytes, leaving the field all zeros. A name the truncation failed on
        // is cut at the field's end.
        System.arraycopy(companionName.getBytes(), 0, companionNameByte, 0, Math.min(companionName.getBytes().length, COMPANION_NAME_LEN));
        this.byteBuffer.put(companionNameByte);
        final byte[] osVersionByte = new byte[OS_VERSION_LEN];
        // Same shortening as the companion name, with a 16-byte limit.
        if (osVersion.getBytes().length > OS_VERSION_LEN) {
            try {
                osVersion = CompanionUtilStrings.truncate(osVersion, OS_VERSION_LEN, "UTF-8");
            }
            catch (UnsupportedCharsetException e) {
                CompanionUtilErrorLog.error(LOG_TAG + "(osVersionByte) " + e.getClass());
            }
            catch (CharacterCodingException e) {
                CompanionUtilErrorLog.error(LOG_TAG + "(osVersionByte) " + e.getClass());
            }
        }
        // The field ends at offset 352, where the model name starts.
        System.arraycopy(osVersion.getBytes(), 0, osVersionByte, 0, Math.min(osVersion.getBytes().length, OS_VERSION_LEN));
        this.byteBuffer.put(osVersionByte);
        final byte[] modelNameByte = new byte[MODEL_NAME_LEN];
        if (modelName.getBytes().length > MODEL_NAME_LEN) {
            try {
                modelName = CompanionUtilStrings.truncate(modelName, MODEL_NAME_LEN, "UTF-8");
            }
            catch (UnsupportedCharsetException e) {
                CompanionUtilErrorLog.error(LOG_TAG + "(model name) " + e.getClass());
            }
            catch (CharacterCodingException e) {
                CompanionUtilErrorLog.error(LOG_TAG + "(model name) " + e.getClass());
            }
        }
        System.arraycopy(modelName.getBytes(), 0, modelNameByte, 0, Math.min(modelName.getBytes().length, MODEL_NAME_LEN));
        this.byteBuffer.put(modelNameByte);
        final byte[] pinCodeByte = new byte[PIN_CODE_LEN];
        // Like the pass code, a pin code over 16 bytes is rejected; this last field ends exactly
        // at byte 384.
        if (pinCode.getBytes().length > PIN_CODE_LEN) {
            throw new CompanionUtilPacketCreateException("pinCode is wrong");
        }
        System.arraycopy(pinCode.getBytes(), 0, pinCodeByte, 0, pinCode.getBytes().length);
        this.byteBuffer.put(pinCodeByte);
    }
    
    /**
     * Writes size 28, id 6, the credential and the status word (4 + 4 + 16 + 4 = 28).
     */
    CompanionUtilPacketLoginRequest(final String credential, final int status) throws CompanionUtilPacketCreateException {
        this.byteBuffer = ByteBuffer.allocate(28);
        this.byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        this.byteBuffer.putInt(28);
        this.byteBuffer.putInt(6);
        final byte[] credentialByte = credential.getBytes();
        // The credential is copied unpadded, so it must encode to exactly 16 bytes; a 15-byte or
        // 17-byte credential is rejected.
        if (credentialByte.length != 16) {
            throw new CompanionUtilPacketCreateException("credential is wrong");
        }
        this.byteBuffer.put(credentialByte);
        this.byteBuffer.putInt(status);
    }
    
    /**
     * Absolute read, independent of the buffer's position; it yields the info word only for the
     * long constructor's layout, since the short one has credential bytes at offset 12.
     */
    int getInfo() {
        return this.byteBuffer.getInt(POSITION_INFO);
    }
    
    static {
        // Prefix for the error-log lines written when truncation fails.
        LOG_TAG = CompanionUtilPacketLoginRequest.class.getSimpleName();
    }
}
