/*
 * Thin constructors over NpamException for each mix of message and cause. With no message, the
 * formatted reason code becomes the message.
 */
package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * A failure given directly by its reason code.
 */
public class NpamReasonCodeException extends NpamException {
    private static final long serialVersionUID = 1L;

    public NpamReasonCodeException(int reasonCode) {
        super(reasonCode, null, null);
    }

    public NpamReasonCodeException(int reasonCode, Throwable cause) {
        super(reasonCode, null, cause);
    }

    public NpamReasonCodeException(int reasonCode, String message) {
        super(reasonCode, message, null);
    }

    public NpamReasonCodeException(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }
}
