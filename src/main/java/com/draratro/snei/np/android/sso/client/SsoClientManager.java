package com.draratro.snei.np.android.sso.client;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.internal.util.ApkCapabilityChecker;
import com.draratro.snei.np.android.sso.client.internal.util.NpamInstallationChecker;
import com.draratro.snei.np.android.sso.client.internal.util.SsoServiceInstallationChecker;
import com.draratro.snei.np.android.sso.client.internal.cache.CacheCleaner;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.SsoDelegateFactory;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Public entry point of the SSO client. Build it with get(); every instance method forwards to the
 * one SsoDelegate picked at that time, so the SSO type cannot change for the life of the instance.
 */
public class SsoClientManager {

    public static final String NPAM_ACCOUNT_BROADCAST_PERMISSION = "com.draratro.snei.np.android.account.permission.ACCOUNT_BROADCAST";
    public static final String NPAM_ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_ADDED";
    public static final String NPAM_ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_CHANGED";
    public static final String NPAM_ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.account.action.ACCOUNT_REMOVED";

    public static final String SSO_SERVICE_ACCOUNT_BROADCAST_PERMISSION = "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST";
    public static final String SSO_SERVICE_ACCOUNT_ADDED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED";
    public static final String SSO_SERVICE_ACCOUNT_CHANGED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED";
    public static final String SSO_SERVICE_ACCOUNT_REMOVED_ACTION = "com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED";

    /**
     * Capability versions go into SsoSpec. CAPABILITY_VERSION_ANY (0) is what the one-argument
     * SsoSpec constructor uses.
     */
    public static final int NPAM_CAPABILITY_VERSION_1 = 1;
    public static final int NPAM_CAPABILITY_VERSION_2 = 2;
    public static final int SSO_SERVICE_CAPABILITY_VERSION_1 = 1;
    public static final int CAPABILITY_VERSION_ANY = 0;

    /**
     * Page IDs for createGrcIntent. The delegate turns them into an intent, and that method
     * declares IllegalArgumentException for values it does not accept.
     */
    public static final int GRC_PAGE_ID_CREATEACCOUNT = 1;
    public static final int GRC_PAGE_ID_EDITBILLING = 2;
    public static final int GRC_PAGE_ID_FORGOTPASSWORD = 3;
    public static final int GRC_PAGE_ID_ACCOUNTMANAGEMENT = 4;
    public static final int GRC_PAGE_ID_REDEEMVOUCHER = 5;
    public static final int GRC_PAGE_ID_TERMSOFSERVICE = 6;
    public static final int GRC_PAGE_ID_PRIVACYPOLICY = 7;
    public static final int GRC_PAGE_ID_HEALTHWARNINGS = 8;

    /**
     * Bundle keys for results and extras. The string values are what gets matched, so a constant
     * can be renamed safely but its value must not change.
     */
    public static final String KEY_ID_TOKEN = "V4e";
    public static final String KEY_TOKEN_TYPE = "dfg";
    public static final String KEY_EXPIRATION_DATE = "SRQ";
    public static final String KEY_AUTHORIZE_QUERY_EXTRAS = "3OC";
    public static final String KEY_TOKEN_QUERY_EXTRAS = "k0m";

    public static final String KEY_REASON_CODE = "9qz";
    public static final String KEY_ACCOUNT_DIGEST = "pl1";

    public static final String KEY_VERSA_ERROR = "RhP";
    public static final String KEY_VERSA_ERROR_CODE = "Lqz";
    public static final String KEY_VERSA_ERROR_DESCRIPTION = "pob";
    public static final String KEY_VERSA_ERROR_HTTP_STATUS_CODE = "ndb";

    /**
     * Set once in the constructor. It is never reassigned, so every call goes to the same
     * delegate.
     */
    private final SsoDelegate delegate;

    /**
     * Sets the Log used for the internal logs of the SSO Client SDK.
     */
    public static void setLog(Log log) {
        NpLog.setLog(log);
    }

    /**
     * Gets the container to manage the access to the account.
     *
     * @param context
     *            the context.
     * @param ssoSpecs
     *            the SSO specs to choose the delegate from.
     * @param listener
     *            the external SSO event listener.
     * @param handler
     *            the handler for the listener.
     * @return the {@link SsoClientManager}.
     */
    public static SsoClientManager get(Context context, List<SsoSpec> ssoSpecs,
            OnExternalSsoEventListener listener,
            Handler handler)
            throws InsufficientApkCapabilityException, InvalidSsoTypeException {
        // Logs fixed values only. Nothing here comes from the arguments.
        NpLog.trace(SsoClientManager.class.getSimpleName(), "buildType=%d, defaultNpenv=%s",
                new Object[] { Integer.valueOf(1), "e1-np" });

        // Checked first so an insufficient APK capability throws before any dispatcher or delegate
        // is built. The listener is then never wired up.
        ApkCapabilityChecker.check(context);
        ExternalEventDispatcher eventDispatcher = new ExternalEventDispatcher(listener, handler);
        // The factory picks the delegate from ssoSpecs and can throw InvalidSsoTypeException when
        // none of them fits.
        SsoDelegate delegate = new SsoDelegateFactory().createDelegate(context, eventDispatcher, ssoSpecs);
        return new SsoClientManager(context, delegate);
    }

    public static NpamInstallationStatus getNpamInstallationStatus(Context context)
            throws MalformedApkException {
        return NpamInstallationChecker.getInstallationStatus(context);
    }

    public static SsoServiceInstallationStatus getSsoServiceInstallationStatus(Context context)
            throws MalformedApkException {
        return SsoServiceInstallationChecker.getInstallationStatus(context);
    }

    public static boolean clearSsoClientCache(Context context) {
        return CacheCleaner.clearCache(context);
    }

    /**
     * Releases resources held by the delegate.
     */
    public void dispose() {
        // After this, the instance still points at the disposed delegate. Further calls go to that
        // delegate as-is.
        getDelegate().dispose();
    }

    private SsoDelegate getDelegate() {
        return delegate;
    }

    private SsoClientManager(Context context, SsoDelegate delegate) {
        assert context != null;
        this.delegate = delegate;
    }

    /**
     * Gets the current SSO type (account manager or SSO service).
     *
     * @return the current SSO type (account manager or SSO service)
     */
    public SsoType getSsoType() {
        return getDelegate().getSsoType();
    }

    public boolean setEnv(String env) {
        // The delegate's boolean result is returned unchanged. The env value is stored and read
        // through setEnv and getEnv.
        return getDelegate().setEnv(env);
    }

    public String getEnv() {
        return getDelegate().getEnv();
    }

    public String getDuid() {
        return getDelegate().getDuid();
    }

    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId,
            String scope, String redirectUri, String serviceEntity,
            Bundle extraQueries, AccountManagerCallback<Bundle> callback,
            Handler handler)
            throws InvalidInstanceException, InvalidSsoTypeException {
        // The delegate signals an operation its SSO type cannot do with an unchecked
        // UnsupportedOperationException. Here it becomes the checked InvalidSsoTypeException. The
        // last argument, false, is the only thing that sets this apart from
        // authorizeAsAnotherAccount.
        try {
            return getDelegate()
                    .authorize(activity, clientId, scope, redirectUri, serviceEntity, extraQueries, callback, handler,
                    false);
        } catch (UnsupportedOperationException e) {
            throw new InvalidSsoTypeException();
        }
    }

    public AccountManagerFuture<Bundle> authorizeAsAnotherAccount(Activity activity,
            String clientId, String scope, String redirectUri,
            String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException, InvalidSsoTypeException {
        try {
            // Same call as authorize, except the final flag is true.
            return getDelegate().authorize(activity, clientId, scope, redirectUri, serviceEntity, extraQueries, callback,
                    handler, true);
        } catch (UnsupportedOperationException e) {
            throw new InvalidSsoTypeException();
        }
    }

    public AccountManagerFuture<Bundle> signIn(boolean forceAuth, Activity activity,
            String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        // UnsupportedOperationException is not translated here, so it reaches the caller
        // unchecked.
        return getDelegate().signIn(forceAuth, activity, clientId, clientSecret, scope, redirectUri,
                serviceEntity, extraQueries, callback, handler);
    }

    public AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity,
            String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback,
            Handler handler)
            throws InvalidInstanceException {
        return getDelegate().signInAsAnotherAccount(activity, clientId, clientSecret, scope, redirectUri, serviceEntity,
                extraQueries, callback, handler);
    }

    public AccountManagerFuture<Boolean> signOut(Activity activity, String clientId,
            String redirectUri, AccountManagerCallback<Boolean> callback,
            Handler handler)
            throws InvalidInstanceException {
        // Completes with a Boolean rather than a Bundle, unlike the other operations.
        return getDelegate().logout(activity, clientId, redirectUri, callback, handler);
    }

    /**
     * Gets an access token for the specified authorization parameters.
     *
     * @param clientId
     *            the client ID.
     * @param clientSecret
     *            the client secret.
     * @param scope
     *            the scope.
     * @param redirectUri
     *            the redirect URI.
     * @param serviceEntity
     *            the service entity.
     * @param extraQueries
     *            the extra keys and values to be queried when getting the
     *            token.
     * @param callback
     *            the callback when the API call finishes.
     * @param handler
     *            the handler for the callback.
     * @return the {@link AccountManagerFuture} of the result.
     */
    public AccountManagerFuture<Bundle> getAccessToken(String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle extraQueries,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException {
        return getDelegate().getAuthToken(clientId, clientSecret, scope, redirectUri, serviceEntity, extraQueries,
                callback, handler);
    }

    /**
     * Gets an NP ticket.
     *
     * @param clientId
     *            the client ID.
     * @param clientSecret
     *            the client secret.
     * @param scope
     *            the scope.
     * @param redirectUri
     *            the redirect URI.
     * @param serviceEntity
     *            the service entity.
     * @param extraQueries
     *            the extra keys and values to be queried when getting the
     *            ticket.
     * @param serviceId
     *            the service ID.
     * @param ticketVer
     *            the ticket version.
     * @param ticketAcceptLangs
     *            the accepted languages of the ticket.
     * @param callback
     *            the callback when the API call finishes.
     * @param handler
     *            the handler for the callback.
     * @return the {@link AccountManagerFuture} of the result.
     * @exception InvalidSsoTypeException
     *                the current SSO type does not support this operation.
     */
    public AccountManagerFuture<Bundle> getNpTicket(String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle extraQueries,
            String serviceId, String ticketVer, String ticketAcceptLangs,
            AccountManagerCallback<Bundle> callback, Handler handler)
            throws InvalidInstanceException, InvalidSsoTypeException {
        try {
            // Only the NP ticket path adds serviceId, ticketVer and ticketAcceptLangs to the token
            // parameters. An unsupported SSO type becomes InvalidSsoTypeException, as in
            // authorize.
            return getDelegate().getNpTicket(clientId, clientSecret, scope, redirectUri,
                    serviceEntity, extraQueries, serviceId, ticketVer, ticketAcceptLangs, callback, handler);
        } catch (UnsupportedOperationException e) {
            throw new InvalidSsoTypeException();
        }
    }

    /**
     * Creates an intent for the GRC page with the given ID.
     *
     * @param pageId
     *            the ID of the GRC page.
     * @param options
     *            the additional options for the GRC page.
     * @return the intent for the GRC page.
     */
    public Intent createGrcIntent(int pageId, Bundle options) throws InvalidInstanceException,
            IllegalArgumentException {
        return getDelegate().buildIntent(pageId, options);
    }

    /**
     * The configuration as the client's delegates read it.
     */
    public static class SsoClientImpl {
        public static SsoClientAttribute getClientAttribute() {
            return SsoClientConfiguration.getAttribute();
        }
    }

    /**
     * The type of external SSO event.
     */
    public static enum SsoEventType {

        /**
         * Sent to the OnExternalSsoEventListener through the ExternalEventDispatcher built in
         * get().
         */
        ACCOUNT_SIGNED_OUT,

        /**
         * The {@link SsoClientManager} instance has invalidated.
         */
        INSTANCE_INVALIDATED;
    }
}
