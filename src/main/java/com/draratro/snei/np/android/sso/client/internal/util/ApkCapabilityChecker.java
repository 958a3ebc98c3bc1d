package com.draratro.snei.np.android.sso.client.internal.util;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

/**
 * Checks that this client can work in the app, once when SsoClientManager.get builds a client and
 * again before each operation. The first commit names no rule to hold the app to (no expiry date
 * and no version), so both checks pass.
 */
public class ApkCapabilityChecker {

    private static final ApkCapabilityChecker INSTANCE = new ApkCapabilityChecker();

    private ApkCapabilityChecker() {
    }

    public static ApkCapabilityChecker getInstance() {
        return INSTANCE;
    }

    public static void check(Context context) throws InsufficientApkCapabilityException {
    }

    public void check() throws NpamException {
    }

    public void verifyCapabilities() throws NpamException {
        check();
    }
}
