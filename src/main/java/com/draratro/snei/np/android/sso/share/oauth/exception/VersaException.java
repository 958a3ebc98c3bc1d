package com.draratro.snei.np.android.sso.share.oauth.exception;

import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;

/**
 * A failure talking to the Versa OAuth server. Made from a network failure it carries a VERSA_NW_*
 * reason code; the subclasses carry the server's answer.
 */
public class VersaException extends NpamException {
    private static final long serialVersionUID = 1L;

    private final int httpStatus;
    private final String error;
    private final String errorDescription;

    public VersaException(Throwable networkCause) {
        this(CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_NW_MASK, networkDetail(networkCause)),
                0, null, null, networkCause);
    }

    protected VersaException(int reasonCode, int httpStatus, String error, String errorDescription,
            Throwable cause) {
        super(reasonCode, (error != null) ? error + ": " + errorDescription : null, cause);
        this.httpStatus = httpStatus;
        this.error = error;
        this.errorDescription = errorDescription;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
