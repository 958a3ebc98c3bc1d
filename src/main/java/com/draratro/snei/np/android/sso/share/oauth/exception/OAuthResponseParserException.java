package com.draratro.snei.np.android.sso.share.oauth.exception;

/**
 * A field of an OAuth response is missing or of the wrong type.
 */
public class OAuthResponseParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public OAuthResponseParserException() {
        super();
    }

    public OAuthResponseParserException(String message) {
        super(message);
    }

    public OAuthResponseParserException(Throwable cause) {
        super(cause);
    }
}
