package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.share.data.AccountConstants;

import java.util.Collections;
import java.util.Set;

/**
 * Where the SSO service app is found and which signing certificates it may have. Apps subclass it
 * to point at another build of the service app and hand it to SsoClientConfiguration.
 */
public class SsoClientAttribute {

    public String getPackageName() {
        return AccountConstants.SSO_SERVICE_PACKAGE_NAME;
    }

    /**
     * Upper-case hex SHA-1 fingerprints of the certificates the service app may be signed with.
     * No certificate is known by default, so an app that doesn't name one trusts none.
     */
    public Set<String> getSignatureFingerprintSet() {
        return Collections.<String>emptySet();
    }

    public String getServiceActionName() {
        return AccountConstants.SSO_SERVICE_ACTION_NAME;
    }

    public String getServiceClassName() {
        return AccountConstants.SSO_SERVICE_CLASS_NAME;
    }
}
