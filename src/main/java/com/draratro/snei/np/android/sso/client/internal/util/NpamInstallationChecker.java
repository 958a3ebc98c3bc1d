/*
 * Finds the account manager package named by AppEnvironment and checks it. An unknown signing
 * certificate or an unregistered authenticator is thrown as MalformedApkException; otherwise its
 * version name is read into an NpamApkInfo. A missing package is not an error but a NOT_INSTALLED
 * result with zero versions. getInstallationStatus and getStatus only return the status field of
 * this same check, so each call repeats the package and authenticator lookups.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.internal.config.AppEnvironment;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;

/**
 * Looks for the NP account manager APK: installed, signed with a known certificate and with its
 * authenticator registered. Its version name "major.minor" gives the protocol (major) and
 * capability (minor) versions.
 */
public class NpamInstallationChecker {

    /**
     * One check's result. Both versions are 0 unless the package was found and passed both checks.
     * detail is a readable message, not a parsed value.
     */
    public static class NpamApkInfo {
        public final NpamInstallationStatus installationStatus;
        public final int protocolVersion;
        public final int capabilityVersion;
        public final String detail;

        NpamApkInfo(NpamInstallationStatus installationStatus, int protocolVersion, int capabilityVersion,
                String detail) {
            this.installationStatus = installationStatus;
            this.protocolVersion = protocolVersion;
            this.capabilityVersion = capabilityVersion;
            this.detail = detail;
        }
    }

    public static NpamApkInfo getNpamApkInfo(Context context) throws MalformedApkException {
        AppEnvironment.ApkConfig config = AppEnvironment.getAccountManagerConfig();
        String packageName = config.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return new NpamApkInfo(NpamInstallationStatus.NOT_INSTALLED, 0, 0, packageName + " is not installed.");
        }
        if (!SsoServiceInstallationChecker.isSignedBy(info, config.getSignatureFingerprintSet())) {
            throw new MalformedApkException(MalformedApkException.Type.InvalidSignature,
                    packageName + " is not signed with a known certificate.");
        }
        boolean active = false;
        // Scans every registered authenticator. The package counts as active only when one entry
        // matches both the NP account type and this package name.
        for (AuthenticatorDescription authenticator : AccountManager.get(context).getAuthenticatorTypes()) {
            if (AccountConstants.ACCOUNT_TYPE.equals(authenticator.type)
                    && packageName.equals(authenticator.packageName)) {
                active = true;
            }
        }
        if (!active) {
            throw new MalformedApkException(MalformedApkException.Type.NotActiveAuthenticator,
                    packageName + " has no active authenticator.");
        }
        // String.valueOf turns a null version name into "null", which parses to 0 like any other
        // non-number. For example, "3.12.0" gives major 3 and minor 12, so INSTALLED_3; "2.5"
        // gives INSTALLED_UNSUPPORTED; "" gives major 0.
        String[] version = String.valueOf(info.versionName).split("\\.");
        int major = parseInt(version[0]);
        int minor = (version.length > 1) ? parseInt(version[1]) : 0;
        // Only major version 3 is supported. Every other major, including 0 from an unreadable
        // name, becomes INSTALLED_UNSUPPORTED.
        NpamInstallationStatus status = (major == 3)
                ? NpamInstallationStatus.INSTALLED_3 : NpamInstallationStatus.INSTALLED_UNSUPPORTED;
        return new NpamApkInfo(status, major, minor, packageName + " " + info.versionName);
    }

    public static NpamInstallationStatus getInstallationStatus(Context context) throws MalformedApkException {
        return getNpamApkInfo(context).installationStatus;
    }

    public static NpamInstallationStatus getStatus(Context context) throws MalformedApkException {
        return getInstallationStatus(context);
    }

    /**
     * Trims the text and maps any non-numeric part, such as "" or "3a", to 0 instead of throwing.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
