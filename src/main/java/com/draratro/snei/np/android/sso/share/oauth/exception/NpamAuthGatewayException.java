package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * A failure getting a ticket from the auth gateway.
 */
public class NpamAuthGatewayException extends NpamException {
    private static final long serialVersionUID = 1L;

    protected NpamAuthGatewayException(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }
}
