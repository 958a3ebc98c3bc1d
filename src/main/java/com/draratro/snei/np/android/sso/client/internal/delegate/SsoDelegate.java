/*
 * Contract for one SSO mechanism, covering sign-in, authorization, token and ticket requests,
 * logout, and building page intents. Each request method takes a callback and a Handler and
 * returns an AccountManagerFuture, while buildIntent returns an Intent directly. The remaining
 * methods expose the SSO type, the environment, the device id and disposal; AbstractSsoDelegate
 * implements getDuid, setEnv, getEnv and dispose for its subclasses, and SsoDelegateFactory
 * returns instances through this interface.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.SsoType;

public interface SsoDelegate {
    /**
     * Logout takes an Activity and the client's redirect URI, and its future carries a Boolean
     * result.
     */
    AccountManagerFuture<Boolean> logout(Activity activity,
                                         String clientId,
                                         String redirectUri,
                                         AccountManagerCallback<Boolean> callback,
                                         Handler handler) throws InvalidInstanceException;

    /**
     * The asAnotherAccount flag asks for another account than the one signed in.
     * UnsupportedOperationException lets a delegate refuse a mode it cannot serve.
     */
    AccountManagerFuture<Bundle> authorize(Activity activity,
                                           String clientId,
                                           String scope,
                                           String redirectUri,
                                           String serviceEntity,
                                           Bundle extraQueries,
                                           AccountManagerCallback<Bundle> callback,
                                           Handler handler,
                                           boolean asAnotherAccount) throws InvalidInstanceException, UnsupportedOperationException ;

    /**
     * Unlike authorize called with asAnotherAccount, this path also carries a clientSecret.
     */
    AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity,
                                           String clientId,
                                           String clientSecret,
                                           String scope,
                                           String redirectUri,
                                           String serviceEntity,
                                           Bundle extraQueries,
                                           AccountManagerCallback<Bundle> callback,
                                           Handler handler) throws InvalidInstanceException;

    /**
     * This request takes no Activity. The Handler argument may be null, and
     * AbstractSsoDelegate.resolveHandler maps null to its main-looper Handler.
     */
    AccountManagerFuture<Bundle> getAuthToken(String clientId,
                                              String clientSecret,
                                              String scope,
                                              String redirectUri,
                                              String serviceEntity,
                                              Bundle extraQueries,
                                              AccountManagerCallback<Bundle> callback,
                                              Handler handler) throws InvalidInstanceException;

    /**
     * Like getAuthToken, but carries the NP ticket's service id, version and accepted languages
     * to the delegate.
     */
    AccountManagerFuture<Bundle> getNpTicket(String clientId,
                                              String clientSecret,
                                              String scope,
                                              String redirectUri,
                                              String serviceEntity,
                                              Bundle extraQueries,
                                              String serviceId, String ticketVer, String ticketAcceptLangs,
                                              AccountManagerCallback<Bundle> callback,
                                              Handler handler) throws InvalidInstanceException;

    /**
     * forceAuth comes first, ahead of the Activity, and the remaining parameters follow the same
     * order as in signInAsAnotherAccount.
     */
    AccountManagerFuture<Bundle> signIn(
                                           boolean forceAuth,
                                           Activity activity,
                                           String clientId,
                                           String clientSecret,
                                           String scope,
                                           String redirectUri,
                                           String serviceEntity,
                                           Bundle extraQueries,
                                           AccountManagerCallback<Bundle> callback,
                                           Handler handler) throws InvalidInstanceException;

    /**
     * Builds the launch Intent for the given GRC page. IllegalArgumentException signals a page or
     * argument the delegate rejects.
     */
    Intent buildIntent(int pageId, Bundle options) throws InvalidInstanceException, IllegalArgumentException;
    /**
     * AbstractSsoDelegate.isPreferred looks this type up in the candidate list to rank the current
     * delegate.
     */
    SsoType getSsoType();
    /**
     * In AbstractSsoDelegate, false means the delegate is disposed or invalidated, env is null or
     * empty, or EnvStore rejected the value.
     */
    boolean setEnv(String env);
    /**
     * In AbstractSsoDelegate, this reads EnvStore.getInstance(), so all of its delegates share one
     * value.
     */
    String getEnv();
    /**
     * AbstractSsoDelegate generates the id once in its constructor and returns the same string
     * afterwards.
     */
    String getDuid();
    /**
     * AbstractSsoDelegate's version moves to Disposed and unregisters its package receivers once,
     * and repeat calls do nothing.
     */
    void dispose();
}
