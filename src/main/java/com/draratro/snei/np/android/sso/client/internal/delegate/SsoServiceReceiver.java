package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;
import android.content.Intent;

import com.draratro.snei.np.android.sso.client.SsoType;

/**
 * Forwards events for the SSO service package to the delegate, tagged as SSO_SERVICE.
 */
class SsoServiceReceiver extends AbstractSsoDelegate.PackageReceiver {

    final AbstractSsoDelegate delegate;

    SsoServiceReceiver(AbstractSsoDelegate delegate, String packageName) {
        delegate.super(packageName);
        this.delegate = delegate;
    }

    @Override
    public void onPackageEvent(Context context, Intent intent) {
        delegate.handleBroadcast(context, intent, SsoType.SSO_SERVICE);
    }

}
