package com.draratro.snei.np.android.sso.client;

/**
 * An SSO provider APK is installed but can't be trusted or used as it is.
 */
public class MalformedApkException extends Exception {
    private static final long serialVersionUID = 1L;

    public static enum Type {
        /** The APK is not signed with a known certificate. */
        InvalidSignature,
        /** The APK is installed but its authenticator is not registered (yet). */
        NotActiveAuthenticator;
    }

    private final Type type;

    public MalformedApkException(Type type, String detail) {
        super(detail);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
