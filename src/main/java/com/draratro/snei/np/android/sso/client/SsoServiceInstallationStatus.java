package com.draratro.snei.np.android.sso.client;

/**
 * Installation state of the SSO service app.
 */
public enum SsoServiceInstallationStatus {
    NOT_INSTALLED,
    /** Installed, but disabled or without the SSO service. */
    INSTALLED_UNAVAILABLE,
    INSTALLED_AVAILABLE;
}
