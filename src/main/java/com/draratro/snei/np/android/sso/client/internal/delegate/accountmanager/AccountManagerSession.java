/*
 * Each public operation builds an options bundle and hands an AccountManagerRequest to
 * runOperation. That request overrides validate to check the delegate's state and arguments,
 * execute to call Android's AccountManager, and convertResult and convertError to shape the
 * outcome. The flags given to requestToken choose the flow. signsIn permits the SignedOut state
 * and adding an account; addAccount forces a new account; renew invalidates the cached token
 * first. A successful sign-in moves the state machine to SignedIn and logout moves it to
 * SignedOut. An installation broadcast finding the account manager APK missing, unsupported or
 * malformed moves it to Invalidated and disposes the delegate.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.internal.delegate.AbstractSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.util.ExceptionBundleExtractor;
import com.draratro.snei.np.android.sso.client.internal.util.NpamInstallationChecker;
import com.draratro.snei.np.android.sso.share.data.AccountConstants;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;

import java.io.IOException;
import java.util.List;

/**
 * The delegate for sign-on through the NP account manager APK, whose authenticator holds the
 * account: tokens of the AccountConstants token types are asked of Android's AccountManager, with
 * the request in the options bundle. An answer that needs the user (KEY_INTENT) is the result.
 */
public class AccountManagerSession extends AbstractSsoDelegate {

    public AccountManagerSession(Context context, List<DelegateCandidate> candidates,
            AccountManagerDelegate delegate, ExternalEventDispatcher dispatcher) {
        super(context, candidates, delegate, dispatcher);
    }

    @Override
    public SsoType getSsoType() {
        return SsoType.ACCOUNT_MANAGER;
    }

    /**
     * The account manager APK going away, or no longer being the supported one, invalidates and
     * disposes this delegate, as the SSO service delegate does for its APK.
     */
    @Override
    protected void handleBroadcast(Context context, Intent intent, SsoType ssoType) {
        // Broadcasts about other SSO types are ignored here.
        if (SsoType.ACCOUNT_MANAGER.equals(ssoType)) {
            try {
                // An already disposed delegate leaves through the InvalidInstanceException catch,
                // so it is not invalidated or disposed a second time.
                checkNotDisposed();
                // Only a 3.x install with its authenticator registered keeps the delegate.
                // NOT_INSTALLED and INSTALLED_UNSUPPORTED fall through to invalidation, as does a
                // MalformedApkException from the check.
                if (NpamInstallationStatus.INSTALLED_3.equals(
                        NpamInstallationChecker.getInstallationStatus(getAppContext()))) {
                    return;
                }
            } catch (InvalidInstanceException e) {
                return;
            } catch (MalformedApkException e) {
                /* invalidated below */
            }
            // The order is fixed: the session is cleared first, then the state moves to
            // Invalidated with no extras, and dispose comes last.
            getSessionHolder().clear();
            getState().transitionTo(DelegateStateId.Invalidated, null);
            dispose();
        }
    }

    private Bundle buildOptions(String clientId, String clientSecret, String scope, String redirectUri,
            String serviceEntity, Bundle extra) {
        Bundle options = new Bundle();
        // extra goes in first, so the fixed keys below overwrite any entries of the same name the
        // caller put in it.
        if (extra != null) {
            options.putAll(extra);
        }
        options.putString(AccountConstants.KEY_NPENV, getEnv());
        options.putString(AccountConstants.KEY_SERVICE_ENTITY, serviceEntity);
        options.putString(AccountConstants.KEY_CLIENT_ID, clientId);
        // authorize passes null here, so the key is present with a null value.
        options.putString(AccountConstants.KEY_CLIENT_SECRET, clientSecret);
        options.putString(AccountConstants.KEY_REDIRECT_URI, redirectUri);
        options.putString(AccountConstants.KEY_SCOPE, scope);
        options.putString(AccountConstants.KEY_DUID, getDuid());
        // The caller package name always comes from this app's own context, never from an
        // argument.
        options.putString(AccountConstants.KEY_CALLER_PACKAGE_NAME, getAppContext().getPackageName());
        return options;
    }

    /**
     * One token request: with addAccount (or a new account forced), the authenticator first adds
     * the account; then the token of the type is asked for, with the account digest beside it.
     */
    private AccountManagerFuture<Bundle> requestToken(final boolean signsIn, final boolean addAccount,
            final boolean renew, final Activity activity, final String tokenType, final Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
        // Disposal is checked here before the request is built, and again through validate's
        // Disposed case against the state machine.
        checkNotDisposed();

        AccountManagerRequest<Bundle> task = new AccountManagerRequest<Bundle>(getAppContext(), callback,
                resolveHandler(handler)) {

            @Override
            protected void validate(DelegateStateMachine fsm) throws IllegalStateException {
                // Invalidated and Disposed reject every request. SignedOut only lets sign-in flows
                // through, so getAuthToken or getNpTicket while signed out throw
                // IllegalStateException.
                switch (fsm.getStateId()) {
                case Invalidated:
                case Disposed:
                    throw new IllegalStateException();
                case SignedOut:
                    if (!signsIn) {
                        throw new IllegalStateException();
                    }
                    break;
                default:
                    break;
                }
                // Client id, redirect URI and service entity must be non-empty; scope and client
                // secret are not checked and may be null.
                if (TextUtils.isEmpty(options.getString(AccountConstants.KEY_CLIENT_ID))
                        || TextUtils.isEmpty(options.getString(AccountConstants.KEY_REDIRECT_URI))
                        || TextUtils.isEmpty(options.getString(AccountConstants.KEY_SERVICE_ENTITY))) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle execute(DelegateStateMachine fsm)
                    throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                AccountManager am = getAccountManager();
                try {
                    Account[] accounts = am.getAccountsByType(AccountConstants.ACCOUNT_TYPE);
                    // When several accounts of the type exist, only the first one is used.
                    Account account = (accounts.length > 0) ? accounts[0] : null;
                    // Example: authorize with asAnotherAccount true goes through addAccount even
                    // with an account present. getAuthToken with no account throws
                    // AuthenticatorException, because signsIn is false.
                    if (addAccount || account == null) {
                        if (!signsIn) {
                            throw new AuthenticatorException("no account");
                        }
                        // The flag is true only when a new account was asked for, and false when
                        // the add happens only because no account exists.
                        options.putBoolean(AccountConstants.KEY_FORCE_ADD_ACCOUNT, addAccount);
                        // getResult blocks until the authenticator finishes, which may include UI
                        // shown in the given activity.
                        Bundle added = am.addAccount(AccountConstants.ACCOUNT_TYPE, tokenType, null, options,
                                activity, null, null).getResult();
                        // Any ApiException from these checks lands in the catch below.
                        checkResult(added);
                        // The new account is rebuilt from the returned name with the fixed account
                        // type.
                        account = new Account(added.getString(AccountManager.KEY_ACCOUNT_NAME),
                                AccountConstants.ACCOUNT_TYPE);
                    }
                    // renew hands the cached token back first, so the getAuthToken below cannot be
                    // answered from AccountManager's cache.
                    if (renew) {
                        am.invalidateAuthToken(AccountConstants.ACCOUNT_TYPE, am.peekAuthToken(account, tokenType));
                    }
                    // The same options bundle reaches the authenticator for both addAccount and
                    // getAuthToken.
                    Bundle result = am.getAuthToken(account, tokenType, options, activity, null, null).getResult();
                    checkResult(result);
                    // The account digest is fetched as a second token type and copied into the
                    // result. It also becomes the stored account name.
                    String digest = am.blockingGetAuthToken(account, AccountConstants.AUTHTOKEN_TYPE_ACCOUNT_DIGEST,
                            true);
                    result.putString(AccountConstants.KEY_ACCOUNT_DIGEST, digest);
                    // KEY_BOOLEAN_RESULT is the mark convertResult checks before moving a sign-in
                    // to SignedIn.
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                    setAccountName(digest);
                    return result;

                } catch (ApiException e) {
                    // The ApiException becomes a returned bundle instead of a thrown error, so it
                    // passes through convertResult rather than convertError.
                    return handleApiException(e, activity);
                }
            }

            @Override
            protected Bundle convertResult(DelegateStateMachine fsm, Bundle result) {
                // A result without KEY_BOOLEAN_RESULT set to true leaves the state unchanged, and
                // so does every request that doesn't sign in.
                if (signsIn && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    fsm.transitionTo(DelegateStateId.SignedIn, result);
                }
                return ExceptionBundleExtractor.extract(result);
            }

            @Override
            protected Bundle convertError(DelegateStateMachine fsm, Exception e) throws Exception {
                return ExceptionBundleExtractor.extract(e);
            }
        };
        return runOperation(task);
    }

    /**
     * Signs this client out: the access token it was given is handed back to the authenticator.
     * The account stays on the device.
     */
    @Override
    public AccountManagerFuture<Boolean> logout(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> cb, Handler handler) throws InvalidInstanceException {
        checkNotDisposed();

        AccountManagerRequest<Boolean> task = new AccountManagerRequest<Boolean>(getAppContext(), cb,
                resolveHandler(handler)) {

            @Override
            protected void validate(DelegateStateMachine fsm) throws IllegalStateException {
                // Logout is allowed from SignedIn and from SignedOut; only Invalidated and
                // Disposed reject it.
                switch (fsm.getStateId()) {
                case Invalidated:
                case Disposed:
                    throw new IllegalStateException();
                default:
                    break;
                }
            }

            @Override
            protected Boolean execute(DelegateStateMachine fsm) {
                AccountManager am = getAccountManager();
                // Every account of the type loses its cached access token, not only the first one
                // that requestToken uses. Auth-code, ticket and digest tokens are left in place.
                for (Account account : am.getAccountsByType(AccountConstants.ACCOUNT_TYPE)) {
                    String token = am.peekAuthToken(account, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN);
                    if (token != null) {
                        am.invalidateAuthToken(AccountConstants.ACCOUNT_TYPE, token);
                    }
                }
                // The result is always true: no account, or no cached token, still counts as a
                // finished logout.
                return true;
            }

            @Override
            protected Boolean convertResult(DelegateStateMachine fsm, Boolean result) {
                // The account name and the session are cleared before the move to SignedOut.
                setAccountName(null);
                getSessionHolder().clear();
                fsm.transitionTo(DelegateStateId.SignedOut, null);
                return result;
            }
        };
        return runOperation(task);
    }

    /** An auth code for the client; as another account, the authenticator adds a new one first. */
    @Override
    public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope,
            String redirectUri, String serviceEntity, Bundle extra, AccountManagerCallback<Bundle> cb,
            Handler handler, boolean asAnotherAccount) throws InvalidInstanceException {
        // asAnotherAccount becomes addAccount, and the client secret is passed as null because
        // only an auth code is asked for.
        return requestToken(true, asAnotherAccount, false, activity, AccountConstants.AUTHTOKEN_TYPE_AUTH_CODE,
                buildOptions(clientId, null, scope, redirectUri, serviceEntity, extra), cb, handler);
    }

    /** Signs in as another account: the authenticator adds a new account. */
    @Override
    public AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity, String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle extra,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        // With signsIn and addAccount both true, a new account is always added, even when one
        // exists.
        return requestToken(true, true, false, activity, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN,
                buildOptions(clientId, clientSecret, scope, redirectUri, serviceEntity, extra), cb, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(String clientId, String clientSecret, String scope,
            String redirectUri, String serviceEntity, Bundle extra, AccountManagerCallback<Bundle> cb,
            Handler handler) throws InvalidInstanceException {
        // No activity is passed, so the authenticator gets no activity to show UI in. With no
        // account the request fails instead of adding one.
        return requestToken(false, false, false, null, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN,
                buildOptions(clientId, clientSecret, scope, redirectUri, serviceEntity, extra), cb, handler);
    }

    /** An NP ticket for the service id, ticket version and languages. */
    @Override
    public AccountManagerFuture<Bundle> getNpTicket(String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle extra, String serviceId,
            String ticketVer, String acceptLangs, AccountManagerCallback<Bundle> cb, Handler handler)
            throws InvalidInstanceException {
        Bundle options = buildOptions(clientId, clientSecret, scope, redirectUri, serviceEntity, extra);
        // The ticket's service id, version and languages are added on top of the common options.
        options.putString(AccountConstants.KEY_SERVICE_ID, serviceId);
        options.putString(AccountConstants.KEY_NP_TICKET_VERSION, ticketVer);
        options.putString(AccountConstants.KEY_NP_TICKET_LANGUAGES, acceptLangs);
        return requestToken(false, false, false, null, AccountConstants.AUTHTOKEN_TYPE_NP_TICKET, options, cb,
                handler);
    }

    /** Signs in; forced, the token held is handed back so that the authenticator is asked anew. */
    @Override
    public AccountManagerFuture<Bundle> signIn(boolean force, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle extra,
            AccountManagerCallback<Bundle> cb, Handler handler) throws InvalidInstanceException {
        // force maps only to renew; a forced sign-in still reuses the existing account.
        return requestToken(true, false, force, activity, AccountConstants.AUTHTOKEN_TYPE_ACCESS_TOKEN,
                buildOptions(clientId, clientSecret, scope, redirectUri, serviceEntity, extra), cb, handler);
    }

    @Override
    public Intent buildIntent(int pageId, Bundle options) throws InvalidInstanceException {
        // Every page id is refused here, whatever the options hold.
        throw new UnsupportedOperationException();
    }
}
