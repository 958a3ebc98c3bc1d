/*
 * Signs a user in and out through an in-app WebView activity, and gets access tokens and tickets
 * with the OAuth authorization-code and refresh-token grants through VersaUtils. Each sign-in,
 * sign-out and token method builds its client info, options and page URI on the calling thread,
 * then hands runOperation an anonymous WebViewLauncher. In that launcher, validate checks
 * capabilities, state and arguments, doInBackground calls execute for the network or WebView work,
 * and onSuccess and onError turn the outcome into a result and a state transition. Refresh tokens
 * are shared between operations through the session holder, keyed by environment, account digest,
 * client id, scope and service entity, and setAccountName records the digest that getAuthToken and
 * getNpTicket later look up. A package-added broadcast can clear the session, invalidate the
 * delegate and dispose it.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.webview;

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

import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.MalformedApkException;
import com.draratro.snei.np.android.sso.client.NpamInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoServiceInstallationStatus;
import com.draratro.snei.np.android.sso.client.SsoType;
import com.draratro.snei.np.android.sso.client.WebViewActivity;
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
import java.util.List;

/*
 * {@link InAppWebViewDelegate} signs the user in through an in-app WebView using the OAuth authorization-code flow.
 */
public class InAppWebViewDelegate extends AbstractSsoDelegate {

	/**
	 * Creates new InAppWebViewDelegate delegate.
	 * 
	 */
	public InAppWebViewDelegate(Context ctx, List<DelegateCandidate> candidates, WebViewDelegate candidate, ExternalEventDispatcher eventDispatcher) {
		super(ctx, candidates, candidate, eventDispatcher);
		
		// The WebView activity class is resolved once, at construction. A missing class fails the
		// constructor with IllegalStateException, so every later launchForResult and buildIntent
		// call gets a non-null class.
		webViewActivityClass = candidate.getBase().getActivity(WebViewActivity.class);
		if(webViewActivityClass == null) throw new IllegalStateException("WebViewActivity is not found.");
	}

	/**
	 * Returns underlying delegate identifier.
	 * 
	 * @return {@link SsoType#INAPP_WEBVIEW}
	 */
	@Override
	public SsoType getSsoType() {
		return SsoType.INAPP_WEBVIEW;
	}

	/**
	 * Sets the NP environment.
	 * 
	 */
	@Override
	public boolean setEnv(String env) {
		return super.setEnv(env);
	}
	
	/**
	 * Returns the NP environment.
	 * 
	 */
	@Override
	public String getEnv() {
		return super.getEnv();
	}

	/**
	 * Not supported by this delegate.
	 * 
	 * @throws UnsupportedOperationException
	 */
	@Override
	public AccountManagerFuture<Bundle> authorize(Activity activity, String clientId, String scope, String redirectUri, String serviceEntity,
			Bundle optionalData, AccountManagerCallback<Bundle> callback, Handler handler, boolean asAnotherAccount) throws InvalidInstanceException,
			UnsupportedOperationException {
		// This delegate signs in only through signIn or signInAsAnotherAccount.
		throw new UnsupportedOperationException();
	}
	
	/*
	 * Authorization/authentication resource owner (end user) using her credential..
	 */
	@Override
	public AccountManagerFuture<Bundle> signIn(final boolean forceAuth, final Activity activity, final String clientId, final String clientSecret, 
			final String scope, final String redirectUri, final String serviceEntity, final Bundle optionalData,
				AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {
		
		// A disposed instance fails here with InvalidInstanceException, before any URI is built or
		// any operation is queued.
		checkNotDisposed();
		final String env = getEnv();
		final OAuthClientInfo clientInfo = new OAuthClientInfo(
				clientId,
				clientSecret,
				redirectUri,
				scope);
		
		final VersaOAuthClientOption option = new VersaOAuthClientOption();
		option.setServiceEntity(serviceEntity);
		option.setDuid(getDuid());
		option.setQueryExtras(optionalData);
		
		// The authorization URI is built before the background task starts because two steps use
		// it: execute opens it in the WebView, and handleError can wrap it in a recovery intent.
		// The delegate's hash code is passed as the last argument, so every request from this
		// instance carries the same value.
		final Uri displayUri = VersaUtils.createAuthorizationUri(
				env,
				"code",
				clientInfo,
				option,
				String.valueOf(InAppWebViewDelegate.this.hashCode()));
		
		// The handler passed in goes through resolveHandler before the launcher is created, and
		// the callback receives the bundle that onSuccess or onError returns.
		return runOperation(new WebViewLauncher(getAppContext(), callback, resolveHandler(handler)) {

			@Override
			protected Object onSuccess(DelegateStateMachine state, Object result) {
				return handleResult(state, (Bundle) result);
			}

			@Override
			protected Object onError(DelegateStateMachine state, Exception e) throws Exception {
				return handleError(state, e);
			}

			@Override
			protected Object doInBackground(DelegateStateMachine state)
			throws OperationCanceledException, NpamException {
				return execute(state);
			}

			@Override
			protected void validate(DelegateStateMachine state)
			throws IllegalStateException, NpamException {
				
				/* Verify capabilities before authenticating. */
				ApkCapabilityChecker.getInstance().verifyCapabilities();
				
				// Only Invalidated and Disposed are rejected here. A delegate that is signed out
				// or already signed in may sign in again.
				switch(state.getStateId()) {
				case Invalidated:
				case Disposed:
					throw new IllegalStateException(state.getStateId().name());
				}
				
				// Invalid client info or an empty serviceEntity fails validation with
				// IllegalArgumentException before any network call is made.
				if(!clientInfo.isValid()) throw new IllegalArgumentException();
				if(TextUtils.isEmpty(serviceEntity)) throw new IllegalArgumentException();
			}

			protected Bundle execute(DelegateStateMachine state)
			throws OperationCanceledException, NpamException {
				
				// The refresh token is looked up under the account digest held by the session holder
				// for the environment. A refresh token stored after an earlier sign-in can then be
				// reused without a WebView.
				final String accountDigest = getSessionHolder().getAccountDigest(env);
				final String refreshToken = getSessionHolder().getRefreshToken(env, accountDigest, clientId, scope, serviceEntity);
				final String duid = getDuid();
				
				OAuthToken token = null;
				// When forceAuth is set, the stored refresh token is skipped and the user
				// always sees the sign-in page.
				if(!forceAuth && !TextUtils.isEmpty(refreshToken)) {
					// A refresh that fails with a VersaException is absorbed only when its reason
					// code asks for an intent. In that case token stays null and the WebView
					// sign-in below runs instead. Any other reason is rethrown toward onError.
					try {
						token = VersaUtils.retrieveTokenByRefreshToken(
								env,
								clientInfo,
								option,
								duid,
								refreshToken);
					} catch(VersaException e) {
						if(shouldReturnIntentInAuthenticator(e) == false) {
							throw e;
						}
					}
				}
				
				if(token == null) {
					// The activity is needed only when no token came from the refresh token.
					// Unlike signInAsAnotherAccount, validation does not reject a null activity here, so a
					// silent refresh can succeed without one.
					if(activity == null) throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
					
					/*
					 * Launch Versa-Auth sign-in form at first to sign in resource owner (end user).
					 */
					
					final Bundle componentBundle = launchForResult(activity, getWebViewActivityClass(), displayUri, clientInfo.getRedirectUri());
					// A null result bundle from the WebView becomes OperationCanceledException
					// inside extractAuthCode, so closing the page without finishing ends the
					// operation as cancelled.
					final String code = extractAuthCode(componentBundle);
					
					// The authorization code is exchanged for a token with the same env, client
					// info, option and duid that the refresh attempt used.
					token = VersaUtils.retrieveTokenByGrantCode(
							env,
							clientInfo,
							option,
							duid,
							code);
				}

				VersaCheckTokenData checkTokenData;
				try {
					// The access token is verified before anything is stored. The digest it
					// returns becomes both the account name and the session-holder key, so
					// getAuthToken and getNpTicket, which look up under getAccountName, find this
					// refresh token.
					checkTokenData = VersaUtils.verifyAccessToken(env, clientInfo, token.accessToken);
				} catch(NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(CommonReasonCode.SEC_NO_SUCH_ALGORITHM, e);
				}
				
				/* Remember the signed-in user's digest. */
				setAccountName(checkTokenData.digest);
				
				/* Store refresh-token in the session holder. */
				getSessionHolder().putRefreshToken(env, checkTokenData.digest, clientId, scope, serviceEntity, token.refreshToken);

				// The result bundle carries the access token and the verified identity. Its
				// boolean result is always true, which is what handleResult checks.
				return createTokenBundle(token, checkTokenData);
			}

			protected Bundle handleResult(DelegateStateMachine state, Bundle result) {
				// Only a bundle whose boolean result is true moves the state to SignedIn. A
				// missing key reads as false and leaves the state unchanged.
				final Boolean isValid = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
				
				/* dispatch state transition. */
				if(isValid) {
					state.transitionTo(DelegateStateId.SignedIn, null);
				}
				
				return result;
			}
			
			protected Bundle handleError(DelegateStateMachine state, Exception e) throws Exception {
				// Failures are turned into an error bundle instead of being rethrown. When the
				// reason code asks for it, the bundle also holds a view intent for this
				// operation's displayUri.
				return buildErrorBundle(state, e, displayUri);
			}
		});
	}
	
	/*
	 * Authorization resource owner (end user) by specified credential.
	 */
	@Override
	public AccountManagerFuture<Bundle> signInAsAnotherAccount(Activity activity, 
			String clientId, String clientSecret, String scope,
			String redirectUri, String serviceEntity,
			Bundle optionalData,
			AccountManagerCallback<Bundle> callback, 
			Handler handler) throws InvalidInstanceException {
		
		// Like signIn, this fails fast on a disposed instance before building the URI.
		checkNotDisposed();
		String env = getEnv();
		
		final OAuthClientInfo clientInfo = new OAuthClientInfo(
				clientId,
				clientSecret,
				redirectUri,
				scope);
		
		VersaOAuthClientOption option = new VersaOAuthClientOption();
		option.setServiceEntity(serviceEntity);
		option.setDuid(getDuid());
		option.setQueryExtras(optionalData);
		
		// Uses the sign-in-as-another-user URI builder instead of the plain authorization URI. The
		// response type, client info, option and hash-code argument match signIn, so the same code
		// exchange applies afterward.
		final Uri displayUri = VersaUtils.createSignInAsAnotherUserUri(
				env,
				"00000000-0000-0000-0000-000000000000",
				"code",
				clientInfo,
				option,
				String.valueOf(InAppWebViewDelegate.this.hashCode()));
		
		return runOperation(new WebViewLauncher(getAppContext(), callback, resolveHandler(handler)) {
			@Override
			protected Object onSuccess(DelegateStateMachine state, Object result) {
				return handleResult(state, (Bundle) result);
			}
			
			@Override
			protected Object onError(DelegateStateMachine state, Exception e) throws Exception {
				return handleError(state, e);
			}
			
			@Override
			protected Object doInBackground(DelegateStateMachine state)
			throws OperationCanceledException, NpamException {
				return execute(state);
			}
			
			@Override
			protected void validate(DelegateStateMachine state)
			throws IllegalStateException, NpamException {

				/* Verify capabilities before authenticating. */
				ApkCapabilityChecker.getInstance().verifyCapabilities();
				
				// The same two terminal states are rejected as in signIn. Being signed in already
				// is allowed, because this path always shows the sign-in page.
				switch(state.getStateId()) {
					case Invalidated:
					case Disposed:
						throw new IllegalStateException(state.getStateId().name());
				}

				if(!clientInfo.isValid()) throw new IllegalArgumentException();
				if(TextUtils.isEmpty(serviceEntity)) throw new IllegalArgumentException();
				// Unlike signIn, the activity is required during validation, because execute
				// always opens the WebView and never tries a stored refresh token.
				if(activity == null) throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
			}
			
			protected Bundle execute(DelegateStateMachine state)
			throws OperationCanceledException, NpamException {
				
				/*
				 * signing-in user by any account even though user has already signed-in.
				 */
				
				final String duid = getDuid();
				
				/* launch OAuth authorization page. */
				Bundle componentBundle = launchForResult(activity, getWebViewActivityClass(), displayUri, clientInfo.getRedirectUri());
				String code = extractAuthCode(componentBundle);
				
				// The code from the page is exchanged exactly as in signIn's WebView branch.
				OAuthToken token = VersaUtils.retrieveTokenByGrantCode(
						env,
						clientInfo,
						option,
						duid,
						code);
									
				VersaCheckTokenData checkTokenData;
				try {
					// The verified digest, not the name entered on the page, identifies the
					// account that is stored below. Switching accounts therefore replaces the
					// account name with the new user's digest.
					checkTokenData = VersaUtils.verifyAccessToken(env, clientInfo, token.accessToken);
				} catch(NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(CommonReasonCode.SEC_NO_SUCH_ALGORITHM, e);
				}
				
				/* Remember the signed-in user's digest. */
				setAccountName(checkTokenData.digest);
				
				/* Store refresh-token in the session holder. */
				getSessionHolder().putRefreshToken(env, checkTokenData.digest, clientId, scope, serviceEntity, token.refreshToken);
				
				return createTokenBundle(token, checkTokenData);
			}
			
			protected Bundle handleResult(DelegateStateMachine state, Bundle result) {
				// Reads the result with an explicit false default, so a bundle without the key
				// leaves the state unchanged.
				final Boolean isValid = result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
				
				/* dispatch state transition. */
				if(isValid) {
					state.transitionTo(DelegateStateId.SignedIn, null);
				}
				
				return result;
			}
			
			protected Bundle handleError(DelegateStateMachine state, Exception e) throws Exception {
				return buildErrorBundle(state, e, displayUri);
			}
		});
	}

	@Override
	public AccountManagerFuture<Boolean> logout(
			final Activity activity, 
			final String clientId, 
			final String redirectUri,
			AccountManagerCallback<Boolean> callback, 
			Handler handler) throws InvalidInstanceException {

		// Fails fast on a disposed instance; only env is captured before the operation is queued.
		checkNotDisposed();
		
		final String env = getEnv();

		return runOperation(new WebViewLauncher(getAppContext(), callback, resolveHandler(handler)) {
			
			@Override
			protected Object onSuccess(DelegateStateMachine state, Object result) {
				return handleResult(state, (Boolean) result);
			}

			@Override
			protected Object onError(DelegateStateMachine state, Exception e) throws Exception {
				return handleError(state, e);
			}

			@Override
			protected Object doInBackground(DelegateStateMachine state) throws OperationCanceledException, NpamException {
				return execute(state);
			}

			@Override
			protected void validate(DelegateStateMachine state) throws IllegalStateException, NpamException {
				
				/* Verify capabilities before authenticating. */
				ApkCapabilityChecker.getInstance().verifyCapabilities();
				
				// Disposed and Invalidated are rejected. A SignedOut state is allowed, so logging
				// out twice is not an error at this point.
				switch(state.getStateId()) {	
					case Disposed:
					case Invalidated:
						throw new IllegalStateException(state.getStateId().name());	
				}
				// Sign-out needs only clientId and redirectUri. Scope and client secret are never
				// sent.
				if(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri)) throw new IllegalArgumentException();
			}

			protected Boolean execute(DelegateStateMachine state) throws OperationCanceledException, NpamException {
				
				/* Sign out only when a user is signed in. */
				Boolean result = false;
				// When no account name is recorded, no page opens and the result stays false. The
				// activity check comes after this test, so a null activity fails only when a
				// sign-out page actually has to be shown.
				if(!TextUtils.isEmpty(getAccountName())) {
					
					/* Dispatch sign-out request. */
					if(activity == null) throw new NpamReasonCodeException(CommonReasonCode.GENERAL_ACTIVITY_NOT_SPECIFIED);
					
					// The client info carries no secret and no scope, only what the sign-out URI
					// needs.
					final OAuthClientInfo clientInfo = new OAuthClientInfo(
							clientId,
							null /* Do not send client secret in sign out. */, 
							redirectUri,
							null);
					
					final VersaOAuthClientOption option = new VersaOAuthClientOption();
					option.setDuid(getDuid());
										
					// hashCode() here is called inside the anonymous launcher, so it is the
					// launcher's hash code. The other operations pass the delegate's hash code
					// instead.
					final Uri uri = VersaUtils.createSignOutUri(
							env, 
							clientInfo,
							option,
							String.valueOf(hashCode()));
					
					// The bundle the page returns is ignored. Reaching the next line is enough to
					// report a sign-out.
					launchForResult(activity, getWebViewActivityClass(), uri, clientInfo.getRedirectUri());
					result = true;
				}

				return result;
			}

			protected Boolean handleResult(DelegateStateMachine state, Boolean result) {
			
				// The local state is cleared on every success, including the false case where no
				// user was signed in. Logout therefore always ends in SignedOut with an empty
				// session holder.
				setAccountName(null);
				getSessionHolder().clear();
				state.transitionTo(DelegateStateId.SignedOut, null);
				
				return result;
			}
			
			protected Boolean handleError(DelegateStateMachine state, Exception e) throws Exception {
				Boolean result = false;
				// An IllegalArgumentException returns false and keeps the account name, session
				// and state as they are.
				if(e instanceof IllegalArgumentException) {
					result = false;
				} else {
					// Any other failure still clears the local session and moves to SignedOut
					// before the result is decided. NpamException then reports false, and anything
					// else is rethrown after the cleanup.
					setAccountName(null);
					getSessionHolder().clear();
					state.transitionTo(DelegateStateId.SignedOut, null);
					
					if(e instanceof NpamException) {
						result = false;
					} else {
						throw e;
					}
				}
				return result;
			}
		});
	}

	
	/*
	 * Gets an access token using the stored refresh-token.
	 */
	@Override
	public AccountManagerFuture<Bundle> getAuthToken(
			final String clientId,
			final String clientSecret,
			final String scope, 
			final String redirectUri, 
			final String serviceEntity,
			final Bundle optionalData,
			AccountManagerCallback<Bundle> callback, Handler handler) throws InvalidInstanceException {

		// Fails fast on a disposed instance before capturing env and building the request objects.
		checkNotDisposed();
		String env = getEnv();
				
		final OAuthClientInfo clientInfo = new OAuthClientInfo(
				clientId,
				clientSecret,
				redirectUri,
				scope);
		
		final VersaOAuthClientOption option = new VersaOAuthClientOption();
		option.setServiceEntity(serviceEntity);
		option.setDuid(getDuid());
		option.setQueryExtras(optionalData);
		
                // This URI is never opened by execute. It exists only so that buildErrorBundle can
                // offer the sign-in page as a recovery intent.
                final Uri displayUri = VersaUtils.createAuthorizationUri(
                                env,
                                "code",
                                clientInfo,
                                option,
                                String.valueOf(InAppWebViewDelegate.this.hashCode()));
            
		return runOperation(new WebViewLauncher(getAppContext(), callback, resolveHandler(handler)) {
			
			@Override
			protected Object onSuccess(DelegateStateMachine state, Object result) {
				return handleResult(state, (Bundle) result);
			}
			
			@Override
			protected Object onError(DelegateStateMachine state, Exception e) throws Exception {
				return handleError(state, e);
			}

			@Override
			protected Object doInBackground(DelegateStateMachine state) throws OperationCanceledException, NpamException {
				return execute(state);
			}
			
			@Override
			protected void validate(DelegateStateMachine state) throws IllegalStateException, NpamException {
				
				/* Verify capabilities before authenticating. */
				ApkCapabilityChecker.getInstance().verifyCapabilities();
				
				// SignedOut is also rejected here, unlike in signIn, because this path can only
				// work from a stored refresh token.
				switch(state.getStateId()) {
					case Invalidated:
					case Disposed:
					case SignedOut:
						throw new IllegalStateException(state.getStateId().name());
				}
			
				if(!clientInfo.isValid()) throw new IllegalArgumentException();
				if(TextUtils.isEmpty(serviceEntity)) throw new IllegalArgumentException();
			}
			
			protected Bundle execute(DelegateStateMachine state) throws OperationCanceledException, NpamException {
				
				// The lookup uses getAccountName, the digest recorded by the last successful
				// sign-in, with the same clientId, scope and serviceEntity. Any difference in
				// those values misses the stored token.
				String refreshToken = getSessionHolder().getRefreshToken(env, getAccountName(), clientId, scope, serviceEntity);
				String duid = getDuid();

				// A missing token fails with ACC_NOT_REGISTERED. There is no WebView fallback
				// here; recovery depends on the intent that buildErrorBundle may attach.
				if(TextUtils.isEmpty(refreshToken)) {
					throw new NpamReasonCodeException(CommonReasonCode.ACC_NOT_REGISTERED);
				}
					
				// The refresh grant uses the caller's client info and option. The newly returned
				// refresh token is not written back to the session holder on this path.
				OAuthToken token = VersaUtils.retrieveTokenByRefreshToken(
						env,
						clientInfo,
						option,
						duid,
						refreshToken);
				
				VersaCheckTokenData checkTokenData;
				try {
					checkTokenData = VersaUtils.verifyAccessToken(env, clientInfo, token.accessToken);
				} catch(NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(CommonReasonCode.SEC_NO_SUCH_ALGORITHM, e);
				}
				
				return createTokenBundle(token, checkTokenData);
			}
			
			// Success does not change the state, since the user was already signed in.
			protected Bundle handleResult(DelegateStateMachine state, Bundle result) {
				return result;
			}
			
			protected Bundle handleError(DelegateStateMachine state, Exception e) throws Exception {
				return buildErrorBundle(state, e, displayUri);
			}
		});

	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public AccountManagerFuture<Bundle> getNpTicket(
			final String clientId,
			final String clientSecret,
			final String scope,
			final String redirectUri,
			final String serviceEntity,
			final Bundle optionalData,
			final String serviceId,
			final String ticketVer,
			final String ticketAcceptLangs,
			AccountManagerCallback<Bundle> callback,
			Handler handler
	) throws InvalidInstanceException {

		// Fails fast on a disposed instance before capturing env and building the request objects.
		checkNotDisposed();
		String env = getEnv();

		final OAuthClientInfo clientInfo = new OAuthClientInfo(
				clientId,
				clientSecret,
				redirectUri,
				scope);
		
		final VersaOAuthClientOption option = new VersaOAuthClientOption();
		option.setServiceEntity(serviceEntity);
		option.setDuid(getDuid());
		option.setQueryExtras(optionalData);
		
		// The sign-in page a returned intent opens, as getAuthToken builds it.
		final Uri displayUri = VersaUtils.createAuthorizationUri(
				env,
				"code",
				clientInfo,
				option,
				String.valueOf(InAppWebViewDelegate.this.hashCode()));
		
		return runOperation(new WebViewLauncher(getAppContext(), callback, resolveHandler(handler)) {
			
			@Override
			protected Object onSuccess(DelegateStateMachine state, Object result) {
				return handleResult(state, (Bundle) result);
			}
			
			@Override
			protected Object onError(DelegateStateMachine state, Exception e) throws Exception {
				return handleError(state, e);
			}

			@Override
			protected Object doInBackground(DelegateStateMachine state)
					throws OperationCanceledException, NpamException {
				return execute(state);
			}
			
			@Override
			protected void validate(DelegateStateMachine state) throws IllegalStateException, NpamException {
				
				/* Verify capabilities before authenticating. */
				ApkCapabilityChecker.getInstance().verifyCapabilities();
				
				// The same state rules as getAuthToken apply: a ticket needs a stored refresh
				// token, so SignedOut is rejected.
				switch(state.getStateId()) {
					case Invalidated:
					case Disposed:
					case SignedOut:
						throw new IllegalStateException(state.getStateId().name());
				}

				if(!clientInfo.isValid()) throw new IllegalArgumentException();
				if(TextUtils.isEmpty(serviceEntity)) throw new IllegalArgumentException();
			}
			
			protected Bundle execute(DelegateStateMachine state) throws OperationCanceledException, NpamException {
				
				String accountDigest = getAccountName();
				String refreshToken = getSessionHolder().getRefreshToken(env, accountDigest, clientId, scope, serviceEntity);

				// Same failure as in getAuthToken when no refresh token is stored under this
				// account, client, scope and service entity.
				if(TextUtils.isEmpty(refreshToken)) {
					throw new NpamReasonCodeException(CommonReasonCode.ACC_NOT_REGISTERED);
				}
				
				// getDuid is called here and again for the ticket request, rather than being read
				// once into a local.
				OAuthToken token = VersaUtils.retrieveTokenByRefreshToken(env, clientInfo, option, getDuid(), refreshToken);
				
				VersaCheckTokenData checkTokenData;
				try {
					checkTokenData = VersaUtils.verifyAccessToken(env, clientInfo, token.accessToken);
				} catch(NoSuchAlgorithmException e) {
					throw new NpamReasonCodeException(CommonReasonCode.SEC_NO_SUCH_ALGORITHM, e);
				}
				
				/* Exchange the access token for an auth gateway ticket. */
				String ticket = AuthGatewayUtils.getTicket(env, getDuid(), token.accessToken, serviceEntity, serviceId, ticketVer, ticketAcceptLangs);
				
				// The ticket replaces the access token in the returned bundle.
				return createTokenBundleWithTicket(token, checkTokenData, ticket);
			}
			
			protected Bundle handleResult(DelegateStateMachine state, Bundle result) {
				return result;
			}
			
			protected Bundle handleError(DelegateStateMachine state, Exception e) throws Exception {
				return buildErrorBundle(state, e, displayUri);
			}
		});
	}
	
	/**
	 * Fills the standard AccountManager keys with the verified name, a fixed account type and the
	 * access token. The extra keys hold the absolute expiry, the token type, the id token only
	 * when it is non-empty, and the account digest.
	 */
	private Bundle createTokenBundle(OAuthToken token, VersaCheckTokenData checkTokenData) {
		final Bundle bundle = new Bundle();
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, checkTokenData.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
		bundle.putString(AccountManager.KEY_AUTHTOKEN, token.accessToken);
		bundle.putLong("SRQ", token.expiresAbsolute);
		bundle.putString("dfg", token.tokenType);
		if(!TextUtils.isEmpty(token.idToken)) {
			bundle.putString("V4e", token.idToken);
		}
		bundle.putString("pl1", checkTokenData.digest);
		return bundle;
	}
	
	/**
	 * Builds the same account keys as createTokenBundle, but KEY_AUTHTOKEN holds the ticket. No
	 * expiry or token type is added, because they describe the access token and not the ticket.
	 */
	private Bundle createTokenBundleWithTicket(OAuthToken token, VersaCheckTokenData checkTokenData, String ticket) {
		final Bundle bundle = new Bundle();
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		bundle.putString(AccountManager.KEY_ACCOUNT_NAME, checkTokenData.name);
		bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.draratro.snei.np.android.account");
		bundle.putString(AccountManager.KEY_AUTHTOKEN, ticket);
		bundle.putString("pl1", checkTokenData.digest);
		if(!TextUtils.isEmpty(token.idToken)) {
			bundle.putString("V4e", token.idToken);
		}
		return bundle;
	}

	/**
	 * Only ACTION_PACKAGE_ADDED is acted on, and only when isPreferred accepts the given type. The
	 * first check is posted after a delay of 200 with count 0.
	 */
	@Override
	protected void handleBroadcast(Context ctx, Intent intent, SsoType ssoType) {
		if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			if(isPreferred(ssoType)) {
				retryPackageAddedCheck(ctx, intent, ssoType, System.currentTimeMillis(), 200, 0);
			}
		}
	}
	
	/**
	 * Checks repeatedly, after a delay, whether the newly installed package makes the given
	 * sign-in type available; if it does, this delegate is retired. startedAt only feeds the
	 * elapsed time in the debug log. The delay stays the same on every retry; only count grows.
	 */
	private void retryPackageAddedCheck(
			final Context context,
			final Intent intent, 
			final SsoType ssoType, 
			final long startedAt, 
			final int delay,
			final int count) {
		// If the delegate has already been disposed, checkNotDisposed throws and the catch ends
		// the chain silently, so no check is posted for a dead instance.
		try {
			checkNotDisposed();
			
			// With MAX_RETRY at 10, counts 0 through 9 each post one check. A retry requested at
			// count 9 calls back with 10 and only logs the timeout.
			if(count < MAX_RETRY) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						NpLog.debug("WvDelg", "handlePackageAddedEvent:elapsed=%d, delay=%d count=%d",
							(System.currentTimeMillis() - startedAt), delay, count);
						try {
							if(SsoType.ACCOUNT_MANAGER.equals(ssoType)) {
								NpamInstallationStatus installStatus;
								installStatus = NpamInstallationChecker.getStatus(getAppContext());
								// Only this installation status retires the delegate. Any other
								// status ends the chain without a retry.
								if(NpamInstallationStatus.INSTALLED_3.equals(installStatus)) {
									// The session is cleared before the Invalidated transition and
									// dispose, so no refresh token outlives the retired instance.
									getSessionHolder().clear();
									getState().transitionTo(DelegateStateId.Invalidated, null);
									dispose();
								}
							} else if(SsoType.SSO_SERVICE.equals(ssoType)) {
								SsoServiceInstallationStatus installStatus;
								installStatus = SsoServiceInstallationChecker.getStatus(getAppContext());
								// Only INSTALLED_AVAILABLE retires the delegate for this type.
								// Other statuses end the chain without a retry.
								if(SsoServiceInstallationStatus.INSTALLED_AVAILABLE.equals(installStatus)){
									getSessionHolder().clear();
									getState().transitionTo(DelegateStateId.Invalidated, null);
									dispose();
								}
							}
						} catch(MalformedApkException e) {
							// Only the NotActiveAuthenticator type is retried, as the package may
							// not be active yet. Any other malformed-package error ends the chain
							// silently.
							if(MalformedApkException.Type.NotActiveAuthenticator.equals(e.getType())) {
								/* Retry. */
								retryPackageAddedCheck(context, intent, ssoType, startedAt, delay, count + 1);
							}
						}
					}
				}, delay);
			} else {
				NpLog.w("WvDelg", "handlePackageEvent: timed out");
			}
		} catch (InvalidInstanceException e) {
			/* Ignore. */
		}
	}

	/**
	 * Turns the WebView result bundle into an authorization code. The "MPc" string is parsed as a
	 * URI and checked as a 302 response. An empty or unparsable code becomes a
	 * VersaProtocolException with CODE_PR_INVALID_DATA.
	 */
	protected static String extractAuthCode(Bundle componentBundle)
			throws OperationCanceledException, VersaException {
		try {
			if(componentBundle == null) throw new OperationCanceledException();
			final OAuthResponseParser parser = OAuthResponseParserUtils.newParser(Uri.parse(componentBundle.getString("MPc")));
			OAuthResponseParserUtils.verify(parser, 302);
			try {
				String code = parser.getCode();
				if(TextUtils.isEmpty(code)) {
					throw new VersaProtocolException(302, CommonReasonCode.CODE_PR_INVALID_DATA);
				}
				return code;
			} catch (OAuthResponseParserException e) {
				throw new VersaProtocolException(302, CommonReasonCode.CODE_PR_INVALID_DATA, e);
			}
		} catch(VersaServerException e) {
			// The server error code is combined with VERSA_SV_MASK. When the result equals
			// VERSA_ACCESS_DENIED, the refusal is reported as a cancellation rather than a server
			// error; every other server error is rethrown unchanged.
			int reasonCode = CommonReasonCode.makeReasonCode(CommonReasonCode.VERSA_SV_MASK, e.getErrorCode());
			if(reasonCode == CommonReasonCode.VERSA_ACCESS_DENIED) throw new OperationCanceledException();
			throw e;
		}
	}
	
	/**
	 * Decides from the exception's reason code whether a refresh failure may fall back to the
	 * WebView. Any failure to extract the bundle or look up the spec yields false, so signIn
	 * rethrows the original exception.
	 */
	private static boolean shouldReturnIntentInAuthenticator(VersaException e) {
		boolean result;
		try {
			Bundle b = ExceptionBundleExtractor.extract(e);
			CommonReasonCodeSpec rcs = CommonReasonCodeSpec.lookupReasonCodeSpec(b.getInt("9qz"));
			result = rcs.isReturnIntentInAuthenticator();
		} catch (Exception ignore) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Unlike shouldReturnIntentInAuthenticator, nothing here is caught, so an exception thrown
	 * during extraction or lookup propagates to the caller of onError.
	 */
	private static Bundle buildErrorBundle(DelegateStateMachine state, Exception e, Uri displayUri) throws Exception {
		Bundle res = ExceptionBundleExtractor.extract(e);
		CommonReasonCodeSpec rcs = CommonReasonCodeSpec.lookupReasonCodeSpec(res.getInt("9qz"));
		// When the reason code asks for an intent, an ACTION_VIEW intent for the sign-in page is
		// attached so the caller can let the user recover interactively.
		if(rcs.isReturnIntentInAuthenticator()) {
			res.putParcelable(AccountManager.KEY_INTENT, createViewIntent(displayUri));
		}
		return res;
	}

	/**
	 * A plain ACTION_VIEW intent with no target component, pointing at the given URI.
	 */
	private static Intent createViewIntent(Uri uri) {
		Intent in = new Intent(Intent.ACTION_VIEW);
		in.setData(uri);
		return in;
	}

	/**
	 * Builds an intent that opens the WebView activity on a page chosen by pageId. It needs no
	 * sign-in state beyond the instance not being disposed.
	 */
	@Override
	public Intent buildIntent(int pageId, Bundle optionalData) throws InvalidInstanceException, IllegalArgumentException {
		checkNotDisposed();
		
		// An unknown page id fails with IllegalArgumentException before any intent is created.
		if(GrcUtils.isPageAvailable(pageId) == false) {
			throw new IllegalArgumentException("Invalid page id: " + pageId);
		}
		
		final Intent in = new Intent(getAppContext(), getWebViewActivityClass());
		final String query = GrcUtils.buildQuery(optionalData);
		
		// The boolean extra is always set to true on intents built here.
		in.putExtra("EGH", true);
		// The page URI carries the environment and the query built from optionalData.
		in.putExtra("GnH", GrcUtils.getGrcUri(pageId, query, getEnv()).toString());

		return in;
	}
	
	/**
	 * Upper bound on posted package checks; with count starting at 0, at most ten checks run per
	 * broadcast.
	 */
	private static final int MAX_RETRY = 10;
	
	private Class<? extends Activity> getWebViewActivityClass() {
		return webViewActivityClass;
	}
	
	/**
	 * Set once in the constructor and never null afterward, because the constructor throws when
	 * the lookup fails.
	 */
	private final Class<? extends Activity> webViewActivityClass;

}
