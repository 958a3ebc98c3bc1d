package com.draratro.snei.np.android.sso.client;

/**
 * The ways the SSO client can sign a user on. SsoSpec lists them in the caller's order of
 * preference.
 */
public enum SsoType {
    WEB_BROWSER,
    INAPP_WEBVIEW,
    ACCOUNT_MANAGER,
    SSO_SERVICE;
}
