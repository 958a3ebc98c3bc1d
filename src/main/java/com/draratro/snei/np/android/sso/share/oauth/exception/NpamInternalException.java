package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * An unexpected failure inside the client; code is an INTERNAL detail (CODE_INTERNAL_UNKNOWN).
 */
public class NpamInternalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int reasonCode;

    public NpamInternalException(int code, Throwable cause) {
        super(cause);
        this.reasonCode = CommonReasonCode.makeReasonCode(CommonReasonCode.INTERNAL_MASK, code);
    }

    public int getReasonCode() {
        return reasonCode;
    }
}
