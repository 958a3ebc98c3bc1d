/*
 * Candidate for browser-based SSO that needs no installed APK, so it always reports itself
 * available. Its dependencies are the browser activities from BrowserActivityDelegate. It keeps
 * its ActivityResolver so the BrowserDelegate it creates can reach it through getActivityResolver.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

import java.util.List;

/**
 * Creates a {@link SsoDelegate} for browser-based SSO.
 */
public final class BrowserDelegateCandidate extends DelegateCandidate {

    private final ActivityResolver activityResolver;

    public BrowserDelegateCandidate(Context context, SsoSpec spec, ActivityResolver activityResolver) {
        // The dependency object is built before the SSO type is checked, so a mismatched spec
        // still constructs one before the IllegalArgumentException is thrown.
        super(spec, new BrowserActivityDelegate(activityResolver));
        this.activityResolver = activityResolver;
        if (spec.getSsoType() != SsoType.WEB_BROWSER) {
            throw new IllegalArgumentException("SSO Type is invalid in SSO Spec.");
        }
    }

    @Override
    protected boolean checkAvailable(Context context) {
        // No APK check applies here, so this never throws MalformedApkException.
        return true;
    }

    @Override
    protected SsoDelegate doCreateDelegate(Context context,
                                            List<DelegateCandidate> delegateCandidates,
                                            ExternalEventDispatcher externalEventDispatcher)
                                                    throws InsufficientApkCapabilityException {

        // Mirrors the other candidates. The malformed-APK branch returns null as a fallback.
        try {
            if (!isAvailable(context)) {
                return null;
            }
        } catch (MalformedApkException e) {
            return null;
        }

        // The candidate list and this candidate are handed to the delegate along with the
        // dispatcher.
        return new BrowserDelegate(context, delegateCandidates, this, externalEventDispatcher);

    }

    public ActivityResolver getActivityResolver() {
        return activityResolver;
    }

}
