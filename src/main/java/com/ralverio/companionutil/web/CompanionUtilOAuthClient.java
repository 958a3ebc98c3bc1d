package com.ralverio.companionutil.web;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.ralverio.companionutil.CompanionUtilHttpResponseSigninException;
import com.ralverio.companionutil.CompanionUtilLogUtil;
import com.ralverio.companionutil.CompanionUtilSigninExceptionCallback;
import com.ralverio.companionutil.CompanionUtilStoreInitialInfo;
import com.draratro.snei.np.android.sso.client.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.sso.client.InvalidInstanceException;
import com.draratro.snei.np.android.sso.client.InvalidSsoTypeException;
import com.draratro.snei.np.android.sso.client.OnExternalSsoEventListener;
import com.draratro.snei.np.android.sso.client.SsoClientManager;
import com.draratro.snei.np.android.sso.client.SsoSpec;
import com.draratro.snei.np.android.sso.client.SsoType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the sign-in to PSN through the SSO client library.
 * <p>
 * Used as a singleton through {@link #INSTANCE}: call
 * {@link #initialize(Context, OnExternalSsoEventListener, Handler, int)} and
 * {@link #setup(Activity, String, boolean)} before signing in, and
 * {@link #terminate()} to dispose the SSO client.
 * </p>
 * 
 * @see CompanionUtilOAuthToken
 * @see ResponseHandler
 */
public enum CompanionUtilOAuthClient {
	INSTANCE;

	private static final String TAG = CompanionUtilOAuthClient.class.getSimpleName();

	/**
	 * Insertion-ordered map of service keys; setup() reads only the "psn" entry.
	 */
	private static final LinkedHashMap<String, String> SERVICE_ENTITIES;
	static {
		SERVICE_ENTITIES = new LinkedHashMap<String, String>();
		SERVICE_ENTITIES.put("psn", "urn:service-entity:psn");
	}

	private Initialize mInitialize;

	private String mNpName;
	private Activity mActivity;
	private String mRedirectUri;
	private String mScope;
	private String mServiceEntity;
	private Bundle mExtraQueries;
	/** The instance of SsoClientManager */
	private SsoClientManager mSsoClientManager;

	/** for sso service call */
	private AccountManagerFuture<Bundle> mFuture = null;

	/** USE_SSO_TYPE_SSO_SERVICE */
	public static final int USE_SSO_TYPE_SSO_SERVICE = 1;
	/** USE_SSO_TYPE_WEB_BROWSER */
	public static final int USE_SSO_TYPE_WEB_BROWSER = 0;

	/**
	 * Preference key of the digest of the last target account
	 */
	private static final String PROPERTY_DIGEST = "digest";
	private static final String PREFERENCES = "com.ralverio.companionutil.web.CompanionUtilOAuthClient";

	// if either digest is missing, then return true.
	public static boolean isMatchDigest(Context context, String digest) {
		SharedPreferences prefs = getPreferences(context);
		// The default of "" makes a never-stored digest behave like a cleared one.
		String lastDigest = prefs.getString(PROPERTY_DIGEST, "");
		boolean ret;
		// A missing or empty value on either side counts as a match, so a fresh install or a
		// cleared digest never reports a mismatch.
		if (digest == null || digest.isEmpty() || lastDigest == null || lastDigest.isEmpty()) {
			ret = true;
		} else {
			if (digest.equals(lastDigest)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		CompanionUtilLogUtil.d(TAG, "[ret]" + ret + "[last]" + lastDigest + "[now]" + digest);
		return ret;
	}

	// clear the digest info
	public static void clearDigest(Context context) {
		// An empty string is stored rather than removing the key; isMatchDigest treats it as
		// missing and returns true.
		setDigest(context, "");
	}

	// set the digest info
	public static void setDigest(Context context, String digest) {
		SharedPreferences prefs = getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_DIGEST, digest);
		// commit() writes synchronously, so the new digest is on disk before this method returns.
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, android.content.Context.MODE_PRIVATE);
	}

	/**
	 * Initialize to use.
	 * 
	 * @param context
	 *            Application context
	 * @param listener
	 *            The listener to performing sign in when any sign-in not
	 *            required to screen transition.
	 * @param handler
	 *            Handler
	 * @param useSsoTypes
	 *            SsoType combination of valid
	 */
	public void initialize(Context context, OnExternalSsoEventListener listener, Handler handler, int useSsoTypes) {
		CompanionUtilLogUtil.i(TAG, "initialize");
		mInitialize = new Initialize(context, listener, handler, useSsoTypes);
		try {
			// If either exception is thrown, it is only logged and mSsoClientManager keeps its
			// previous value. Later calls to getSsoClientManager() then throw
			// IllegalStateException while it is null.
			mSsoClientManager = SsoClientManager.get(context, mInitialize.getUseSsoSpec(), listener, handler);
		} catch (InvalidSsoTypeException e) {
			CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
		} catch (InsufficientApkCapabilityException e) {
			CompanionUtilLogUtil.e(TAG, "initialize:InsufficientApkCapabilityException");
		}
	}

	/**
	 * Change valid SsoType.
	 *
	 * @param useSsoTypes
	 *            SsoType combination of valid
	 */
	public void changeSsoTypes(int useSsoTypes) {
		CompanionUtilLogUtil.i(TAG, "changeSsoTypes");
		if (mInitialize != null) {
			try {
				// The manager is rebuilt only when the type set really changes. The old one is
				// disposed first, and its pending future is dropped because it belongs to the
				// disposed instance.
				if (mInitialize.useSsoTypes != useSsoTypes) {
					mInitialize.setUseSsoTypes(useSsoTypes);
					if (mSsoClientManager != null) {
						mSsoClientManager.dispose();
						mFuture = null;
					}
					mSsoClientManager = SsoClientManager.get(mInitialize.context, mInitialize.getUseSsoSpec(),
							mInitialize.listener, mInitialize.handler);
				}
			} catch (InvalidSsoTypeException e) {
				CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
			} catch (InsufficientApkCapabilityException e) {
				CompanionUtilLogUtil.e(TAG, "updateInstance:InsufficientApkCapabilityException");
			}
		}
	}

	/**
	 * Update the instance of SsoClientManager
	 */
	public void updateInstance() {
		CompanionUtilLogUtil.i(TAG, "updateInstance");
		if (mInitialize != null) {
			try {
				// Unlike changeSsoTypes, the previous manager is not disposed here; the reference
				// is simply overwritten.
				mSsoClientManager = SsoClientManager.get(mInitialize.context, mInitialize.getUseSsoSpec(),
						mInitialize.listener, mInitialize.handler);
			} catch (InvalidSsoTypeException e) {
				CompanionUtilLogUtil.e(TAG, "InvalidSsoTypeException");
			} catch (InsufficientApkCapabilityException e) {
				CompanionUtilLogUtil.e(TAG, "updateInstance:InsufficientApkCapabilityException");
			}
		}
	}

	/**
	 * Cancel to issue SSO service call.
	 */
	public void cancel() {
		if (mSsoClientManager != null) {
			if (mFuture != null) {
				try {
					// A future that is already done or cancelled is left alone. Either way, the
					// finally block below drops the reference.
					if (!mFuture.isDone() && !mFuture.isCancelled()) {
						mFuture.cancel(true);
					}
				} finally {
					mFuture = null;
				}
			}
		}
	}

	/**
	 * Dispose the instance of SsoClientManager
	 */
	public void terminate() {
		if (mSsoClientManager != null) {
			// mFuture and mSsoClientManager are cleared after dispose, so a second terminate()
			// does nothing.
			getSsoClientManager().dispose();
			mFuture = null;
			mSsoClientManager = null;
		}
	}

	/**
	 * A method to be invoked from an activity.
	 * 
	 * @param activity
	 *            The activity used for the sign-in.
	 * @param npName
	 *            The NP environment name; null is treated as empty.
	 * @param isSystemCompanion
	 *            Selects the scope set to request.
	 */
	public void setup(Activity activity, String npName, boolean isSystemCompanion) {
		// Does nothing until initialize() has produced a manager; the sign-in fields then stay
		// unset.
		if (mSsoClientManager != null) {
			mActivity = activity;
			if (npName != null) {
				mNpName = npName;
			} else {
				mNpName = "";
			}
			mRedirectUri = mActivity.getPackageName() + "." + REDIRECT_SCHEME;
			if (isSystemCompanion) {
				mScope = addScope(SCOPE_SCE_APP, ",");
			} else {
				mScope = addScope(SCOPE_CLIENT_APP, ",");
			}
			mServiceEntity = SERVICE_ENTITIES.get("psn");
			// setEnv runs after mNpName is set, because it passes that name to the manager.
			setEnv();
			setExtraQueries();
		}
	}

	public SsoClientManager getSsoClientManager() {
		if (mSsoClientManager == null) {
			// Every sign-in and sign-out path goes through here. If no manager exists, the
			// IllegalStateException is caught by the callers' generic handler.
			throw new IllegalStateException("mNpAccountManager is null");
		} else {
			return mSsoClientManager;
		}
	}

	/**
	 * Will automatically fire the sign-in flow.
	 * 
	 * @param clientId
	 *            This is the client ID for communicating with SSO.
	 *            The actual value will differ depending on which sever to
	 *            connect to.
	 * @param clientSecret
	 *            This is the client secret ID for communicating with SSO. The
	 *            actual value will differ depending on which sever to connect
	 *            to.
	 * @param acmCallback
	 *            This will be used once the Activity result has been receive in
	 *            order to verify the results.
	 * @param exceptionCallback
	 *            This will be used to handle exception caught by the library.
	 */
	public void signin(String clientId, String clientSecret, boolean isForce,
			AccountManagerCallback<Bundle> acmCallback, CompanionUtilSigninExceptionCallback exceptionCallback) {
		boolean isSubmit = false;
		AccountManagerFuture<Bundle> future = null;

		try {
			// Any pending request is cancelled first so that mFuture tracks at most one
			// outstanding sign-in.
			cancel();

			setExtraQueries(isForce);

			future = getSsoClientManager().signIn(isForce, this.mActivity, clientId, clientSecret, this.mScope,
					this.mRedirectUri, this.mServiceEntity, this.mExtraQueries, acmCallback, null);
			if (future == null) {
				return;
			}

			isSubmit = true;

		} catch (InvalidInstanceException e) {
			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			updateInstance();
			// A stale SsoClientManager is replaced and the same call is made again with the same
			// arguments. Each new InvalidInstanceException leads to another refresh and retry.
			signin(clientId, clientSecret, isForce, acmCallback, exceptionCallback);
		} catch (Exception e) {
			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
		} finally {
			// mFuture is replaced only after signIn returned a non-null future. On an exception or
			// a null future, mFuture stays null from the cancel() at the top.
			if (isSubmit) {
				mFuture = future;
			}
		}
	}

	public void signin(String clientId, String clientSecret,
			AccountManagerCallback<Bundle> acmCallback, CompanionUtilSigninExceptionCallback exceptionCallback) {
		signin(clientId, clientSecret, false, acmCallback, exceptionCallback);
	}

	public void signinWithNoDisplay(String clientId, String clientSecret, boolean isForce,
			AccountManagerCallback<Bundle> acmCallback, CompanionUtilSigninExceptionCallback exceptionCallback) {
		boolean isSubmit = false;
		AccountManagerFuture<Bundle> future = null;

		try {
			cancel();

			setExtraQueries(isForce);

			// A null activity is passed here, so the request starts without an activity to present
			// a screen from.
			future = getSsoClientManager().signIn(isForce, null, clientId, clientSecret, this.mScope, this.mRedirectUri,
					this.mServiceEntity, this.mExtraQueries, acmCallback, null);
			if (future == null) {
				return;
			}

			isSubmit = true;

		} catch (InvalidInstanceException e) {
			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			updateInstance();
			signinWithNoDisplay(clientId, clientSecret, isForce, acmCallback, exceptionCallback);
		} catch (Exception e) {
			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
		} finally {
			if (isSubmit) {
				mFuture = future;
			}
		}
	}

	public void signinWithNoDisplay(String clientId, String clientSecret,
			AccountManagerCallback<Bundle> acmCallback, CompanionUtilSigninExceptionCallback exceptionCallback) {
		signinWithNoDisplay(clientId, clientSecret, false, acmCallback, exceptionCallback);
	}
	
	/**
	 * Will fire the sign-in flow.(A method of signing in with another account)
	 * 
	 * @param clientId
	 *            This is the client ID for communicating with SSO.
	 *            The actual value will differ depending on which sever to
	 *            connect to.
	 * @param clientSecret
	 *            This is the client secret ID for communicating with SSO. The
	 *            actual value will differ depending on which sever to connect
	 *            to.
	 * @param acmCallback
	 *            This will be used once the Activity result has been receive in
	 *            order to verify the results.
	 * @param exceptionCallback
	 *            This will be used to handle exception caught by the library.
	 */
	public void signinWithAnotherUser(String clientId, String clientSecret,
			AccountManagerCallback<Bundle> acmCallback, CompanionUtilSigninExceptionCallback exceptionCallback) {
		boolean isSubmit = false;
		AccountManagerFuture<Bundle> future = null;

		try {
			cancel();

			// Clears the extra queries before the request; no force flag applies to this flow.
			setExtraQueries();

			// The current account is signed out before signInAsAnotherAccount starts. The sign-out
			// result only reaches the log and does not hold up this call.
			signout(clientId);

			future = getSsoClientManager().signInAsAnotherAccount(this.mActivity, clientId, clientSecret,
					this.mScope, this.mRedirectUri, this.mServiceEntity, this.mExtraQueries, acmCallback, null);
			if (future == null) {
				return;
			}

			isSubmit = true;

		} catch (InvalidInstanceException e) {
			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			updateInstance();
			signinWithAnotherUser(clientId, clientSecret, acmCallback, exceptionCallback);
		} catch (Exception e) {
			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
			exceptionCallback.callbackCall(e);
		} finally {
			if (isSubmit) {
				mFuture = future;
			}
		}
	}

	/**
	 * A method of logging off
	 * 
	 * @param clientId
	 *            Authorizing ID given to an application by the PlayStation Network account management server
	 */
	private void signout(String clientId) {
		try {
			// A null activity is passed, so the sign-out starts without an activity to present a
			// screen from. The callback only logs the outcome.
			getSsoClientManager().signOut(null, clientId, this.mRedirectUri, new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					try {
						Boolean result = future.getResult();
						if (result.booleanValue()) {
							CompanionUtilLogUtil.d(TAG, "SignOut result: Succeeded.");
						} else {
							CompanionUtilLogUtil.d(TAG, "SignOut result: Failed.");
						}
					} catch (OperationCanceledException e) {
						CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
					} catch (AuthenticatorException e) {
						CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
					} catch (IOException e) {
						CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
					}
				}
			}, null);
		} catch (InvalidInstanceException e) {
			CompanionUtilLogUtil.w(TAG, e.getClass() + ":" + e.getMessage());
			// The same refresh-and-retry pattern as signin. Other exceptions are only logged, and
			// the caller continues with sign-in.
			updateInstance();
			signout(clientId);
		} catch (Exception e) {
			CompanionUtilLogUtil.e(TAG, e.getClass() + ":" + e.getMessage());
		}
	}

	/**
	 * Wrapper function of an API of the OAuthClient. ： Plese refer to API
	 * document. ： ClearSsoClientCache.
	 */
	public static boolean clearSsoClientCache(Context context) {
		return SsoClientManager.clearSsoClientCache(context);
	}

	/**
	 * Wrapper function of an API of the OAuthClient. ： Plese refer to API
	 * document. ： DefaultScope.
	 */
	public String getDefaultScope(boolean isSystemCompanion) {
		if (isSystemCompanion) {
			return SCOPE_SCE_APP;
		} else {
			return SCOPE_CLIENT_APP;
		}
	}

	/**
	 * Wrapper function of an API of the OAuthClient. ： Plese refer to API
	 * document. ： SsoType.
	 */
	public SsoType getSsoType() {
		if (mSsoClientManager != null) {
			return getSsoClientManager().getSsoType();
		} else {
			// With no manager, WEB_BROWSER is reported, the same type every spec list includes.
			return SsoType.WEB_BROWSER;
		}
	}

	/**
	 * Wrapper function of an API of the OAuthClient. ： Plese refer to API
	 * document. ： Duid.
	 */
	public String getDuid(Context context) {
		if (mSsoClientManager != null) {
			return getSsoClientManager().getDuid();
		} else {
			return null;
		}
	}

	/**
	 * this is OAuthClient verify Response Bundle.
	 */
	public static boolean verifyResponseBundle(Bundle options) {
		boolean result = false;

		if (options != null) {
			// Only the presence of this key is checked; its value is not inspected.
			String code = options.getString("pl1", null);
			if (code != null) {
				result = true;
			}
		}

		return result;
	}

	/** Scopes requested at sign-in. */
	private static final String SCOPE_CLIENT_APP = "psn:clientapp";
	private static final String SCOPE_SCE_APP = "psn:sceapp"
			+ ",user:account.get"
			+ ",user:account.settings.privacy.get"
			+ ",user:account.settings.privacy.update"
			+ ",user:account.realName.get"
			+ ",user:account.realName.update"
			+ ",kamaji:get_account_hash";

	/** Redirect URI scheme, appended to the package name. */
	private static final String REDIRECT_SCHEME = "scecompcall://redirect";

	/**
	 * Add scope to mScope
	 */
	private String addScope(String defaultScope, String delimiter) {
		String newScope = defaultScope;

		CompanionUtilStoreInitialInfo store = CompanionUtilStoreInitialInfo.getInstance();

		String addScope = store.getScope();
		if (addScope != null && !addScope.isEmpty()) {
			// Commas in the stored extra scope are replaced by the delimiter. With "," as used in
			// setup, the text stays unchanged. For example, "psn:clientapp" plus extra "a,b" gives
			// "psn:clientapp,a,b".
			addScope = addScope.replaceAll(",", delimiter);
			newScope = newScope + delimiter + addScope;
		}
		return newScope;
	}

	/**
	 * Set the NP environment by name.
	 */
	private void setEnv() {
		if (mSsoClientManager != null) {
			if (false == getSsoClientManager().setEnv(this.mNpName)) {
				CompanionUtilLogUtil.e(TAG, "setEnv is failed:" + mNpName);
			}
		}
	}

	/**
	 * Clears the extra queries.
	 */
	private void setExtraQueries() {
		mExtraQueries = null;
	}

	/**
	 * Clears the extra queries.
	 */
	private void setExtraQueries(boolean isForce) {
		mExtraQueries = null;
	}

	/**
	 * Keeps the arguments given to initialize() so the manager can be rebuilt later by
	 * changeSsoTypes and updateInstance.
	 */
	private class Initialize {

		public Context context;

		public OnExternalSsoEventListener listener;

		public Handler handler;

		public int useSsoTypes;

		public Initialize(Context context, OnExternalSsoEventListener listener, Handler handler, int useSsoTypes) {
			this.context = context;
			this.listener = listener;
			this.handler = handler;
			this.useSsoTypes = useSsoTypes;
		}

		public void setUseSsoTypes(int useSsoTypes) {
			this.useSsoTypes = useSsoTypes;
		}

		public List<SsoSpec> getUseSsoSpec() {
			List<SsoSpec> ssoSpecs = new ArrayList<SsoSpec>();
			// SSO_SERVICE mode lists the service first and the browser second. Any unknown value
			// falls back to browser only.
			switch (this.useSsoTypes) {
				case USE_SSO_TYPE_SSO_SERVICE:
					ssoSpecs.add(new SsoSpec(SsoType.SSO_SERVICE));
					ssoSpecs.add(new SsoSpec(SsoType.WEB_BROWSER));
					break;
				case USE_SSO_TYPE_WEB_BROWSER:
				default:
					ssoSpecs.add(new SsoSpec(SsoType.WEB_BROWSER));
					break;
			}
			return ssoSpecs;
		}

	}

	/**
	 * Response handler that parses the token endpoint response into a
	 * {@link CompanionUtilOAuthToken}.
	 * 
	 * @see CompanionUtilOAuthToken
	 */
	public class TokenResponseHandler implements org.apache.http.client.ResponseHandler<CompanionUtilOAuthToken> {

		private static final String TAG = "TokenResponseHandler";


		@Override
		public CompanionUtilOAuthToken handleResponse(HttpResponse response) throws ClientProtocolException,
				IOException {
			if (response == null) {
				throw new NullPointerException("response is null");
			}

			// The switch folds the status to its hundreds bucket, so 404 becomes 400 and 503
			// becomes 500; each bucket is matched by the first constant of its class (100, 200,
			// 300, 400, 500).
			int statusCode = response.getStatusLine().getStatusCode();
			HttpEntity responseEntity = response.getEntity();
			String contentCharset = HTTP.UTF_8;
			// The body is read before the switch because every branch, success or error, needs its
			// text, and the entity can be read only once.
			String responseJSON = EntityUtils.toString(responseEntity, contentCharset);
			String receivedText = response.getStatusLine().toString();

			// status code category
			switch (statusCode / 100 * 100) {
				case HttpStatus.SC_CONTINUE:
					// handle 1xx
					throw parseErrorFromResponse(statusCode, receivedText, responseJSON);
				case HttpStatus.SC_OK:
					// handle 2xx
					CompanionUtilLogUtil.v(TAG, "got response successfully");
					return this.parseTokenFromResponse(responseJSON);
				case HttpStatus.SC_MULTIPLE_CHOICES:
					// handle 3xx
					throw parseErrorFromResponse(statusCode, receivedText, responseJSON);
				case HttpStatus.SC_BAD_REQUEST:
					// handle 4xx
					throw parseErrorFromResponse(statusCode, receivedText, responseJSON);
				case HttpStatus.SC_INTERNAL_SERVER_ERROR:
					// handle 5xx
					throw parseErrorFromResponse(statusCode, receivedText, responseJSON);
				// Only codes outside 100–599 reach this branch. They raise a plain
				// HttpResponseException rather than the sign-in exception.
				default:
					String errorMsg = receivedText + ": " + responseJSON;
					CompanionUtilLogUtil.w(TAG, "TokenReponseHandler error:" + errorMsg);
					throw new HttpResponseException(statusCode, "unexpected response: " + errorMsg);
			}// end switch

		}

		/**
		 * Parses the token from the JSON body; returns null if it can't be parsed.
		 */
		private CompanionUtilOAuthToken parseTokenFromResponse(String responseJSON) {
			try {
				JSONObject json = new JSONObject(responseJSON);
				CompanionUtilOAuthToken token = new CompanionUtilOAuthToken();
				token.accessToken = json.getString("access_token");
				// refresh_token is optional. Its absence is logged, and refreshToken keeps the
				// value set by the token's constructor.
				try { // refresh_token isn't always included.
					token.refreshToken = json.getString("refresh_token");
				} catch (JSONException jsone) { // if there's no refresh_token
					CompanionUtilLogUtil.i(TAG, "refreshToken JSONException, maybe no refresh_token TAG" + jsone);
				}
				// These fields are required. A missing one ends parsing, and the method returns
				// null instead of throwing.
				token.tokenType = json.getString("token_type");
				token.expiresIn = json.getString("expires_in");
				token.scope = json.getString("scope");
				return token;
			} catch (JSONException jse) {
				CompanionUtilLogUtil.w(TAG, "something went wrong while parsing json:" + jse);
			}
			// Callers of handleResponse can receive null on a 2xx response whose body does not
			// parse.
			return null;
		}

		/**
		 * Builds the sign-in exception from an error response.
		 */
		private CompanionUtilHttpResponseSigninException parseErrorFromResponse(int statusCode, String receivedText,
				String responseJSON) {
			// The status line and the raw body are kept in the message for both outcomes, so the
			// server text is not lost.
			String errorMsg = receivedText + ": " + responseJSON;
			try {
				JSONObject json = new JSONObject(responseJSON);
				// error_code is read as a string and converted to an int. A body without it falls
				// back to the exception that carries only the status code.
				int errorCode = Integer.parseInt(json.getString("error_code"));
				return new CompanionUtilHttpResponseSigninException(statusCode, errorCode, "unexpected response: "
						+ errorMsg);
			} catch (JSONException jse) {
				CompanionUtilLogUtil.w(TAG, "JSONException:" + jse);
				CompanionUtilLogUtil.w(TAG, "TokenReponseHandler error:" + errorMsg);
				return new CompanionUtilHttpResponseSigninException(statusCode, "unexpected response: " + errorMsg);
			}
		}
	}// end TokenResponseHandler

}
