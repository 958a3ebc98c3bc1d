/*
 * Decides whether AccountManager-based SSO can be offered by checking the installed NPAM APK and,
 * if so, builds an AccountManagerSession. The base class drives it through the checkAvailable hook
 * and doCreateDelegate. An APK that is absent, not status INSTALLED_3, or on another protocol
 * version makes the candidate unavailable. An APK whose capability version is below what the spec
 * asks for raises InsufficientApkCapabilityException.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.NpamInstallationChecker;
import com.draratro.snei.np.android.sso.client.internal.util.NpamInstallationChecker.NpamApkInfo;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

/**
 * Creates the {@link SsoDelegate} for AccountManager-based SSO.
 */
public final class AccountManagerDelegate extends DelegateCandidate {

    private static final String TAG = AccountManagerDelegate.class.getSimpleName();

    /**
     * Passes null dependencies to the superclass, so this candidate declares no activities. The
     * context argument is not used, and a spec of any other SSO type is rejected.
     */
    public AccountManagerDelegate(Context context, SsoSpec spec) {
        super(spec, null);

        // Illegal Argument Check
        if (spec.getSsoType() != SsoType.ACCOUNT_MANAGER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected boolean checkAvailable(Context context)
            throws MalformedApkException, InsufficientApkCapabilityException {
        return isNpamVersionSupported(context);
    }

    @Override
    protected SsoDelegate doCreateDelegate(Context context,
                                            List<DelegateCandidate> delegateCandidates,
                                            ExternalEventDispatcher externalEventDispatcher)
                                                    throws InsufficientApkCapabilityException {

        // A malformed APK is reported as "no delegate" (null), while
        // InsufficientApkCapabilityException is left to propagate to the caller.
        try {
            if (!isAvailable(context)) {
                return null;
            }
        } catch (MalformedApkException e) {
            return null;
        }

        return new AccountManagerSession(context, delegateCandidates, this, externalEventDispatcher);
    }

    /**
     * Checks run in order: APK info present, then status INSTALLED_3, then protocol version, then
     * capability version. Only the last check throws; the earlier ones return false.
     */
    private boolean isNpamVersionSupported(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException {
        NpamApkInfo npamApkInfo = null;
        try {
            npamApkInfo = NpamInstallationChecker.getNpamApkInfo(context);
        } catch (MalformedApkException e) {
            // The exception is logged here and then rethrown, so checkAvailable's callers still
            // see it.
            NpLog.w(TAG, "Malformed NPAM APK has been detected.", e);
            throw e;
        }

        if (npamApkInfo == null) {
            return false;
        }

        if (!NpamInstallationStatus.INSTALLED_3.equals(npamApkInfo.installationStatus)) {
            NpLog.trace(TAG, "NPAM 3.x not installed. (status=%s)", npamApkInfo.installationStatus);
            return false;
        }

        final int RequiredProtocolVersion = 3;
        // An exact match is required: protocol 2 or 4 both fail, and only 3 passes.
        if (npamApkInfo.protocolVersion != RequiredProtocolVersion) {
            NpLog.trace(TAG, "Protocol version mismatch. (required=%d, actual=%d)",
                    RequiredProtocolVersion, npamApkInfo.protocolVersion);
            return false;
        }

        int requiredCapabilityVersion = getSpec().getCapabilityVersion();
        // For example, a spec requiring 5 against an APK reporting 4 throws. Both 5 against 5 and
        // 5 against 6 pass.
        if (requiredCapabilityVersion > npamApkInfo.capabilityVersion) {
            NpLog.trace(TAG, "Capability version is low. (required=%d, actual=%d)",
                    requiredCapabilityVersion, npamApkInfo.capabilityVersion);

            throw new InsufficientApkCapabilityException(npamApkInfo.detail, SsoType.ACCOUNT_MANAGER);
        }

        return true;

    }

}
