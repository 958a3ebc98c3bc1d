package com.draratro.snei.np.android.sso.client;

/**
 * Installation state of the NP account manager APK.
 */
public enum NpamInstallationStatus {
    NOT_INSTALLED,
    /** Installed, with a major version this client can't use. */
    INSTALLED_UNSUPPORTED,
    /** Version 3.x installed, with its authenticator registered. */
    INSTALLED_3;
}
