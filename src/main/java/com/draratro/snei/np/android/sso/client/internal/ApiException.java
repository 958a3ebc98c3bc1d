package com.draratro.snei.np.android.sso.client.internal;

import android.os.Bundle;

/**
 * The SSO service answered with an error bundle (a reason code "9qz", and KEY_INTENT when the user
 * has to act).
 */
public class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    private final Bundle data;

    public ApiException(Bundle data) {
        super("reasonCode=" + data.getInt("9qz"));
        this.data = data;
    }

    public Bundle getData() {
        return data;
    }
}
