/*
 * Turns an ordered list of SsoSpec entries into DelegateCandidate objects, one for each recognized
 * SSO type, and returns the first delegate that any of them builds. The order matters twice: it
 * decides which candidate is tried first, and the same list is handed to each created delegate for
 * ranking.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;

import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.InvalidSsoTypeException;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager.AccountManagerDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.browser.BrowserDelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.ssoservice.SsoServiceDelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.webview.WebViewDelegate;
import com.draratro.snei.np.android.sso.client.internal.util.ActivityResolver;

import java.util.ArrayList;
import java.util.List;

public class SsoDelegateFactory {
    public SsoDelegate createDelegate(Context context, ExternalEventDispatcher dispatcher,
            List<SsoSpec> specs) throws InsufficientApkCapabilityException, InvalidSsoTypeException {
        // A null specs list, an empty one, or a list in which every candidate returns null all end
        // in InvalidSsoTypeException.
        if (specs != null) {
            final List<DelegateCandidate> candidates = createDelegates(context, specs);
            // Candidates are tried in spec order, and an InsufficientApkCapabilityException from
            // one of them stops the search instead of moving on to the next.
            for (final DelegateCandidate candidate : candidates) {
                final SsoDelegate delegate = candidate.createDelegate(context, candidates, dispatcher);
                if (delegate != null) {
                    return delegate;
                }
            }
        }
        throw new InvalidSsoTypeException();
    }

    private static List<DelegateCandidate> createDelegates(Context context, List<SsoSpec> specs) {
        // A single resolver is shared by the browser and web view candidates.
        final ActivityResolver activityResolver = new ActivityResolver(context);
        final List<DelegateCandidate> result = new ArrayList<DelegateCandidate>(specs.size());
        for (final SsoSpec spec : specs) {
            // A spec whose type matches no case is skipped, so the result may be shorter than
            // specs.
            switch (spec.getSsoType()) {
            case WEB_BROWSER:
                result.add(new BrowserDelegateCandidate(context, spec, activityResolver));
                break;
            case INAPP_WEBVIEW:
                result.add(new WebViewDelegate(context, spec, activityResolver));
                break;
            case ACCOUNT_MANAGER:
                result.add(new AccountManagerDelegate(context, spec));
                break;
            case SSO_SERVICE:
                result.add(new SsoServiceDelegateCandidate(context, spec));
                break;
            }
        }
        return result;
    }
}
