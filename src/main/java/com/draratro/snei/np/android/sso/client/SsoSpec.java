/*
 * Describes one SSO provider choice: its type and required capability version, plus the package
 * name and signature fingerprints that the constructor looks up once from the AppEnvironment
 * configuration for that type. All fields are fixed at construction.
 */
package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;

import java.util.HashSet;
import java.util.Set;

public class SsoSpec {

    /**
     * Starts empty and is filled only from the configuration set, so a type with no configured
     * fingerprints leaves it empty rather than null.
     */
    private final Set<String> fingerprintSet = new HashSet<String>();
    private final SsoType ssoType;
    private final int capabilityVersion;
    private final String packageName;

    public SsoSpec(SsoType ssoType, int capabilityVersion) {
        this.ssoType = ssoType;
        this.capabilityVersion = capabilityVersion;

        // Both lookups use the type already stored; a null ssoType makes the enum switch throw
        // NullPointerException, so construction fails.
        packageName = resolvePackageName(ssoType);
        Set<String> fingerprints = resolveFingerprintSet(ssoType);
        if (fingerprints != null) {
            fingerprintSet.addAll(fingerprints);
        }
    }

    /**
     * Uses CAPABILITY_VERSION_ANY, which is 0.
     */
    public SsoSpec(SsoType ssoType) {
        this(ssoType, SsoClientManager.CAPABILITY_VERSION_ANY);
    }

    private static String resolvePackageName(SsoType ssoType) {
        String packageName = null;
        // A type not listed in either case leaves the package name null.
        switch (ssoType) {
            case SSO_SERVICE:
                packageName = AppEnvironment.getSsoServiceConfig().getPackageName();
                break;
            case ACCOUNT_MANAGER:
                packageName = AppEnvironment.getAccountManagerConfig().getPackageName();
                break;
        }
        return packageName;
    }

    private static Set<String> resolveFingerprintSet(SsoType ssoType) {
        Set<String> fingerprintSet = null;
        switch (ssoType) {
            case SSO_SERVICE:
                fingerprintSet = AppEnvironment.getSsoServiceConfig().getSignatureFingerprintSet();
                break;
            case ACCOUNT_MANAGER:
                fingerprintSet = AppEnvironment.getAccountManagerConfig().getSignatureFingerprintSet();
                break;
        }
        return fingerprintSet;
    }

    public SsoType getSsoType() {
        return ssoType;
    }

    public int getCapabilityVersion() {
        return capabilityVersion;
    }

    /**
     * Returns the set itself rather than a copy, so a caller's changes show in later reads.
     */
    public Set<String> getFingerprintSet() {
        return fingerprintSet;
    }

    public String getPackageName() {
        return packageName;
    }
}
