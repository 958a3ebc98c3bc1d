/*
 * Runs OAuth sign-in, sign-out and token requests through a browser activity, and returns
 * AccountManager-style result bundles. Each public operation first captures the current
 * environment, client info and request URI. It then hands an anonymous BrowserLauncher to
 * runOperation: validate checks APK capability and the state machine, execute calls process, and
 * onSuccess or onError map the outcome and move the state machine. The operations share three
 * pieces of state: the account name, which sign-in sets to the token digest; refresh tokens in the
 * session holder, keyed by environment and digest; and the delegate state machine. Package-added
 * broadcasts can invalidate and dispose the delegate.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.browser;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.internal.delegate.AbstractSsoDelegate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateCandidate;
import com.draratro.snei.np.android.sso.client.internal.delegate.DelegateStateId;
import com.draratro.snei.np.android.sso.client.internal.delegate.ExternalEventDispatcher;
import com.draratro.snei.np.android.sso.client.internal.delegate.state.DelegateStateMachine;
import com.draratro.snei.np.android.sso.client.internal.util.ApkCapabilityChecker;
import com.draratro.snei.np.android.sso.client.internal.util.ExceptionBundleExtractor;
import com.draratro.snei.np.android.sso.client.internal.util.NpamInstallationChecker;
import com.draratro.snei.np.android.sso.client.internal.util.SsoServiceInstallationChecker;
import com.draratro.snei.np.android.sso.share.authgw.AuthGatewayUtils;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCode;
import com.draratro.snei.np.android.sso.share.data.CommonReasonCodeSpec;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthClientInfo;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParser;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthResponseParserUtils;
import com.draratro.snei.np.android.sso.share.oauth.common.OAuthToken;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamException;
import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.oauth.exception.OAuthResponseParserException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaProtocolException;
import com.draratro.snei.np.android.sso.share.oauth.exception.VersaServerException;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaCheckTokenData;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaOAuthClientOption;
import com.draratro.snei.np.android.sso.share.oauth.versa.VersaUtils;
import com.draratro.snei.np.android.sso.share.util.GrcUtils;
import com.draratro.snei.np.android.sso.share.util.NpLog;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;

/**
 * Overrides the delegate operations for SsoType.WEB_BROWSER. Browser round trips go to the
 * activity class resolved at construction, and every failure bundle is built by buildErrorBundle
 * from the same URI the operation launched.
 */
public class BrowserDelegate extends AbstractSsoDelegate {

    /**
     * Shared by all instances and used only by createState, so every request state value in this
     * class comes from one SecureRandom.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * Set once in the constructor and never null afterwards, because the constructor throws
     * instead of leaving it unset.
     */
    private final Class<? extends Activity> browserActivityClass;

    public BrowserDelegate(
            final Context appContext,
            final List<DelegateCandidate> candidates,
            final BrowserDelegateCandidate candidate,
            final ExternalEventDispatcher eventDispatcher)
    {
        super(appContext, candidates, candidate, eventDispatcher);
        // The candidate's resolver may map BrowserActivity to another Activity subclass. A null
        // answer means no usable activity, and the constructor fails rather than building a
        // delegate that could never launch a browser.
        this.browserActivityClass = candidate.getActivityResolver().resolve(BrowserActivity.class);
        if (this.browserActivityClass == null) {
            throw new IllegalStateException("BrowserActivity is not found.");
        }
    }

    /**
     * Builds the success bundle from a token response and its verification data. The auth token
     * slot holds the access token, the account name is the verified name, and the account type is
     * a fixed string. The absolute expiry goes under the "SRQ" key, the token type under "dfg" and
     * the digest under "pl1". The id token is added under "V4e" only when it is non-empty, so
     * readers must treat that key as optional.
     */
    private Bundle createResultBundle(
            final OAuthToken token,
            final VersaCheckTokenData data)
    {
        final Bundle res = new Bundle();
        res.putBoolean(
                AccountManager.KEY_BOOLEAN_RESULT,
                true);
        res.putString(
                AccountManager.KEY_ACCOUNT_NAME,
                data.name);
        res.putString(
                AccountManager.KEY_ACCOUNT_TYPE,
                "com.draratro.snei.np.android.account");
        res.putString(
                AccountManager.KEY_AUTHTOKEN,
                token.accessToken);
        res.putLong(
                "SRQ",
                token.expiresAbsolute);
        res.putString(
                "dfg",
                token.tokenType);
        if (!TextUtils.isEmpty(token.idToken)) {
            res.putString(
                    "V4e",
                    token.idToken);
        }
        res.putString(
                "pl1",
                data.digest);

        return res;
    }

    /**
     * Variant of createResultBundle for getNpTicket. The KEY_AUTHTOKEN slot carries the gateway
     * ticket instead of the access token, and the expiry and token type keys are left out. The
     * digest and the optional id token are kept as before.
     */
    private Bundle createResultBundleWithTicket(
        final OAuthToken token,
        final VersaCheckTokenData data,
        final String ticket)
    {
        final Bundle res = new Bundle();

        res.putBoolean(
                AccountManager.KEY_BOOLEAN_RESULT,
                true);
        res.putString(
                AccountManager.KEY_ACCOUNT_NAME,
                data.name);
        res.putString(
                AccountManager.KEY_ACCOUNT_TYPE,
                "com.draratro.snei.np.android.account");
        res.putString(
                AccountManager.KEY_AUTHTOKEN,
                ticket);
        res.putString(
                "pl1",
                data.digest);
        if (!TextUtils.isEmpty(token.idToken)) {
            res.putString(
                    "V4e",
                    token.idToken);
        }

        return res;
    }

    /**
     * Fixed answer identifying this delegate as the browser-based one.
     */
    @Override
    public SsoType getSsoType() {
        return SsoType.WEB_BROWSER;
    }

    /**
     * Adds nothing to the inherited behaviour; the environment read by getEnv at the start of each
     * operation is the one stored here.
     */
    @Override
    public boolean setEnv(
            final String env)
    {
        return super.setEnv(env);
    }

    @Override
    public String getEnv() {
        return super.getEnv();
    }

    /**
     * Not available in browser mode: every call throws UnsupportedOperationException before any
     * state is checked.
     */
    @Override
    public AccountManagerFuture<Bundle> authorize(
            final Activity activity,
            final String clientId,
            final String scope,
            final String redirectUri,
            final String serviceEntity,
            final Bundle optionalStartupData,
            final AccountManagerCallback<Bundle> callback,
            final Handler handler,
            final boolean asAnotherAccount)
            throws InvalidInstanceException, UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Tries a silent refresh first when allowed, and falls back to the browser authorization-code
     * flow. On success it records the new digest as the account name and stores the new refresh
     * token.
     */
    @Override
    public AccountManagerFuture<Bundle> signIn(
            final boolean forceAuth,
            final Activity activity,
            final String clientId,
            final String clientSecret,
            final String scope,
            final String redirectUrl,
            final String serviceEntity,
            final Bundle optionalStartupData,
            final AccountManagerCallback<Bundle> callback,
            final Handler handler)
            throws InvalidInstanceException
    {
        // Fails fast on a disposed delegate before any URI or launcher is built.
        checkNotDisposed();

        // Read once so the URI, the token calls and the refresh-token storage key all use the same
        // environment, even if setEnv is called while the operation runs.
        final String env = getEnv();

        final OAuthClientInfo clientInfo = new OAuthClientInfo(
                clientId,
                clientSecret,
                redirectUrl,
                scope);
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        option.setServiceEntity(serviceEntity);
        option.setDuid(getDuid());
        option.setQueryExtras(optionalStartupData);

        // Fresh per call. It is embedded in the authorization URI and compared by verifyState
        // against the redirect the browser returns.
        final String state = createState();

        // Built eagerly, outside the launcher, because both the browser launch and handleError's
        // VIEW intent need this exact URI.
        final Uri uri = VersaUtils.createAuthorizationUri(
                env,
                "code",
                clientInfo,
                option,
                state);

        // The anonymous launcher captures the locals above. execute delegates to process, and
        // onSuccess and onError delegate to handleResult and handleError, which keeps the typed
        // logic out of the Object-based overrides.
        final BrowserLauncher launcher = new BrowserLauncher(
                getAppContext(),
                callback,
                resolveHandler(handler))
        {

            @Override
            protected void validate(final DelegateStateMachine dsm)
                    throws IllegalStateException, NpamException
            {
                // The capability check runs before the state check, so a capability failure is
                // reported even for a disposed or invalidated machine.
                ApkCapabilityChecker.getInstance().check();

                // Only Disposed and Invalidated are refused, with the state name as the message.
                // SignedOut is accepted here, unlike in getAuthToken and getNpTicket.
                switch (dsm.getStateId()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(dsm.getStateId().name());
                default:
                    // Unchecked IllegalArgumentException is used for bad input: invalid client
                    // info or an empty service entity.
                    if (!clientInfo.isValid()) {
                        throw new IllegalArgumentException();
                    }
                    if (TextUtils.isEmpty(serviceEntity)) {
                        throw new IllegalArgumentException();
                    }
                }
            }

            protected Bundle process(final DelegateStateMachine dsm)
                    throws OperationCanceledException, NpamException
            {
                // The old digest is needed as a key, because refresh tokens are stored per
                // environment, digest, client, scope and service entity.
                final String oldDigest = getSessionHolder().getAccountDigest(env);
                // Looked up under the digest saved by the previous sign-in. With no prior sign-in
                // this is expected to come back empty, which sends the flow to the browser.
                final String oldRefreshToken =
                        getSessionHolder().getRefreshToken(
                                env,
                                oldDigest,
                                clientId,
                                scope,
                                serviceEntity);
                final String duid = getDuid();

                // Stays null unless the refresh succeeds; a null value after the block selects the
                // browser path.
                OAuthToken newToken = null;
                // A do-while(false) block, so the break statements can leave the refresh attempt
                // without nested ifs.
                do {
                    // A refresh is tried only when sign-in is not forced and a refresh token is stored.
                    // With forceAuth set, the browser sign-in is always used, even if a
                    // refresh token exists.
                    if (forceAuth || TextUtils.isEmpty(oldRefreshToken)) {
                        break;
                    }
                    // A refresh failure is not always fatal. If the reason code's spec asks for a
                    // returned intent, the token is reset to null and the browser flow runs;
                    // otherwise the exception propagates to onError.
                    try {
                        newToken = VersaUtils.retrieveTokenByRefreshToken(
                                env,
                                clientInfo,
                                option,
                                duid,
                                oldRefreshToken);
                    }
                    catch (final VersaException e) {
                        if (!shouldReturnIntent(e)) {
                            throw e;
                        }
                        newToken = null;
                    }
                }
                while (false);

                // no usable refresh token: sign in through the browser
                if (null == newToken) {
                    // The activity is needed only on the browser path, so a null activity still
                    // succeeds when the refresh works.
                    if (null == activity) {
                        throw new NpamReasonCodeException(
                                CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
                    }

                    // Blocks for the browser activity's result bundle. A null result, for example
                    // when the user backs out, becomes OperationCanceledException in
                    // extractAuthCode.
                    final Bundle result = launchForResult(
                            activity,
                            getBrowserActivityClass(),
                            uri);
                    // extractAuthCode runs before verifyState because it turns a null result into
                    // a cancellation, and verifyState reads the result without a null check.
                    final String code = extractAuthCode(result);
                    verifyState(result, state);
                    // Exchanges the one-time grant code for tokens, using the same client info,
                    // options and duid as the refresh path.
                    newToken = VersaUtils.retrieveTokenByGrantCode(
                            env,
                            clientInfo,
                            option,
                            duid,
                            code);
                }

                // verify access token
                final VersaCheckTokenData data;
                // Verification yields the account name and digest that the result bundle and the
                // storage key depend on.
                try {
                    data = VersaUtils.verifyAccessToken(
                            env,
                            clientInfo,
                            newToken.accessToken);
                }
                catch (final NoSuchAlgorithmException e) {
                    // Converts the checked crypto exception into a reason-coded NpamException, so
                    // onError can map it like any other failure.
                    throw new NpamReasonCodeException(
                            CommonReasonCode.SEC_NO_SUCH_ALGORITHM,
                            e);
                }
                // The stored account name becomes the token digest. From here on, getAccountName()
                // returns the digest, not the environment used to build the URI.
                setAccountName(data.digest);
                // The new refresh token is filed under the environment and the new
                // digest, so later getAuthToken calls find it by digest.
                getSessionHolder().putRefreshToken(
                        env,
                        data.digest,
                        clientId,
                        scope,
                        serviceEntity,
                        newToken.refreshToken);

                // createResultBundle always sets KEY_BOOLEAN_RESULT to true, so handleResult moves
                // the machine to SignedIn on every successful return.
                return createResultBundle(newToken, data);
            }

            @Override
            protected Object execute(final DelegateStateMachine dsm)
                    throws OperationCanceledException, NpamException
            {
                return process(dsm);
            }

            @Override
            protected Object onSuccess(final DelegateStateMachine dsm, final Object result) {
                return handleResult(dsm, (Bundle) result);
            }

            // Changes state only when the bundle reports success, and returns the bundle unchanged
            // to the caller's future.
            protected Bundle handleResult(final DelegateStateMachine dsm, final Bundle result) {
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    dsm.transitionTo(DelegateStateId.SignedIn, null);
                }
                return result;
            }

            @Override
            protected Object onError(final DelegateStateMachine dsm, final Exception e) throws Exception {
                return handleError(dsm, e);
            }

            // Every failure becomes a reason-coded bundle, with a VIEW intent for the
            // authorization URI when the reason code calls for one.
            protected Bundle handleError(final DelegateStateMachine dsm, final Exception e) throws Exception {
                return buildErrorBundle(dsm, e, uri);
            }

        };
        return runOperation(launcher);
    }

    /**
     * Always runs the browser code flow: it never tries the stored refresh token, and it uses a
     * URI built for switching users. A successful run replaces the account name and the stored
     * refresh token, just as signIn does.
     */
    @Override
    public AccountManagerFuture<Bundle> signInAsAnotherAccount(
            final Activity activity,
            final String clientId,
            final String clientSecret,
            final String scope,
            final String redirectUrl,
            final String serviceEntity,
            final Bundle optionalStartupData,
            final AccountManagerCallback<Bundle> callback,
            final Handler handler)
            throws InvalidInstanceException
    {
        checkNotDisposed();

        final String env = getEnv();
        final OAuthClientInfo clientInfo = new OAuthClientInfo(
                clientId,
                clientSecret,
                redirectUrl,
                scope);
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        option.setServiceEntity(serviceEntity);
        option.setDuid(getDuid());
        option.setQueryExtras(optionalStartupData);

        // A fixed value passed unchanged to createSignInAsAnotherUserUri.
        final String prompt = "111bdca5-c3c9-4cc2-b1af-4360e00c1d97";
        final String state = createState();

        final Uri uri = VersaUtils.createSignInAsAnotherUserUri(
                env,
                prompt,
                "code",
                clientInfo,
                option,
                state);

        final BrowserLauncher launcher = new BrowserLauncher(
                getAppContext(),
                callback,
                resolveHandler(handler))
        {

            @Override
            protected void validate(final DelegateStateMachine seq)
                    throws IllegalStateException, NpamException
            {
                ApkCapabilityChecker.getInstance().check();

                switch (seq.getStateId()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(seq.getStateId().name());
                default:
                    if (!clientInfo.isValid()) {
                        throw new IllegalArgumentException();
                    }
                    if (TextUtils.isEmpty(serviceEntity)) {
                        throw new IllegalArgumentException();
                    }
                }

                // Unlike signIn, this flow always opens the browser, so a null
                // Activity is refused up front during validation.
                if (null == activity) {
                    throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
                }
            }

            // Unlike signIn there is no refresh lookup, so the refresh token stored under the new
            // digest is overwritten even if one already existed.
            protected Bundle process(final DelegateStateMachine dsm)
                    throws OperationCanceledException, NpamException
            {

                final String duid = getDuid();

                final Bundle result = launchForResult(
                        activity,
                        getBrowserActivityClass(),
                        uri);
                final String code = extractAuthCode(result);
                // The same ordering rule as signIn applies: a null result is turned into a
                // cancellation first, so verifyState always gets a non-null bundle.
                verifyState(result, state);

                final OAuthToken newToken = VersaUtils.retrieveTokenByGrantCode(
                        env,
                        clientInfo,
                        option,
                        duid,
                        code);

                // verify access token
                final VersaCheckTokenData data;
                try {
                    data = VersaUtils.verifyAccessToken(
                            env,
                            clientInfo,
                            newToken.accessToken);
                }
                catch (final NoSuchAlgorithmException e) {
                    throw new NpamReasonCodeException(
                            CommonReasonCode.SEC_NO_SUCH_ALGORITHM,
                            e);
                }

                // The account name is set before the token is stored, so getAuthToken reads the
                // refresh token back under this digest.
                setAccountName(data.digest);
                getSessionHolder().putRefreshToken(
                        env,
                        data.digest,
                        clientId,
                        scope,
                        serviceEntity,
                        newToken.refreshToken);
                return createResultBundle(newToken, data);
            }

            @Override
            protected Object execute(final DelegateStateMachine seq)
                    throws OperationCanceledException, NpamException
            {
                return process(seq);
            }

            @Override
            protected Object onSuccess(final DelegateStateMachine seq, final Object result) {
                return handleResult(seq, (Bundle) result);
            }

            protected Bundle handleResult(final DelegateStateMachine dsm, final Bundle result) {
                // Passing false as the default changes nothing here, because process always sets
                // the flag to true.
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                    dsm.transitionTo(DelegateStateId.SignedIn, null);
                }
                return result;
            }

            @Override
            protected Object onError(final DelegateStateMachine seq, final Exception e) throws Exception {
                return handleError(seq, e);
            }

            protected Bundle handleError(final DelegateStateMachine dsm, final Exception e) throws Exception {
                return buildErrorBundle(dsm, e, uri);
            }

        };

        return runOperation(launcher);
    }

    /**
     * Signs out through the browser when an account name is set, then clears local session data
     * either way. The future returns true only when a browser sign-out was launched.
     */
    @Override
    public AccountManagerFuture<Boolean> logout(
            final Activity activity,
            final String clientId,
            final String redirectUrl,
            final AccountManagerCallback<Boolean> callback,
            final Handler handler)
            throws InvalidInstanceException
    {
        // Fails fast on a disposed delegate before the launcher is built.
        checkNotDisposed();

        final String env = getEnv();

        final BrowserLauncher launcher = new BrowserLauncher(
                getAppContext(),
                callback,
                resolveHandler(handler))
        {

            @Override
            protected void validate(final DelegateStateMachine seq)
                    throws IllegalStateException, NpamException
            {
                ApkCapabilityChecker.getInstance().check();

                switch (seq.getStateId()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(seq.getStateId().name());
                default:
                    // Sign-out needs only the client id and redirect URL; scope, secret and
                    // service entity play no part.
                    if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUrl)) {
                        throw new IllegalArgumentException();
                    }
                }
            }

            protected Boolean process(final DelegateStateMachine seq)
                    throws OperationCanceledException, NpamException
            {
                // A non-empty account name is the only sign of a signed-in user here; it is set to
                // the token digest on sign-in.
                if (!TextUtils.isEmpty(getAccountName())) {
                    // Logged-in.
                    if (null == activity) {
                        throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
                    }

                    // Secret and scope are null because the sign-out URI is built from the client
                    // id and redirect URL alone.
                    final OAuthClientInfo clientInfo = new OAuthClientInfo(
                            clientId,
                            null,
                            redirectUrl,
                            null);

                    final VersaOAuthClientOption option = new VersaOAuthClientOption();
                    option.setDuid(getDuid());

                    // Gets its own fresh state value. It is not checked afterwards, because the
                    // bundle launchForResult returns is never read.
                    final Uri uri = VersaUtils.createSignOutUri(
                            env,
                            clientInfo,
                            option,
                            createState());

                    launchForResult(
                            activity,
                            getBrowserActivityClass(),
                            uri);

                    // True is returned once launchForResult returns, whatever the browser
                    // reported.
                    return true;
                }

                // No account name means there is nothing to sign out of in the browser.
                // handleResult still clears local state, so the delegate ends up SignedOut.
                return false;
            }

            @Override
            protected Object execute(final DelegateStateMachine seq)
                    throws OperationCanceledException, NpamException
            {
                return process(seq);
            }

            @Override
            protected Object onSuccess(final DelegateStateMachine seq, final Object result) {
                return handleResult(seq, (Boolean) result);
            }

            // Runs for both true and false results: it drops the account name and all session
            // data, then moves to SignedOut.
            protected Boolean handleResult(final DelegateStateMachine dsm, final Boolean result) {
                setAccountName(null);
                getSessionHolder().clear();
                dsm.transitionTo(DelegateStateId.SignedOut, null);
                return result;
            }

            @Override
            protected Object onError(final DelegateStateMachine seq, final Exception e) throws Exception {
                return handleError(seq, e);
            }

            // Failures split three ways. Invalid arguments return false and leave the session
            // untouched. An NpamException, such as a missing activity, clears the session, moves
            // to SignedOut and returns false. Any other exception, such as
            // OperationCanceledException, clears the session and moves to SignedOut the same way,
            // but is rethrown to the future.
            protected Boolean handleError(final DelegateStateMachine dsm, final Exception e)
                    throws Exception
            {
                if (e instanceof IllegalArgumentException) {
                    // invalid parameters: false returned
                    return false;
                }
                // treated as logged-out
                setAccountName(null);
                getSessionHolder().clear();
                dsm.transitionTo(DelegateStateId.SignedOut, null);
                if (e instanceof NpamException) {
                    return false;
                }
                throw e;
            }

        };
        return runOperation(launcher);
    }

    /**
     * Silent token request. It uses only the refresh token stored for the current account digest,
     * and never opens a browser.
     */
    @Override
    public AccountManagerFuture<Bundle> getAuthToken(
            final String clientId,
            final String clientSecret,
            final String scope,
            final String redirectUrl,
            final String serviceEntity,
            final Bundle optionalStartupData,
            final AccountManagerCallback<Bundle> callback,
            final Handler handler)
            throws InvalidInstanceException {

        checkNotDisposed();

        final String env = getEnv();
        final OAuthClientInfo clientInfo = new OAuthClientInfo(
                clientId,
                clientSecret,
                redirectUrl,
                scope);
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        option.setServiceEntity(serviceEntity);
        option.setDuid(getDuid());
        option.setQueryExtras(optionalStartupData);

        final String state = createState();

        final Uri uri = VersaUtils.createAuthorizationUri(
                env,
                "code",
                clientInfo,
                option,
                state);

        final BrowserLauncher launcher = new BrowserLauncher(
                getAppContext(),
                callback,
                resolveHandler(handler))
        {

            @Override
            protected void validate(final DelegateStateMachine seq)
                    throws IllegalStateException, NpamException
            {
                ApkCapabilityChecker.getInstance().check();

                switch (seq.getStateId()) {
                case Disposed:
                case Invalidated:
                // SignedOut is refused as well, since there is no account to refresh for.
                case SignedOut:
                    throw new IllegalStateException(seq.getStateId().name());
                default:
                    if (!clientInfo.isValid()) {
                        throw new IllegalArgumentException();
                    }
                    if (TextUtils.isEmpty(serviceEntity)) {
                        throw new IllegalArgumentException();
                    }
                }
            }

            protected Bundle process(final DelegateStateMachine seq)
                    throws OperationCanceledException, NpamException
            {
                // The account name holds the digest set at sign-in, so this key matches the one
                // putRefreshToken used there.
                final String refreshToken =
                        getSessionHolder().getRefreshToken(
                                env,
                                getAccountName(),
                                clientId,
                                scope,
                                serviceEntity);
                final String duid = getDuid();

                // With no stored token the call fails with ACC_NOT_REGISTERED. If that code's spec
                // asks for an intent, buildErrorBundle supplies the sign-in URI for the caller to
                // open.
                if (TextUtils.isEmpty(refreshToken)) {
                    throw new NpamReasonCodeException(
                            CommonReasonCode.ACC_NOT_REGISTERED);
                }

                final OAuthToken token = VersaUtils.retrieveTokenByRefreshToken(
                        env,
                        clientInfo,
                        option,
                        duid,
                        refreshToken);

                final VersaCheckTokenData data;
                try {
                    data = VersaUtils.verifyAccessToken(
                            env,
                            clientInfo,
                            token.accessToken);
                }
                catch (final NoSuchAlgorithmException e) {
                    throw new NpamReasonCodeException(
                            CommonReasonCode.SEC_NO_SUCH_ALGORITHM,
                            e);
                }
                // Nothing is stored and the account name is not changed; the state machine is left
                // as it was.
                return createResultBundle(token, data);
            }


            @Override
            protected Object execute(final DelegateStateMachine seq)
                    throws OperationCanceledException, NpamException
            {
                return process(seq);
            }

            @Override
            protected Object onSuccess(final DelegateStateMachine seq, final Object result) {
                return handleResult(seq, (Bundle) result);
            }

            // A token fetch does not change the sign-in state.
            protected Bundle handleResult(final DelegateStateMachine dsm, final Bundle result) {
                return result;
            }

            @Override
            protected Object onError(final DelegateStateMachine seq, final Exception e) throws Exception {
                return handleError(seq, e);
            }

            protected Bundle handleError(final DelegateStateMachine dsm, final Exception e) throws Exception {
                return buildErrorBundle(dsm, e, uri);
            }

        };
        return runOperation(launcher);
    }

    /**
     * Same refresh and verification steps as getAuthToken. The verified access token is then
     * traded for a gateway ticket, which is returned in place of the access token.
     */
    @Override
    public AccountManagerFuture<Bundle> getNpTicket(
            final String clientId,
            final String clientSecret,
            final String scope,
            final String redirectUrl,
            final String serviceEntity,
            final Bundle optionalStartupData,
            String serviceId,
            String ticketVer,
            String ticketAcceptLangs,
            final AccountManagerCallback<Bundle> callback,
            final Handler handler)
            throws InvalidInstanceException {

        checkNotDisposed();

        final String env = getEnv();
        final OAuthClientInfo clientInfo = new OAuthClientInfo(
                clientId,
                clientSecret,
                redirectUrl,
                scope);
        final VersaOAuthClientOption option = new VersaOAuthClientOption();
        option.setServiceEntity(serviceEntity);
        option.setDuid(getDuid());
        option.setQueryExtras(optionalStartupData);

        // The sign-in page a returned intent opens, as getAuthToken builds it.
        final Uri uri = VersaUtils.createAuthorizationUri(
                env,
                "code",
                clientInfo,
                option,
                createState());

        // The launcher mirrors getAuthToken's: it refuses Disposed, Invalidated and SignedOut
        // states, and builds error bundles around the URI above.
        final BrowserLauncher launcher = new BrowserLauncher(
                getAppContext(),
                callback,
                resolveHandler(handler)) {

            @Override
            protected void validate(final DelegateStateMachine seq)
                    throws IllegalStateException, NpamException
            {
                ApkCapabilityChecker.getInstance().check();

                switch (seq.getStateId()) {
                case Disposed:
                case Invalidated:
                case SignedOut:
                    throw new IllegalStateException(seq.getStateId().name());
                default:
                    if (!clientInfo.isValid()) {
                        throw new IllegalArgumentException();
                    }
                    if (TextUtils.isEmpty(serviceEntity)) {
                        throw new IllegalArgumentException();
                    }
                }
            }

            protected Bundle process(final DelegateStateMachine seq)
                    throws OperationCanceledException, NpamException {
                final String refreshToken =
                        getSessionHolder().getRefreshToken(
                                env,
                                getAccountName(),
                                clientId,
                                scope,
                                serviceEntity);

                if (TextUtils.isEmpty(refreshToken)) {
                    throw new NpamReasonCodeException(
                            CommonReasonCode.ACC_NOT_REGISTERED);
                }

                final OAuthToken token = VersaUtils.retrieveTokenByRefreshToken(
                        env,
                        clientInfo,
                        option,
                        getDuid(),
                        refreshToken);

                final VersaCheckTokenData data;
                try {
                    data = VersaUtils.verifyAccessToken(
                            env,
                            clientInfo,
                            token.accessToken);
                }
                catch (final NoSuchAlgorithmException e) {
                    throw new NpamReasonCodeException(
                            CommonReasonCode.SEC_NO_SUCH_ALGORITHM,
                            e);
                }

                // The ticket request combines the environment, duid, fresh access token and
                // service entity with the caller's service id, ticket version and accepted
                // languages.
                final String ticket = AuthGatewayUtils.getTicket(
                        env,
                        getDuid(),
                        token.accessToken,
                        serviceEntity,
                        serviceId,
                        ticketVer,
                        ticketAcceptLangs
                        );

                // The ticket fills the KEY_AUTHTOKEN slot; the token's id token and the verified
                // digest are kept in the bundle.
                return createResultBundleWithTicket(token, data, ticket);
            }

            @Override
            protected Object execute(DelegateStateMachine seq)
                    throws OperationCanceledException, NpamException {
                return process(seq);
            }

            @Override
            protected Object onSuccess(DelegateStateMachine seq, Object result) {
                return handleResult(seq, (Bundle) result);
            }

            protected Bundle handleResult(final DelegateStateMachine dsm, final Bundle result) {
                return result;
            }

            @Override
            protected Object onError(DelegateStateMachine seq, Exception e) throws Exception {
                return handleError(seq, e);
            }

            protected Bundle handleError(final DelegateStateMachine dsm, final Exception e) throws Exception {
                return buildErrorBundle(dsm, e, uri);
            }
        };
        return runOperation(launcher);
    }


    /**
     * Reacts only to ACTION_PACKAGE_ADDED, and only when the broadcast's SSO type is preferred. It
     * starts the installation check with a 200 ms delay at retry count 0.
     */
    @Override
    protected void handleBroadcast(
            final Context context,
            final Intent intent,
            final SsoType ssoType)
    {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            if (!isPreferred(ssoType)) {
                return;
            }
            checkInstallationWithRetry(
                    context,
                    intent,
                    ssoType,
                    System.currentTimeMillis(),
                    200,
                    0);
        }
    }

    /**
     * Posts one check after delayMillis. If it fails with NotActiveAuthenticator, it reschedules
     * itself with retryCount + 1. Count 0 runs first and count 10 stops with a warning, so at most
     * 10 checks run, with scheduled delays adding up to 10 × 200 = 2000 ms. startedElapsed is the
     * wall-clock start time and is used only for the log line.
     */
    private void checkInstallationWithRetry(
            final Context context,
            final Intent intent,
            final SsoType ssoType,
            final long startedElapsed,
            final int delayMillis,
            final int retryCount) {
        try {
            // Checked on every attempt, so once the delegate is disposed, including by an earlier
            // successful check, no further retries are posted.
            checkNotDisposed();
            if (retryCount < 10) {
                postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        NpLog.debug("BwDelg", "handlePackageAddedEvent:elapsed=%d, delay=%d count=%d",
                                new Object[]{Long.valueOf(System.currentTimeMillis() - startedElapsed),
                                        Integer.valueOf(delayMillis),
                                        Integer.valueOf(retryCount)});

                        try {
                            // Only the ACCOUNT_MANAGER and SSO_SERVICE types are checked; any
                            // other type makes the posted run a no-op.
                            if (SsoType.ACCOUNT_MANAGER.equals(ssoType)) {
                                final NpamInstallationStatus status =
                                        NpamInstallationChecker.getInstallationStatus(
                                                getAppContext());
                                // On a matching status the delegate clears its sessions, moves to
                                // Invalidated, and disposes itself. Later operations are then
                                // refused by checkNotDisposed and validate.
                                if (NpamInstallationStatus.INSTALLED_3.equals(status)) {
                                    getSessionHolder().clear();
                                    getState().transitionTo(DelegateStateId.Invalidated, null);
                                    dispose();
                                }
                            }
                            else if (SsoType.SSO_SERVICE.equals(ssoType)) {
                                final SsoServiceInstallationStatus status =
                                        SsoServiceInstallationChecker.getInstallationStatus(
                                                getAppContext());
                                if (SsoServiceInstallationStatus.INSTALLED_AVAILABLE.equals(status)) {
                                    getSessionHolder().clear();
                                    getState().transitionTo(DelegateStateId.Invalidated, null);
                                    dispose();
                                }
                            }
                        } catch (final MalformedApkException e) {
                            if (MalformedApkException.Type.NotActiveAuthenticator.equals(
                                    e.getType()))
                            {
                                // retry after delay...
                                checkInstallationWithRetry(
                                        context,
                                        intent,
                                        ssoType,
                                        startedElapsed,
                                        delayMillis,
                                        retryCount + 1);
                                return;
                            }
                        }
                    }
                }, delayMillis);
            }
            else {
                NpLog.w("BwDelg", "handlePackageEvent: timed out");
            }
        } catch (InvalidInstanceException e) {
            return;
        }
    }

    /**
     * Gets the grant code from the redirect location stored under the "MPc" key of the browser
     * result. A null result, or a server error that maps to VERSA_ACCESS_DENIED, becomes
     * OperationCanceledException. A missing or unparsable code becomes a 302 protocol error with
     * CODE_PR_INVALID_DATA.
     */
    protected static String extractAuthCode(
            final Bundle result)
            throws OperationCanceledException, VersaException
    {
        try {
            if (null == result) {
                throw new OperationCanceledException();
            }
            final String location = result.getString("MPc");
            final OAuthResponseParser parser =
                    OAuthResponseParserUtils.newParser(Uri.parse(location));
            // Checks the parsed redirect before the code is read; server error responses surface
            // here as VersaServerException, handled in the outer catch.
            OAuthResponseParserUtils.verify(parser, 302);
            try {
                final String grantCode = parser.getCode();
                if (TextUtils.isEmpty(grantCode)) {
                    throw new VersaProtocolException(302,
                            CommonReasonCode.CODE_PR_INVALID_DATA);
                }
                return grantCode;
            }
            catch (final OAuthResponseParserException e) {
                throw new VersaProtocolException(
                        302,
                        CommonReasonCode.CODE_PR_INVALID_DATA,
                        e);
            }
        }
        catch (final VersaServerException e) {
            // The server error code is combined with the VERSA_SV_MASK prefix, so it can be
            // compared with the common reason-code constants.
            final int reasonCode = CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_SV_MASK, e.getErrorCode());
            if (CommonReasonCode.VERSA_ACCESS_DENIED == reasonCode) {
                throw new OperationCanceledException();
            }
            throw e;
        }
    }

    /**
     * 16 random bytes encoded as URL-safe Base64 without padding or line breaks give a
     * 22-character value that can go into a query string unescaped.
     */
    private static String createState() {
        final byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Reads the "state" query parameter from the same redirect location extractAuthCode parsed,
     * and requires an exact string match. An opaque URI yields null, and any mismatch raises the
     * same 302 CODE_PR_INVALID_DATA error as a missing code.
     */
    private static void verifyState(
            final Bundle result,
            final String state)
            throws VersaException
    {
        final Uri location = Uri.parse(result.getString("MPc"));
        final String returned = location.isHierarchical()
                ? location.getQueryParameter("state")
                : null;
        if (!state.equals(returned)) {
            throw new VersaProtocolException(302,
                    CommonReasonCode.CODE_PR_INVALID_DATA);
        }
    }

    /**
     * Decides whether a failed refresh should fall back to the browser. The answer comes from the
     * reason code's spec, and any exception while building or reading the bundle counts as false,
     * so signIn rethrows the original error.
     */
    private static boolean shouldReturnIntent(
            final VersaException e) {
        boolean res = false;
        try {
            final Bundle extracted = ExceptionBundleExtractor.toBundle(e);
            final int reasonCode = extracted.getInt("9qz");
            final CommonReasonCodeSpec spec = CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
            res = spec.isReturnIntentInAuthenticator();
        }
        catch (final Exception ignored) {
        }
        return res;
    }

    /**
     * Converts the exception into a bundle and reads its reason code from the "9qz" key. Unlike
     * shouldReturnIntent, failures here propagate to the caller of onError.
     */
    private static Bundle buildErrorBundle(
            final DelegateStateMachine dsm,
            final Exception e,
            final Uri uri)
            throws Exception
    {
        final Bundle res = ExceptionBundleExtractor.toBundle(e);
        final int reasonCode = res.getInt("9qz");
        final CommonReasonCodeSpec spec =
                CommonReasonCodeSpec.lookupReasonCodeSpec(reasonCode);
        // For reason codes that call for it, the error bundle carries a VIEW intent for the same
        // URI, so the caller can finish the flow in a browser.
        if (spec.isReturnIntentInAuthenticator()) {
            res.putParcelable(
                    AccountManager.KEY_INTENT,
                    createViewIntent(uri));
        }

        return res;
    }

    /**
     * A plain VIEW intent with no component, so the system chooses the handler for the URI.
     */
    private static Intent createViewIntent(
            final Uri uri)
    {
        final Intent res = new Intent(Intent.ACTION_VIEW);
        res.setData(uri);
        return res;
    }

    /**
     * Builds a VIEW intent for a numbered page. Unknown page ids fail with
     * IllegalArgumentException. The optional data becomes the query, and the current environment
     * selects the URI.
     */
    @Override
    public Intent buildIntent(
            final int pageId,
            final Bundle optionalData)
            throws InvalidInstanceException, IllegalArgumentException {
        checkNotDisposed();
        if (!GrcUtils.isPageAvailable(pageId)) {
            throw new IllegalArgumentException("Invalid page id: " + pageId);
        }
        final Intent res = new Intent(Intent.ACTION_VIEW);
        res.setData(
                GrcUtils.getGrcUri(
                        pageId,
                        GrcUtils.buildQuery(optionalData),
                        getEnv()));
        return res;
    }

    /**
     * Never null, because the constructor guarantees it.
     */
    private Class<? extends Activity> getBrowserActivityClass() {
        return this.browserActivityClass;
    }

}
