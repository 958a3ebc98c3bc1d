package com.draratro.snei.np.android.sso.client;

/**
 * The SsoClientManager has been disposed or invalidated and can no longer be used.
 */
public class InvalidInstanceException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidInstanceException() {
        super();
    }
}
