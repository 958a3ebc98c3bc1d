package com.draratro.snei.np.android.sso.client;

/**
 * No SSO type of the given specs is usable, or the current type does not support the call.
 */
public class InvalidSsoTypeException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidSsoTypeException() {
        super();
    }
}
