/*
 * Checks the SSO service app in a fixed order: installed package, known signing certificate,
 * declared service component, enabled application. It returns the first failing state as a Result.
 * Only an unknown signature throws; the other failures are statuses with version 0. isSignedBy and
 * its SHA-1 helper are also used by NpamInstallationChecker, which checks the account manager the
 * same way.
 */
package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoClientConfiguration;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Set;

/**
 * Looks for the SSO service app that SsoClientConfiguration names: installed, signed with one of
 * its certificates, and carrying the SSO service.
 */
public class SsoServiceInstallationChecker {

    /**
     * version is non-zero only for INSTALLED_AVAILABLE.
     */
    public static class Result {
        public final SsoServiceInstallationStatus status;
        public final int version;
        public final String message;

        Result(SsoServiceInstallationStatus status, int version, String message) {
            this.status = status;
            this.version = version;
            this.message = message;
        }
    }

    public static Result inspect(Context context) throws MalformedApkException {
        SsoClientAttribute attr = SsoClientConfiguration.getAttribute();
        String packageName = attr.getPackageName();
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return new Result(SsoServiceInstallationStatus.NOT_INSTALLED, 0, packageName + " is not installed.");
        }
        // The signature is checked before the service, so a package under a foreign certificate
        // fails by exception even when it also lacks the service.
        if (!isSignedBy(info, attr.getSignatureFingerprintSet())) {
            throw new MalformedApkException(MalformedApkException.Type.InvalidSignature,
                    packageName + " is not signed with a known certificate.");
        }
        try {
            // Only whether the lookup succeeds matters: the returned ServiceInfo is unused, and a
            // missing component throws NameNotFoundException.
            pm.getServiceInfo(new ComponentName(packageName, attr.getServiceClassName()), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new Result(SsoServiceInstallationStatus.INSTALLED_UNAVAILABLE, 0, packageName + " has no SSO service.");
        }
        // A null applicationInfo is treated as enabled.
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            return new Result(SsoServiceInstallationStatus.INSTALLED_UNAVAILABLE, 0, packageName + " is disabled.");
        }
        // Version 1 is the only capability level there is.
        return new Result(SsoServiceInstallationStatus.INSTALLED_AVAILABLE,
                SsoClientManager.SSO_SERVICE_CAPABILITY_VERSION_1, packageName + " " + info.versionName);
    }

    public static SsoServiceInstallationStatus getInstallationStatus(Context context) throws MalformedApkException {
        return inspect(context).status;
    }

    public static SsoServiceInstallationStatus getStatus(Context context) throws MalformedApkException {
        return getInstallationStatus(context);
    }

    /**
     * True when one of the APK's certificates has an upper-case hex SHA-1 fingerprint in the set.
     */
    static boolean isSignedBy(PackageInfo info, Set<String> fingerprints) {
        // Null certificates or a null set never match, so the caller reports an invalid signature.
        if (info.signatures == null || fingerprints == null) {
            return false;
        }
        // One matching certificate is enough. The match is an exact string compare, so set entries
        // must be 40 upper-case hex characters with no separators.
        for (Signature signature : info.signatures) {
            if (fingerprints.contains(sha1Hex(signature.toByteArray()))) {
                return true;
            }
        }
        return false;
    }

    private static String sha1Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                // Masking with 0xFF stops a negative byte from formatting as a sign-extended int;
                // for example, byte -1 becomes "FF".
                sb.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }
}
