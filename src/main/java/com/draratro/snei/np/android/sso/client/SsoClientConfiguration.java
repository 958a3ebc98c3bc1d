package com.draratro.snei.np.android.sso.client;

/**
 * Process-wide configuration of the SSO client. Set it before SsoClientManager.get.
 */
public class SsoClientConfiguration {

    private static SsoClientAttribute attribute = new SsoClientAttribute();

    public static synchronized void setAttribute(SsoClientAttribute newAttribute) {
        attribute = (newAttribute != null) ? newAttribute : new SsoClientAttribute();
    }

    public static synchronized SsoClientAttribute getAttribute() {
        return attribute;
    }
}
