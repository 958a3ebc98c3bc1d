package com.draratro.snei.np.android.sso.client.internal.config;

import android.content.ComponentName;

import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;

import java.util.HashSet;
import java.util.Set;

/**
 * Where the SSO provider apps are: the SSO service app as SsoClientConfiguration names it, and the
 * NP account manager APK. Also where the client's HTTP requests go: the servers of the NP
 * environment, or the one base URL that the system property {@link #SERVER_URL_PROPERTY} names
 * (e.g. a local server of a test).
 */
public class AppEnvironment {

    public static final String SERVER_URL_PROPERTY = "com.draratro.snei.np.android.sso.serverUrl";

    /**
     * An APK's package name and the fingerprints of the certificates it may be signed with.
     */
    public static class ApkConfig {
        private final String packageName;
        private final Set<String> fingerprintSet;

        ApkConfig(String packageName, Set<String> fingerprintSet) {
            this.packageName = packageName;
            this.fingerprintSet = fingerprintSet;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getApkPackageName() {
            return getPackageName();
        }

        public Set<String> getSignatureFingerprintSet() {
            return fingerprintSet;
        }
    }

    public static SsoClientAttribute getSsoServiceConfig() {
        return SsoClientConfiguration.getAttribute();
    }

    public static ComponentName getSsoServiceComponent() {
        SsoClientAttribute attr = getSsoServiceConfig();
        return new ComponentName(attr.getPackageName(), attr.getServiceClassName());
    }

    private static final ApkConfig ACCOUNT_MANAGER_CONFIG =
            new ApkConfig(AccountConstants.NPAM_APK_PACKAGE_NAME, new HashSet<String>());

    /**
     * No certificate of the account manager APK is known, so none is trusted until the app adds
     * its fingerprint to this config's set (it is the set itself).
     */
    public static ApkConfig getAccountManagerConfig() {
        return ACCOUNT_MANAGER_CONFIG;
    }

    public static ApkConfig getAccountManagerApk() {
        return getAccountManagerConfig();
    }

    /**
     * The URL of a request to the server whose base URL is {@code defaultBaseUrl}, or to the base
     * URL set by {@link #SERVER_URL_PROPERTY}.
     */
    public static String getServerUrl(String defaultBaseUrl, String path) {
        final String baseUrl = System.getProperty(SERVER_URL_PROPERTY);
        return (baseUrl != null && baseUrl.length() > 0 ? baseUrl : defaultBaseUrl) + path;
    }
}
