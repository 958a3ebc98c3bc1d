package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;

/**
 * One SSO mechanism behind a common API. Asynchronous calls return an AccountManagerFuture and
 * report to the callback on the given handler. Most calls throw InvalidInstanceException once the
 * delegate can no longer be used.
 */
public interface SsoDelegate {
    AccountManagerFuture<Boolean> logout(Activity activity,
                                         String clientId,
                                         String clientSecret,
                                         AccountManagerCallback<Boolean> cb,
                                         Handler handler) throws InvalidInstanceException;

    /**
     * The silent flag selects a non-interactive sign-in. UnsupportedOperationException lets a
     * delegate refuse a mode it cannot serve.
     */
    AccountManagerFuture<Bundle> authorize(Activity activity,
                                        String clientId,
                                        String clientSecret,
                                        String cb,
                                        String callback_path,
                                        Bundle arg_param,
                                        AccountManagerCallback<Bundle> cb_arg,
                                        Handler handler,
                                        boolean silent) throws InvalidInstanceException, UnsupportedOperationException ;

    AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity,
                                           String clientId,
                                           String clientSecret,
                                           String cb,
                                           String callback_path,
                                           String response_type,
                                           Bundle arg_param,
                                           AccountManagerCallback<Bundle> cb_arg,
                                           Handler handler) throws InvalidInstanceException;

    AccountManagerFuture<Bundle> getAuthToken(String clientId,
                                              String clientSecret,
                                              String cb,
                                              String callback_path,
                                              String account,
                                              Bundle arg_param,
                                              AccountManagerCallback<Bundle> cb_arg,
                                              Handler handler) throws InvalidInstanceException;

    /**
     * Like getAuthToken, but carries up to three extra scope strings to the delegate.
     */
    AccountManagerFuture<Bundle> getNpTicket(String clientId,
                                              String clientSecret,
                                              String cb,
                                              String callback_path,
                                              String account,
                                              Bundle arg_param,
                                              String scope, String scope2, String scope3,
                                              AccountManagerCallback<Bundle> cb_arg,
                                              Handler handler) throws InvalidInstanceException;

    AccountManagerFuture<Bundle> signIn(
                                           boolean isSilent,
                                           Activity activity,
                                           String clientId,
                                           String clientSecret,
                                           String cb,
                                           String callback_path,
                                           String response_type,
                                           Bundle arg_param,
                                           AccountManagerCallback<Bundle> cb_arg,
                                           Handler handler) throws InvalidInstanceException;

    /**
     * Builds the launch Intent for the given boot mode. IllegalArgumentException signals a mode or
     * argument the delegate rejects.
     */
    Intent buildIntent(int bootMode, Bundle arg) throws InvalidInstanceException, IllegalArgumentException;
    SsoType getSsoType();
    boolean setEnv(String accountName);
    String getEnv();
    String getDuid();
    /**
     * Releases receivers and other resources. The instance should not be used afterwards.
     */
    void dispose();
}
