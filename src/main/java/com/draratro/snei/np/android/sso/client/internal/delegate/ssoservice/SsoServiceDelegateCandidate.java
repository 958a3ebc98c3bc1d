package com.draratro.snei.np.android.sso.client.internal.delegate.ssoservice;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.util.SsoServiceInstallationChecker;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

/**
 * {@link DelegateCandidate} implementation of <tt>SSO Service Delegate</tt>.
 * <p>
 * Creates a {@link SsoServiceDelegate} when the SSO Service APK is available.
 */
public final class SsoServiceDelegateCandidate extends DelegateCandidate {
    /* Tag for log */
    private static final String TAG = SsoServiceDelegateCandidate.class.getSimpleName();

    private final Context context;

    /**
     * Constructor.
     *
     * @throws IllegalArgumentException if the SSO type of the spec is not {@link SsoType#SSO_SERVICE}.
     */
    public SsoServiceDelegateCandidate(Context context, SsoSpec requiredCapabilitySpec) {
        // The spec is handed to the superclass before it is checked, so a null spec fails at the
        // getSsoType call below rather than with this exception.
        super(requiredCapabilitySpec, null);
        this.context = context;

        if (requiredCapabilitySpec.getSsoType() != SsoType.SSO_SERVICE) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    public Context getContext() {
        return context;
    }

    /*
     * @see DelegateCandidate#checkAvailable(Context)
     */
    @Override
    protected boolean checkAvailable(Context context) throws MalformedApkException, InsufficientApkCapabilityException {
        // A malformed or too-old APK surfaces as an exception here, not as false; false means only
        // that the APK is not installed and available.
        return checkApkCapability(context);
    }

    /*
     * @see DelegateCandidate#doCreateDelegate(Context, List, ExternalEventDispatcher)
     */
    @Override
    protected SsoDelegate doCreateDelegate(Context context, List<DelegateCandidate> candidates, ExternalEventDispatcher dispatcher)
        throws InsufficientApkCapabilityException {
        SsoDelegate built = null;

        try {
            // MalformedApkException from the availability check is swallowed below, so callers see
            // null for both "not available" and "malformed"; InsufficientApkCapabilityException
            // still propagates.
            if (isAvailable(context)) {
                built = new SsoServiceDelegate(context, candidates, this, dispatcher);
            }
        } catch (MalformedApkException e) {
            // A malformed APK means no delegate can be built.
        }

        // Null when no delegate could be built.
        return built;
    }

    /**
     * Checks the capability of the installed SSO Service APK.
     * <p>
     * The APK works if it is installed and available, and its capability
     * version is equal to or greater than the required capability version
     * specified in {@link SsoSpec}.
     *
     * @param context A {@link Context}.
     * @return <tt>true</tt>, if the installed SSO Service APK has enough capability. <tt>false</tt>, if the SSO Service APK is not installed and available.
     * @throws MalformedApkException if APK metadata is invalid.
     * @throws InsufficientApkCapabilityException if APK has insufficient capability.
     */
    private boolean checkApkCapability(Context context) throws MalformedApkException, InsufficientApkCapabilityException {
        boolean isGood = false;
        SsoServiceInstallationChecker.Result result = null;

        try {
            // The exception is logged and rethrown unchanged, so the caller still decides how to
            // handle a malformed APK.
            result = SsoServiceInstallationChecker.inspect(context);
        } catch (MalformedApkException e) {
            NpLog.w(TAG, "Malformed SSO Service APK has been detected.", e);
            throw e;
        }

        // A null result is treated like a missing APK: no exception, returns false.
        if (result != null) {
            if (SsoServiceInstallationStatus.INSTALLED_AVAILABLE.equals(result.status)) {
                int requiredVer = getSpec().getCapabilityVersion();
                // Equal versions pass; for example required 3 and installed 3 is accepted,
                // required 4 and installed 3 throws.
                if (requiredVer > result.version) {
                    NpLog.trace(TAG, "Capability version is low. (required=%d, actual=%d)", requiredVer, result.version);
                    throw new InsufficientApkCapabilityException(result.message, SsoType.SSO_SERVICE);
                }

                isGood = true;
            } else {
                NpLog.trace(TAG, "SSO service APK not installed. (status=%s)", result.status);
            }
        }

        return isGood;
    }
}
