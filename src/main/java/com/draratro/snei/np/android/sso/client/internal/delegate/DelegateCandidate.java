/*
 * Describes one SSO mechanism before any delegate exists: it pairs an SsoSpec with optional
 * Activity dependencies, decides whether the mechanism can be used, and builds the delegate.
 * isAvailable and createDelegate wrap the subclass hooks checkAvailable and doCreateDelegate and
 * add trace logging of the outcome.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

public abstract class DelegateCandidate {
    private static final String tag = DelegateCandidate.class.getSimpleName();

    private final SsoSpec spec;
    private final ActivityDependencies dependencies;

    public DelegateCandidate(SsoSpec spec, ActivityDependencies dependencies) {
        this.spec = spec;
        this.dependencies = dependencies;
    }

    public SsoSpec getSpec() {
        return this.spec;
    }

    public boolean isAvailable(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException {
        final ActivityDependencies dependencies = getDependencies();
        // A null dependencies object counts as satisfied. Because && short-circuits,
        // checkAvailable runs only when every dependency resolved, so a missing Activity skips the
        // subclass check and any exception it might throw.
        final boolean isAvailable = ((dependencies == null) || dependencies.hasAllDependencies())
                && this.checkAvailable(context);

        if (isAvailable) {
            NpLog.trace(tag, "Delegate is available. type=%s", new Object[]{getSpec().getSsoType()});
        } else {
            NpLog.trace(tag, "Delegate is not available. type=%s", new Object[]{getSpec().getSsoType()});
        }
        return isAvailable;
    }

    protected abstract boolean checkAvailable(Context context) throws MalformedApkException,
            InsufficientApkCapabilityException;

    public SsoDelegate createDelegate(Context context,
            List<DelegateCandidate> delegates,
            ExternalEventDispatcher dispatcher) throws InsufficientApkCapabilityException {
        // A null result means this candidate declined, and SsoDelegateFactory then tries the next
        // one. The full candidate list is passed on so the resulting delegate can rank SSO types
        // against it.
        final SsoDelegate delegate = this.doCreateDelegate(context, delegates, dispatcher);
        if (delegate != null) {
            NpLog.trace(tag, "SSO delegate created. type=%s", new Object[]{getSpec().getSsoType()});
        } else {
            NpLog.trace(tag, "SSO delegate not created. type=%s", new Object[]{getSpec().getSsoType()});
        }
        return delegate;
    }

    protected abstract SsoDelegate doCreateDelegate(Context context,
            List<DelegateCandidate> delegates,
            ExternalEventDispatcher dispatcher) throws InsufficientApkCapabilityException;
    
    public ActivityDependencies getDependencies() {
        return this.dependencies;
    }
}
