/*
 * Its reason code is the given detail under the Versa protocol mask.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * The server's answer could not be understood; code is a CODE_PR_* detail.
 */
public class VersaProtocolException extends VersaException {
    private static final long serialVersionUID = 1L;

    public VersaProtocolException(int httpStatus, int code) {
        this(httpStatus, code, null);
    }

    public VersaProtocolException(int httpStatus, int code, Throwable cause) {
        super(CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_PR_MASK, code), httpStatus, null, null, cause);
    }

    /**
     * Keeps the server's error text, so the message reads "error: description". The other two
     * constructors leave the error null, so their message is the formatted reason code.
     */
    public VersaProtocolException(int httpStatus, String error, String errorDescription, int code) {
        super(CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_PR_MASK, code), httpStatus, error,
                errorDescription, null);
    }
}
