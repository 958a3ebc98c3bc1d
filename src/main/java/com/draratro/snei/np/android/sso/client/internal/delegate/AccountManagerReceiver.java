/*
 * Forwards add, remove, replace and change broadcasts for one package to the owning delegate's
 * handleBroadcast, tagged as ACCOUNT_MANAGER.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.content.Context;
import android.content.Intent;

import com.draratro.snei.np.android.sso.client.SsoType;

class AccountManagerReceiver extends AbstractSsoDelegate.PackageReceiver {

    final AbstractSsoDelegate delegate;

    AccountManagerReceiver(AbstractSsoDelegate delegate, String packageName) {
        // delegate.super supplies the enclosing instance that the inner PackageReceiver requires.
        delegate.super(packageName);
        this.delegate = delegate;
    }

    @Override
    public void onPackageEvent(Context context, Intent intent) {
        delegate.handleBroadcast(context, intent, SsoType.ACCOUNT_MANAGER);
    }

}
