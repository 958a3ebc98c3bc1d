/*
 * Runs sign-in, token, logout and account-change operations against the SSO service, and tracks
 * the outcome in a delegate state machine. Each public operation builds an anonymous
 * ServiceCallTask and hands it to runOperation. In the task, validate checks the state and the
 * arguments, execute sends requests through the task's client, and convertResult or convertError
 * update the state before the result reaches the caller. Sign-in and token calls follow one
 * pattern: build a parameter bundle, try a stored refresh token where allowed, fall back to an
 * interactive request, then save the returned account name and refresh token in the session
 * holder. Service account broadcasts and package broadcasts can sign the user out, or invalidate
 * and dispose the delegate. The receiver registered in the constructor stays registered until
 * dispose.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.ssoservice;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoClientAttribute;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.ApiException;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.internal.delegate.AbstractSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.util.ApkCapabilityChecker;
import com.draratro.snei.np.android.sso.client.internal.util.ExceptionBundleExtractor;
import com.draratro.snei.np.android.sso.client.internal.util.NpamInstallationChecker;
import com.draratro.snei.np.android.sso.client.internal.util.SsoServiceInstallationChecker;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.io.IOException;
import java.util.List;

public class SsoServiceDelegate extends AbstractSsoDelegate {

    
    /**
     * Receives the service's account added, changed and removed broadcasts. It is registered in
     * the constructor and unregistered in dispose.
     */
    private final BroadcastReceiver accountReceiver;
    /**
     * Explicit intent passed to every ServiceCallTask, which builds its SsoRequestClient from it.
     */
    private final Intent serviceIntent;
    
    public SsoServiceDelegate(
            Context context,
            List<DelegateCandidate> candidates,
            SsoServiceDelegateCandidate candidate,
            ExternalEventDispatcher dispatcher) {
        super(context, candidates, candidate, dispatcher);
        
        // The client attribute supplies the action, the package and the service class of the
        // intent built below.
        SsoClientAttribute attr = SsoClientManager.SsoClientImpl.getClientAttribute();
        {
            this.serviceIntent = new Intent(attr.getServiceActionName());
            // Setting the component makes the intent explicit, so only that package's service
            // class matches it.
            this.serviceIntent.setComponent(new ComponentName(
                    attr.getPackageName(),
                    attr.getServiceClassName()));
        }
        
        this.accountReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast starts a ServiceCallTask that re-checks which account the service
                // reports.
                SsoServiceDelegate.this.handleAccountBroadcast(context, intent);
            }
            
        };
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
            filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
            filter.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");
            // Only senders holding the given permission can deliver these broadcasts. The null
            // scheduler makes onReceive run on the main thread.
            getAppContext().registerReceiver(
                    accountReceiver, filter, "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST", null);
        }
    }
    
    protected Intent getServiceIntent() {
        return serviceIntent;
    }
    
    @Override
    public SsoType getSsoType() {
        return SsoType.SSO_SERVICE;
    }

    @Override
    public boolean setEnv(String env) {
        return super.setEnv(env);
    }
    
    @Override
    public String getEnv() {
        return super.getEnv();
    }

    @Override
    public AccountManagerFuture<Bundle> signIn(
            boolean force,
            Activity activity,
            String clientId,
            String clientSecret,
            String scope,
            String redirectUrl,
            String serviceEntity,
            Bundle extraQueries,
            AccountManagerCallback<Bundle> callback,
            Handler handler)
                    throws InvalidInstanceException {
        checkNotDisposed();
        
        // With force set, the refresh-token attempt below is skipped and the interactive SSO
        // cookie request runs directly.
        final boolean interactive = force;
        // Holds the four client fields; validate rejects the call when isValid() is false.
        final OAuthClientInfo info = new OAuthClientInfo(
                clientId, clientSecret, redirectUrl, scope);
        
        ServiceCallTask<Bundle> task = 
                new ServiceCallTask<Bundle>(getAppContext(), getServiceIntent(), callback, resolveHandler(handler)) {

                    @Override
                    protected void validate(DelegateStateMachine fsm)
                            throws IllegalStateException, NpamException {
                        // The capability check runs first, so its NpamException comes before any
                        // state or argument error.
                        ApkCapabilityChecker.getInstance().check();
                        
                        // Only Invalidated and Disposed are rejected, so signing in again while
                        // already SignedIn is allowed.
                        switch (fsm.getStateId()) {
                        case Invalidated:
                        case Disposed:
                            throw new IllegalStateException();
                            
                        default:
                            break;
                        }
                        
                        if (!info.isValid()) {
                            throw new IllegalArgumentException();
                        }
                        
                        // An empty serviceEntity is rejected because it is part of the session lookup and
                        // storage key.
                        if (TextUtils.isEmpty(serviceEntity)) {
                            throw new IllegalArgumentException();
                        }
                    }
                    
                    @Override
                    protected Bundle convertResult(DelegateStateMachine fsm, Bundle result) {
                        // The bundle returned by execute, including one built by
                        // handleApiException, passes through processResult.
                        return processResult(fsm, result);
                    }
                    
                    @Override
                    protected Bundle convertError(DelegateStateMachine fsm, Exception e)
                            throws Exception {
                        return processError(fsm, e);
                    }
                    
                    @Override
                    protected Bundle execute(DelegateStateMachine fsm) throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                        return doRequest(fsm);
                    }
                    
                    protected Bundle processResult(DelegateStateMachine fsm, Bundle result) {
                        // Only a bundle with KEY_BOOLEAN_RESULT true moves the state machine to
                        // SignedIn, carrying that bundle; otherwise the state is left unchanged.
                        if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                            fsm.transitionTo(DelegateStateId.SignedIn, result);
                        }
                        
                        // Every result, success or not, goes through ExceptionBundleExtractor
                        // before reaching the caller.
                        return ExceptionBundleExtractor.extract(result);
                    }

                    protected Bundle processError(DelegateStateMachine fsm, Exception exception)
                            throws Exception {
                        // Errors are handed to ExceptionBundleExtractor, whose bundle becomes the
                        // value delivered for the failed call.
                        return ExceptionBundleExtractor.extract(exception);
                    }
                    
                    // Order: fetch the token in the background, try the cached session silently,
                    // then fall back to the interactive request, plus the by-code request if the
                    // service asks for it. Finally the returned token and session are stored.
                    protected Bundle doRequest(DelegateStateMachine fsm)
                            throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                        // Stays null until a request succeeds; a null here after the silent
                        // attempt selects the interactive fallback.
                        Bundle result = null;
                        
                        try {
                            String env = getEnv();
                            
                            Bundle param = new Bundle();
                            // Environment and service entity are set first, then extraQueries are
                            // copied over them, so an extra query with the same key replaces them.
                            // The client fields added later replace any extra query with their
                            // keys.
                            param.putString("Pdw", env);
                            param.putString("QVd", serviceEntity);
                            
                            if (extraQueries != null) {
                                param.putAll(extraQueries);
                            }
                            
                            {
                                // The service reports its current account digest under
                                // KEY_AUTHTOKEN; checkResult vets the response before the digest
                                // is read.
                                Bundle response = getClient().getAccountDigest();
                                checkResult(response);

                                String accountDigest = response.getString(AccountManager.KEY_AUTHTOKEN);

                                // The lookup key is the environment, the digest the service
                                // reports now, client id, scope and service entity.
                                String refreshToken = getSessionHolder().getRefreshToken(
                                        env, accountDigest, clientId, scope, serviceEntity);

                                param.putString("lFo", clientId);
                                param.putString("uRs", clientSecret);
                                param.putString("nzD", redirectUrl);
                                param.putString("RLN", scope);
                                param.putString("DRm", getDuid());

                                // Reuse the cached session silently unless the caller forces the interactive flow.
                                if (!interactive
                                        && !TextUtils.isEmpty(refreshToken)) {
                                    // The stored token and the digest it was saved under go with
                                    // the refresh request.
                                    param.putString("adh", refreshToken);
                                    param.putString("pl1", accountDigest);
                                    
                                    try {
                                        // No activity is passed to the silent attempt.
                                        response = getClient().retrieveTokenByRefreshToken(null, param);
                                        checkResult(response);
                                        
                                    } catch (ApiException e) {
                                        // An ApiException whose data carries KEY_INTENT means the
                                        // service needs the user; it is dropped and the
                                        // interactive request below runs instead. Any other
                                        // ApiException leaves this inner try and reaches the outer
                                        // catch.
                                        if (e.getData().containsKey(AccountManager.KEY_INTENT)) {
                                            response = null;
                                            
                                        } else {
                                            throw e;
                                        }
                                    }

                                    // response is null only after the KEY_INTENT case, which
                                    // leaves result null so the fallback runs.
                                    if (response != null) {
                                        result = response;
                                    }
                                }

                                if (result == null) {
                                    // Reached when forced, when no refresh token is stored, or
                                    // when the refresh asked for interaction. param still carries
                                    // "adh" and "pl1" if the silent attempt was made.
                                    response = getClient().retrieveTokenBySsoCookie(activity, param);
                                    checkResult(response);
                                    result = response;

                                    // When "3Rc" is present, a follow-up step is required. The
                                    // value is echoed back in the by-code request, whose result
                                    // replaces the SSO cookie one.
                                    if (result.containsKey("3Rc")) {
                                        param.putString("3Rc", result.getString("3Rc"));
                                        
                                        // The same param bundle, now holding "3Rc", is reused for
                                        // this request.
                                        result = getClient().retrieveTokenByCode(activity, param);
                                        checkResult(result);
                                    }
                                }
                            }

                            {
                                // Whichever request produced result, its "pl1" becomes the account
                                // name and its "adh" is saved, so a later silent sign-in can find
                                // it.
                                String accountDigest = result.getString("pl1");
                                
                                setAccountName(accountDigest);

                                String refreshToken = result.getString("adh");
                                
                                // The refresh token is stored under the environment and the returned
                                // digest. A missing "adh" stores a null refresh token.
                                getSessionHolder().putRefreshToken(
                                        env, accountDigest, clientId, scope, serviceEntity, refreshToken);
                            }
                            
                        } catch (ApiException e) {
                            NpLog.d("SsoSvc", "signIn.onExecute", e);
                            // Catches ApiExceptions from every request above, including the one
                            // rethrown by the inner catch. handleApiException gets the activity,
                            // and its bundle is returned as an ordinary result.
                            result = handleApiException(e, activity);
                        }

                        return result;
                    }
                };
        
        // runOperation runs the task and returns its future to the caller.
        return runOperation(task);
    }
    
    @Override
    public AccountManagerFuture<Bundle> signInAsAnotherAccount(
            Activity activity,
            String clientId,
            String clientSecret,
            String scope,
            String redirectUrl,
            String serviceEntity,
            Bundle extraQueries,
            AccountManagerCallback<Bundle> callback,
            Handler handler)
                    throws InvalidInstanceException {
        // The same disposed check as signIn runs before any task is built.
        checkNotDisposed();
        
        // This variant never tries a cached session. It always goes through the interactive SSO
        // token request.
        final OAuthClientInfo info = new OAuthClientInfo(
                clientId, clientSecret, redirectUrl, scope);

        ServiceCallTask<Bundle> task = new ServiceCallTask<Bundle>(
                getAppContext(), getServiceIntent(), callback, resolveHandler(handler)) {

            @Override
            protected void validate(DelegateStateMachine fsm) 
                    throws IllegalStateException,
                            NpamException {
                // Same validation as signIn: capability check, then state, then client info and
                // service entity.
                ApkCapabilityChecker.getInstance().check();
                
                switch (fsm.getStateId()) {
                case Invalidated:
                case Disposed:
                    throw new IllegalStateException();
                    
                default:
                    break;
                }
                
                if (!info.isValid()) {
                    throw new IllegalArgumentException();
                }

                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle convertResult(DelegateStateMachine fsm, Bundle result) {
                return processResult(fsm, result);
            }

            @Override
            protected Bundle convertError(DelegateStateMachine fsm, Exception e)
                    throws Exception {
                return processError(fsm, e);
            }

            @Override
            protected Bundle execute(DelegateStateMachine fsm)
                    throws OperationCanceledException, IOException,
                            AuthenticatorException, NpamException {
                return doRequest(fsm);
            }

            protected Bundle doRequest(DelegateStateMachine fsm)
                    throws OperationCanceledException, IOException,
                            AuthenticatorException, NpamException {
                Bundle result = null;
                
                try {
                    // No account digest is fetched from the service; the account comes only from
                    // the response.
                    String env = getEnv();
                    
                    Bundle param = new Bundle();
                    param.putString("Pdw", env);
                    param.putString("QVd", serviceEntity);
                    
                    if (extraQueries != null) {
                        param.putAll(extraQueries);
                    }

                    {
                        // Unlike signIn, the client fields are set after extraQueries are copied,
                        // so an extra query with the same key is replaced here.
                        param.putString("lFo", clientId);
                        param.putString("uRs", clientSecret);
                        param.putString("nzD", redirectUrl);
                        param.putString("RLN", scope);
                        param.putString("DRm", getDuid());
                        
                        // The "zqq" flag is only set on this path and marks the request sent
                        // through retrieveTokenBySsoToken.
                        param.putBoolean("zqq", true);
                        
                        // The activity is always passed because this path has no silent attempt.
                        result = getClient().retrieveTokenBySsoToken(activity, param);
                        checkResult(result);

                        
                        // Handled as in signIn, but the reused param still carries "zqq" into the
                        // by-code request.
                        if (result.containsKey("3Rc")) {
                            param.putString("3Rc", result.getString("3Rc"));
                            
                            result = getClient().retrieveTokenByCode(activity, param);
                            checkResult(result);
                        }
                    }

                    {
                        // The new account's digest replaces the stored account name; tokens saved
                        // for the previous account are not cleared here.
                        String accountDigest = result.getString("pl1");
                        setAccountName(accountDigest);

                        String refreshToken = result.getString("adh");

                        getSessionHolder().putRefreshToken(env, accountDigest, clientId,
                                scope, serviceEntity, refreshToken);
                    }

                } catch (ApiException e) {
                    NpLog.d("SsoSvc", "signInAsAnotherAccount.onExecute", e);
                    // Errors are converted with the activity, as in signIn.
                    result = handleApiException(e, activity);
                }

                return result;
            }

            protected Bundle processResult(DelegateStateMachine fsm,
                    Bundle result) {
                // Result handling matches signIn: SignedIn only when KEY_BOOLEAN_RESULT is true.
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    fsm.transitionTo(DelegateStateId.SignedIn, result);
                }

                return ExceptionBundleExtractor.extract(result);
            }

            protected Bundle processError(DelegateStateMachine fsm,
                    Exception exception) throws Exception {
                return ExceptionBundleExtractor.extract(exception);
            }
        };

        return runOperation(task);
    }
    
    @Override
    public AccountManagerFuture<Boolean> logout(
            Activity activity,
            final String clientId,
            final String redirectUrl,
            AccountManagerCallback<Boolean> callback,
            Handler handler)
                    throws InvalidInstanceException {
        // Logout refuses a disposed delegate before building its task.
        checkNotDisposed();
        
        ServiceCallTask<Boolean> task = new ServiceCallTask<Boolean>(
                getAppContext(), getServiceIntent(), callback, resolveHandler(handler)) {

            @Override
            protected void validate(DelegateStateMachine fsm) 
                    throws IllegalStateException,
                            NpamException {
                ApkCapabilityChecker.getInstance().check();
                
                switch (fsm.getStateId()) {
                case Invalidated:
                case Disposed:
                    throw new IllegalStateException();
                    
                default:
                    break;
                }

                // Only clientId and redirectUrl are required; logout sends no secret, scope or
                // service entity.
                if (TextUtils.isEmpty(clientId)
                        || TextUtils.isEmpty(redirectUrl)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean convertResult(DelegateStateMachine fsm, Boolean result) {
                return processResult(fsm, result);
            }

            @Override
            protected Boolean convertError(DelegateStateMachine fsm, Exception e)
                    throws Exception {
                return processError(fsm, e);
            }

            @Override
            protected Boolean execute(DelegateStateMachine fsm)
                    throws OperationCanceledException, IOException,
                            AuthenticatorException, NpamException {
                return doRequest(fsm);
            }

            protected Boolean doRequest(DelegateStateMachine fsm)
                    throws OperationCanceledException, IOException,
                            AuthenticatorException, NpamException {
                // Local sessions are cleared before the service call, so they are gone even if
                // signOut throws.
                getSessionHolder().clear();
                
                String env = getEnv();
                
                Bundle param = new Bundle();
                param.putString("Pdw", env);
                param.putString("lFo", clientId);
                param.putString("nzD", redirectUrl);
                param.putString("DRm", getDuid());
                
                // The response of signOut is not inspected; returning normally counts as success,
                // and exceptions go to processError.
                getClient().signOut(activity, param);
                
                return true;
            }

            // Both outcomes reset the account name, clear the holder and enter SignedOut, so local
            // state always ends signed out.
            protected Boolean processResult(DelegateStateMachine fsm, Boolean result) {
                setAccountName(null);
                getSessionHolder().clear();
                fsm.transitionTo(DelegateStateId.SignedOut, null);
                
                return result;
            }

            protected Boolean processError(DelegateStateMachine fsm,
                    Exception exception) throws Exception {
                setAccountName(null);
                getSessionHolder().clear();
                fsm.transitionTo(DelegateStateId.SignedOut, null);
                
                // An NpamException becomes a false result; any other exception is rethrown after
                // the local sign-out.
                if (exception instanceof NpamException) {
                    return false;
                    
                } else {
                    throw exception;
                }
            }
        };

        return runOperation(task);
    }
    
    @Override
    public AccountManagerFuture<Bundle> getAuthToken(
            String clientId,
            String clientSecret,
            String scope,
            String redirectUrl,
            String serviceEntity,
            Bundle extraQueries,
            AccountManagerCallback<Bundle> callback,
            Handler handler)
            throws InvalidInstanceException {
        checkNotDisposed();
        
        final OAuthClientInfo info = new OAuthClientInfo(
                clientId, clientSecret, redirectUrl, scope);

        ServiceCallTask<Bundle> task = new ServiceCallTask<Bundle>(
                getAppContext(), getServiceIntent(), callback, resolveHandler(handler)) {

            @Override
            protected void validate(DelegateStateMachine fsm) 
                    throws IllegalStateException,
                            NpamException {
                ApkCapabilityChecker.getInstance().check();
                
                // The state check runs after the capability check, as in the sign-in tasks.
                switch (fsm.getStateId()) {
                case Invalidated:
                case Disposed:
                // A token can't be fetched while signed out, unlike signInAsAnotherAccount, which accepts
                // SignedOut.
                case SignedOut:
                    throw new IllegalStateException();
                    
                default:
                    break;
                }

                if (!info.isValid()) {
                    throw new IllegalArgumentException();
                }

                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Bundle convertResult(DelegateStateMachine fsm, Bundle result) {
                return processResult(fsm, result);
            }

            @Override
            protected Bundle convertError(DelegateStateMachine fsm, Exception e)
                    throws Exception {
                return processError(fsm, e);
            }

            @Override
            protected Bundle execute(DelegateStateMachine fsm)
                    throws OperationCanceledException 
                            , IOException, AuthenticatorException, NpamException {
                return doRequest(fsm);
            }

            protected Bundle doRequest(DelegateStateMachine fsm)
                    throws OperationCanceledException, IOException,
                            AuthenticatorException, NpamException {
                Bundle result = null;
                
                try {
                    String env = getEnv();
                    
                    Bundle param = new Bundle();
                    param.putString("Pdw", env);
                    
                    if (extraQueries != null) {
                        param.putAll(extraQueries);
                    }

                    {
                        // The account digest comes from the session holder for this environment,
                        // not from the service as in signIn.
                        String accountDigest = getSessionHolder().getAccountDigest(env);

                        String refreshToken = getSessionHolder().getRefreshToken(
                                env, accountDigest, clientId, scope, serviceEntity);

                        param.putString("lFo", clientId);
                        param.putString("uRs", clientSecret);
                        param.putString("nzD", redirectUrl);
                        param.putString("RLN", scope);
                        param.putString("DRm", getDuid());
                        // "QVd" is set after extraQueries are copied, so unlike signIn an extra
                        // query cannot replace the service entity.
                        param.putString("QVd", serviceEntity);

                        // The refresh token and its digest are sent only when a token is stored;
                        // with none, the SSO cookie request below runs directly.
                        if (!TextUtils.isEmpty(refreshToken)) {
                            param.putString("adh", refreshToken);
                            param.putString("pl1", accountDigest);
                        }
                        
                        if (!TextUtils.isEmpty(refreshToken)) {
                            try {
                                // There is no activity on this path at all, since getAuthToken
                                // takes none.
                                result = getClient().retrieveTokenByRefreshToken(null, param);
                                checkResult(result);
                                
                            } catch (ApiException e) {
                                // As in signIn, a KEY_INTENT in the error data falls through to
                                // the cookie request instead of failing.
                                if (e.getData().containsKey(AccountManager.KEY_INTENT)) {
                                    result = null;
                                    
                                } else {
                                    throw e;
                                }
                            }
                        }

                        if (result == null) {
                            // The fallback also gets a null activity.
                            result = getClient().retrieveTokenBySsoCookie(null, param);
                            checkResult(result);
                        }
                    }

                    {
                        String accountDigest = result.getString("pl1");
                        setAccountName(accountDigest);

                        String refreshToken = result.getString("adh");

                        // Each successful fetch rewrites the account name and the stored refresh
                        // token from the response, which may hold a new token.
                        getSessionHolder().putRefreshToken(env, accountDigest, clientId,
                                scope, serviceEntity, refreshToken);
                    }

                } catch (ApiException e) {
                    NpLog.d("SsoSvc", "getAccessToken.onExecute", e);
                    // Errors are converted without an activity.
                    result = handleApiException(e, null);
                }

                return result;
            }

            protected Bundle processResult(DelegateStateMachine fsm,
                    Bundle result) {
                // No state transition here: fetching a token leaves the delegate state unchanged.
                return ExceptionBundleExtractor.extract(result);
            }

            protected Bundle processError(DelegateStateMachine fsm,
                    Exception exception) throws Exception {
                return ExceptionBundleExtractor.extract(exception);
            }
        };

        return runOperation(task);
    }
    
    @Override
    public AccountManagerFuture<Bundle> getNpTicket(
            String clientId,
            String clientSecret,
            String scope,
            String redirectUri,
            String serviceEntity,
            Bundle extraQueries,
            String serviceId,
            String ticketVer,
            String ticketAcceptLangs,
            AccountManagerCallback<Bundle> callback,
            Handler handler)
            throws InvalidInstanceException {
        // Not offered by this delegate; the call throws at once, without the disposed check the
        // other operations make.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public AccountManagerFuture<Bundle> authorize(
            Activity activity,
            String clientId,
            String scope,
            String redirectUri,
            String serviceEntity,
            Bundle extraQueries,
            AccountManagerCallback<Bundle> callback,
            Handler handler,
            boolean asAnotherAccount)
                    throws InvalidInstanceException {
        // Not offered by this delegate; the call throws at once.
        throw new UnsupportedOperationException();
    }
    
    private void handleAccountBroadcast(Context context, Intent intent) {
        
        // The task has no caller callback; resolveHandler(null) picks the handler, and the outcome
        // only changes local state.
        ServiceCallTask<Boolean> task =
                new ServiceCallTask<Boolean>(getAppContext(), getServiceIntent(), null, resolveHandler(null)) {

                    @Override
                    protected void validate(DelegateStateMachine fsm) throws IllegalStateException {
                        // Unlike the public operations, no capability check runs here. The state
                        // name goes into the exception message.
                        switch (fsm.getStateId()) {
                        case Invalidated:
                        case Disposed:
                            throw new IllegalStateException(fsm.getStateId().name());
                            
                        default:
                            break;
                        }
                    }

                    @Override
                    protected Boolean convertResult(DelegateStateMachine fsm, Boolean result) {
                        return processResult(fsm, result);
                    }

                    @Override
                    protected Boolean convertError(DelegateStateMachine fsm, Exception e)
                            throws Exception {
                        return processError(fsm, e);
                    }

                    @Override
                    protected Boolean execute(DelegateStateMachine fsm)
                            throws OperationCanceledException, IOException, AuthenticatorException, NpamException {
                        return doRequest(fsm);
                    }
                    
                    /**
                     * @return true if the signed-in account changed, else false.
                     */
                    protected Boolean doRequest(DelegateStateMachine fsm)
                            throws OperationCanceledException, IOException, AuthenticatorException {
                        boolean result = false;

                        // Only a SignedIn delegate reacts; in any other state the result stays
                        // false and nothing changes.
                        if (DelegateStateId.SignedIn.equals(fsm.getStateId())) {
                            String action = intent.getAction();
                            // The action is checked again, against the same three actions the
                            // receiver's filter accepts.
                            if ("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED".equals(action)
                                    || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED".equals(action)
                                    || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED".equals(action)) {
                                // NpamReasonCodeException and ApiException are swallowed below, so
                                // the result stays false and the session is kept.
                                try {
                                    Bundle response = getClient().getAccountDigest();
                                    checkResult(response);

                                    String currentAccount = response
                                            .getString(AccountManager.KEY_AUTHTOKEN);

                                    // Example: stored account "A" and service digest "B" gives
                                    // true, "A" gives false, and an empty digest gives true.
                                    result = TextUtils.isEmpty(currentAccount)
                                            || !currentAccount.equals(getAccountName());

                                } catch (NpamReasonCodeException e) {
                                    /* ignore */

                                } catch (ApiException e) {
                                    /* ignore */
                                }
                            }
                        }

                        return result;
                    }
                    
                    protected Boolean processError(DelegateStateMachine fsm, Exception exception)
                            throws Exception {
                        // Errors are rethrown unchanged; no state change follows a failed check.
                        throw exception;
                    }
                    
                    protected Boolean processResult(DelegateStateMachine fsm, Boolean result) {
                        if (result) {
                            // The old account name is read before it is reset, so it can go into
                            // the transition bundle.
                            String oldAccount = getAccountName();
                            setAccountName(null);
                            getSessionHolder().clear();

                            Bundle saved = new Bundle();
                            // The SignedOut bundle sets "qOm" to true and nests the previous
                            // account name under "pl1" inside "D7o".
                            saved.putBoolean("qOm", true);

                            {
                                Bundle oldVersion = new Bundle();
                                oldVersion.putString("pl1", oldAccount);
                                saved.putBundle("D7o", oldVersion);
                            }
                            
                            fsm.transitionTo(DelegateStateId.SignedOut, saved);
                        }
                        
                        return result;
                    }
                };
        // The returned future is discarded; nothing waits for this check.
        runOperation(task);
    }
    
    @Override
    protected void handleBroadcast(final Context context, final Intent intent, SsoType ssoType) {
        // For ACCOUNT_MANAGER, only a package-added broadcast matters, and only while that type is
        // preferred. Polling then starts at count 0 with a delay of 200.
        if (SsoType.ACCOUNT_MANAGER.equals(ssoType)) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                if (isPreferred(ssoType)) {
                    handlePackageAdded(context, intent, System.currentTimeMillis(), 200, 0);
                }
            }
            
        } else if (SsoType.SSO_SERVICE.equals(ssoType)) {
            try {
                // A disposed delegate throws here, and the catch below ignores the broadcast.
                checkNotDisposed();
                
                SsoServiceInstallationStatus status = SsoServiceInstallationChecker.getInstallationStatus(getAppContext());
                // Any status other than INSTALLED_AVAILABLE invalidates the delegate: sessions are
                // cleared, the state becomes Invalidated, and dispose unregisters the receiver.
                if (!SsoServiceInstallationStatus.INSTALLED_AVAILABLE.equals(status)) {
                    getSessionHolder().clear();
                    getState().transitionTo(DelegateStateId.Invalidated, null);

                    dispose();
                }
            
            } catch (InvalidInstanceException e) {
                /* ignore */
            } catch (MalformedApkException e) {
                // A malformed service package is handled like an unavailable one.
                getSessionHolder().clear();
                getState().transitionTo(DelegateStateId.Invalidated, null);

                dispose();
            }
        }
    }
    
    /**
     * Polls the installation status, and schedules the next check only while the checker reports
     * an inactive authenticator. Counts 0 to 9 each post one check with the same delay, so at most
     * ten checks run before the timeout is logged. With a delay of 200, the checks span at least
     * ten such delays.
     */
    private void handlePackageAdded(final Context context, final Intent intent, final long startTime, final int delay, final int count) {
        try {
            // Polling stops once the delegate is disposed; the exception is ignored below.
            checkNotDisposed();

            final int maxTry = 10;
            if (count < maxTry) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NpLog.debug("SsoSvc", "handlePackageAddedEvent:elapsed=%d, delay=%d count=%d", 
                                System.currentTimeMillis() - startTime, delay, count);
                        
                        try {
                            NpamInstallationStatus status = NpamInstallationChecker.getInstallationStatus(getAppContext());
                            // INSTALLED_3 invalidates and disposes this delegate, like an
                            // unavailable SSO service.
                            if (NpamInstallationStatus.INSTALLED_3.equals(status)) {
                                getSessionHolder().clear();
                                getState().transitionTo(DelegateStateId.Invalidated, null);
                                
                                dispose();
                            }
                            
                        } catch (MalformedApkException e) {
                            // The authenticator may not be active yet; retry later.
                            if (MalformedApkException.Type.NotActiveAuthenticator.equals(e.getType())) {
                                // The next attempt passes count plus one; other malformed types
                                // end polling without a log.
                                handlePackageAdded(context, intent, startTime, delay, count + 1);
                            }
                        }
                    }
                }, delay);
                
            } else {
                // Reached once count hits 10.
                NpLog.w("SsoSvc", "handlePackageEvent: timed out");
            }

        } catch (InvalidInstanceException e) {
            /* ignore */
        }
    }
    
    @Override
    public void dispose() {
        // Unregisters only while not Disposed; unregisterReceiver throws IllegalArgumentException
        // for a receiver that is no longer registered.
        if (!DelegateStateId.Disposed.equals(getDelegateState())) {
            getAppContext().unregisterReceiver(accountReceiver);
        }
        
        // The base dispose runs even when the receiver was already unregistered.
        super.dispose();
    }
    
    @Override
    public Intent buildIntent(int pageId, Bundle options)
            throws InvalidInstanceException, IllegalArgumentException {
        // Not offered by this delegate; no page intent is built.
        throw new UnsupportedOperationException();
    }
}
