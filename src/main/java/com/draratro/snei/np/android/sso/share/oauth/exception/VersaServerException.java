/*
 * Server error answer; the numeric code goes under the Versa server mask.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * The server answered with an error and its numeric error code.
 */
public class VersaServerException extends VersaException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public VersaServerException(int httpStatus, int errorCode, String error, String errorDescription) {
        super(CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_SV_MASK, errorCode), httpStatus, error,
                errorDescription, null);
        // The raw code is kept as well as the reason code, and ExceptionBundleExtractor reports it
        // under its own key.
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
