package com.draratro.snei.np.android.sso.client;

/**
 * An installed APK is older than the capability version the SsoSpec asks for.
 */
public class InsufficientApkCapabilityException extends Exception {
    private static final long serialVersionUID = 1L;

    private final SsoType ssoType;

    public InsufficientApkCapabilityException(String detail, SsoType ssoType) {
        super(detail);
        this.ssoType = ssoType;
    }

    public SsoType getSsoType() {
        return ssoType;
    }
}
