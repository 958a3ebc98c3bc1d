package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.AbstractSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;

import java.util.List;

/**
 * The delegate for sign-on through the NP account manager APK. That APK's authenticator protocol
 * is not in this code, so the sign-on operations are refused as unsupported; environment, DUID and
 * dispose work as for every delegate.
 */
public class AccountManagerSession extends AbstractSsoDelegate {

    public AccountManagerSession(Context context, List<DelegateCandidate> candidates,
            AccountManagerDelegate delegate, ExternalEventDispatcher dispatcher) {
        super(context, candidates, delegate, dispatcher);
    }

    @Override
    public SsoType getSsoType2() {
        return SsoType.ACCOUNT_MANAGER;
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent, SsoType ssoType) {
    }

    @Override
    public AccountManagerFuture<Boolean> logout(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> cb, Handler handler) throws InvalidInstanceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AccountManagerFuture<Bundle> signIn(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle extra, AccountManagerCallback<Bundle> cb,
            Handler handler, boolean asAnotherAccount) throws InvalidInstanceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle extra,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle extra, AccountManagerCallback<Bundle> cb,
            Handler handler) throws InvalidInstanceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthTokenWithScopes(String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle extra, String serviceId,
            String ticketVer, String acceptLangs, AccountManagerCallback<Bundle> cb, Handler handler)
            throws InvalidInstanceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public AccountManagerFuture<Bundle> authorizeInteractive(boolean force, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle extra,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Intent buildIntent(int pageId, Bundle options) throws InvalidInstanceException {
        throw new UnsupportedOperationException();
    }
}
