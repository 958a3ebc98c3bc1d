/*
 * Runs the sign-in dialog's progress animation and token flow. On resume a delayed handler message
 * calls rotateProgressImage, and each call posts the next message, so the rotation repeats until
 * pause or destroy removes the pending message. AccessTokenLoadTask trades an authorization code
 * for a token, and AccessTokenRefreshTask trades a refresh token; either can hand off to
 * AccountLoadTask, which reads the access token from mOAuthToken, so a token must be set before
 * that task runs. On success the token and account go into singleton stores, the refresh token is
 * saved, and the activity finishes with RESULT_OK; failures go to onErrorOccurred. WebApi builds
 * the form POSTs to the token endpoint.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralverio.companionutil.web.CompanionUtilAccount;
import com.ralverio.companionutil.web.CompanionUtilAccountClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthClient;
import com.ralverio.companionutil.web.CompanionUtilOAuthToken;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

import org.apache.http.client.ClientProtocolException;

/**
 * <p>
 * Activity to display a dialog in SignIn process.
 * <p>
 * <p>
 * This class provides only CompanionUtil module internally.
 */
public class CompanionUtilSigninActivity extends
        CompanionUtilSigninBaseActivity {

    private static final String TAG = CompanionUtilSigninActivity.class
            .getSimpleName();

    private static final int MSG_PROGRESS_TIMER = 1;

    private MyHandler mHandler;

    public CompanionUtilSigninActivity() {
        // Created in the constructor so the handler exists before onResume posts the first timer
        // message.
        mHandler = new MyHandler(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CompanionUtilLogUtil.v(TAG, "onCreate called");
        // The flag is set before the base class's onCreate runs, so anything that code reads
        // already sees false.
        CompanionUtilStoreInitialInfo.getInstance()
                .setSigninBackground(false);
        super.onCreate(savedInstanceState);

        updateView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        CompanionUtilLogUtil.d(TAG, "onConfigurationChanged");
        // Calling setContentView again rebuilds the layout under the new configuration; the views
        // from before are replaced.
        updateView();
    }

    private void updateView() {

        setContentView(R_layout("com_ralverio_companionutil_layout_activity_signin"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending message breaks the rotation chain while paused; onResume starts a
        // new chain with a fresh message.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    @Override
    protected void onResume() {
        CompanionUtilLogUtil.v(TAG, "onResume called");
        super.onResume();
        // Starts the timer chain: after PROGRESS_TIMER milliseconds the handler calls
        // rotateProgressImage, which posts the next message.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    @Override
    protected void onDestroy() {
        CompanionUtilLogUtil.v(TAG, "onDestroy called");
        super.onDestroy();
        // Clears any pending message so no timer tick is queued after destroy.
        mHandler.removeMessages(MSG_PROGRESS_TIMER);
    }

    /**
     * Click listener of the cancel button.
     */
    public void onButtonCancelClick(View v) {
        CompanionUtilLogUtil.d(TAG, "onButtonCancelClick");
        // Unlike finishWithResult, this passes 0 as the third argument instead of the PSN error
        // set so far.
        finishResult(Activity.RESULT_CANCELED, 0, 0);
    }

    @Override
    protected void rotateProgressImage() {
        super.rotateProgressImage();
        // Re-posting here turns the single delayed message into a repeating timer; removeMessages
        // is the only thing that stops it.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PROGRESS_TIMER), PROGRESS_TIMER);
    }

    class AccessTokenLoadTask extends
            AsyncTask<String, Void, CompanionUtilOAuthToken> {

        private final static String TAG = "AccessTokenLoadTask";

        @Override
        protected CompanionUtilOAuthToken doInBackground(String... params) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            CompanionUtilOAuthToken result = null;
            // With null params no request is made, the result stays null, and onPostExecute shows
            // the sign-in error.
            if (params != null) {
                String authCode = params[0];
                try {
                    CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
                    // ClientProtocolException is a subclass of IOException, so it is caught first
                    // for its own log line; either way the result stays null to signal failure.
                    result = getWebApi().getTokenFromAuthorizationCode(authCode, initialInfo.getClientId(), initialInfo.getClientSecret());
                } catch (ClientProtocolException e) {
                    CompanionUtilLogUtil.w(TAG, "failed to request:" + e);
                } catch (IOException e) {
                    CompanionUtilLogUtil.w(TAG, "IOException:" + e);
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        protected void onPostExecute(CompanionUtilOAuthToken oauthToken) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + oauthToken);

            if (oauthToken == null) {
                showSigninError();
            } else {
                // The token must be stored before the account task starts, because AccountLoadTask
                // reads getOAuthToken().accessToken in the background.
                setOAuthToken(oauthToken);
                setAccountLoadTask(new AccountLoadTask());
                getAccountLoadTask().execute();
            }
        }
    }

    class AccessTokenRefreshTask extends
            AsyncTask<String, Void, CompanionUtilOAuthToken> {

        private final static String TAG = "AccessTokenRefreshTask";

        @Override
        protected CompanionUtilOAuthToken doInBackground(String... params) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            CompanionUtilOAuthToken oauthToken = null;
            if (params != null) {
                String refreshToken = params[0];
                try {
                    CompanionUtilStoreInitialInfo initialInfo = CompanionUtilStoreInitialInfo.getInstance();
                    oauthToken = getWebApi().getTokenFromRefreshToken(refreshToken, initialInfo.getClientId(), initialInfo.getClientSecret());
                } catch (ClientProtocolException e) {
                    CompanionUtilLogUtil.w(TAG, "failed to request:" + e);
                } catch (IOException e) {
                    CompanionUtilLogUtil.w(TAG, "IOException:" + e);
                }
            }
            return oauthToken;
        }

        @Override
        protected void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        protected void onPostExecute(CompanionUtilOAuthToken oauthToken) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + oauthToken);

            if (oauthToken != null) {
                setOAuthToken(oauthToken);
                CompanionUtilStoreAccount account = CompanionUtilStoreAccount.getInstance();
                // When an account id is already stored, the account fetch is skipped: the new
                // token is stored, its refresh token is saved, and the activity finishes with
                // RESULT_OK.
                if (account.getAccountId() != null) {
                    CompanionUtilStoreToken store = CompanionUtilStoreToken.getInstance();
                    store.setToken(getOAuthToken());
                    CompanionUtilTokenUtil refreshTokenUtil = new CompanionUtilTokenUtil(CompanionUtilSigninActivity.this);
                    refreshTokenUtil.saveRefreshToken(store.getRefreshToken());
                    finishWithResult(Activity.RESULT_OK, 0);
                } else {
                    setAccountLoadTask(new AccountLoadTask());
                    getAccountLoadTask().execute();
                }
            } else {
                // A failed refresh does not show an error; it starts the full sign-in through the
                // OAuth client with the same client id and secret.
                getWebApi().doSigninProcess(CompanionUtilStoreInitialInfo.getInstance().getClientId(),
                        CompanionUtilStoreInitialInfo.getInstance().getClientSecret());
            }
        }
    }

    class AccountLoadTask extends
            AsyncTask<Void, Void, CompanionUtilAccount> {

        private final static String TAG = "AccountLoadTask";

        @Override
        protected CompanionUtilAccount doInBackground(Void... params) {
            CompanionUtilLogUtil.i(TAG, "doInBackground");

            CompanionUtilAccount account = null;
            try {
                // Relies on setOAuthToken having been called first, which both token tasks do
                // before executing this task.
                account = getAccountApi().getAccount(getOAuthToken().accessToken);
            } catch (ClientProtocolException e) {
                CompanionUtilLogUtil.w(TAG, "failed to request:" + e);
            } catch (IOException e) {
                CompanionUtilLogUtil.w(TAG, "IOException:" + e);
            }
            return account;
        }

        @Override
        protected void onCancelled() {
            CompanionUtilLogUtil.i(TAG, "onCancelled");
        }

        @Override
        protected void onPostExecute(CompanionUtilAccount account) {
            CompanionUtilLogUtil.i(TAG, "onPostExecute:" + account);

            if (account == null) {
                showSigninError();
            } else {
                CompanionUtilStoreToken storeToken = CompanionUtilStoreToken.getInstance();
                CompanionUtilStoreAccount storeAccount = CompanionUtilStoreAccount.getInstance();
                // The mismatch check runs only when an id is stored; with no stored id any fetched
                // account is accepted.
                if (storeAccount.getAccountId() != null && !storeAccount.getAccountId().equals(account.mAccountId)) {
                    // Signed in with a different account than the stored one
                    setErrorCode(262);
                    showAccountMismatch();
                } else {
                    // The token is stored first so that getRefreshToken on the next line reads the
                    // refresh token from the new token.
                    storeToken.setToken(getOAuthToken());
                    storeAccount.setAccount(account);
                    CompanionUtilTokenUtil refreshTokenUtil = new CompanionUtilTokenUtil(CompanionUtilSigninActivity.this);
                    refreshTokenUtil.saveRefreshToken(storeToken.getRefreshToken());
                    finishWithResult(Activity.RESULT_OK, 0);
                }
            }
        }
    }

    /**
     * Static with a weak reference, so queued messages don't keep the activity alive; if it is
     * gone, the message is dropped.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<CompanionUtilSigninActivity> mActivity;

        private MyHandler(CompanionUtilSigninActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompanionUtilSigninActivity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_PROGRESS_TIMER:
                        activity.rotateProgressImage();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shared between the token tasks and the account task; it is set only by setOAuthToken.
     */
    private CompanionUtilOAuthToken mOAuthToken;

    /**
     * Stays null until account loading begins; the cancel and click listeners pick their error
     * detail from whether it is null.
     */
    private AccountLoadTask mAccountLoadTask;

    void setOAuthToken(CompanionUtilOAuthToken oauthToken) {
        mOAuthToken = oauthToken;
    }

    CompanionUtilOAuthToken getOAuthToken() {
        return mOAuthToken;
    }

    void setAccountLoadTask(AccountLoadTask accountLoadTask) {
        mAccountLoadTask = accountLoadTask;
    }

    AccountLoadTask getAccountLoadTask() {
        return mAccountLoadTask;
    }

    /**
     * Finishes with the given result and detail, and the PSN error set so far.
     */
    void finishWithResult(int result, int detail) {
        // For example, after an account mismatch setErrorCode(262) has stored 262, so finishResult
        // receives result, detail and 262.
        finishResult(result, detail, getPsnError());
    }

    void showSigninError() {
        // Both this and showAccountMismatch call onErrorOccurred; the mismatch case differs only
        // in the error code set beforehand.
        onErrorOccurred();
    }

    void showAccountMismatch() {
        onErrorOccurred();
    }

    void setErrorCode(int errorCode) {
        setPsnError(errorCode);
    }

    CompanionUtilAccountClient getAccountApi() {
        // A new client is built on each call, for the NP name that CompanionUtilNpConfig returns
        // for this activity.
        return new CompanionUtilAccountClient(new CompanionUtilNpConfig().getNpName(this));
    }

    WebApi getWebApi() {
        // A new WebApi is returned on each call; it holds no fields of its own, so instances are
        // interchangeable.
        return new WebApi();
    }

    /**
     * The token endpoint of the NP environment (TOKEN_PATH, a form POST), and the sign-in through
     * the SSO library.
     */
    class WebApi {
        static final String TOKEN_PATH = "/v1/oauth/token";

        CompanionUtilOAuthToken getTokenFromAuthorizationCode(String code, String clientId, String clientSecret) throws IOException {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            // For a code "abc" the form becomes grant_type=authorization_code and code=abc, and
            // requestToken then appends the client id and secret.
            form.add(new BasicNameValuePair("grant_type", "authorization_code"));
            form.add(new BasicNameValuePair("code", code));
            return requestToken(form, clientId, clientSecret);
        }

        CompanionUtilOAuthToken getTokenFromRefreshToken(String refreshToken, String clientId, String clientSecret) throws IOException {
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            form.add(new BasicNameValuePair("grant_type", "refresh_token"));
            form.add(new BasicNameValuePair("refresh_token", refreshToken));
            return requestToken(form, clientId, clientSecret);
        }

        void doSigninProcess(String clientId, String clientSecret) {
            // The mode is set to OAUTH before sign-in starts, using the base activity's success
            // and exception callbacks.
            mMode = Mode.OAUTH;
            mOAuthClient.signin(clientId, clientSecret, mSigninCallback, mSigninExceptionCallback);
        }

        private CompanionUtilOAuthToken requestToken(List<NameValuePair> form, String clientId, String clientSecret) throws IOException {
            // The caller's list is changed in place; the client credentials are appended after the
            // grant fields.
            form.add(new BasicNameValuePair("client_id", clientId));
            form.add(new BasicNameValuePair("client_secret", clientSecret));
            // The URL is the "auth" server URL for the configured NP name with TOKEN_PATH
            // appended.
            HttpPost request = new HttpPost(CompanionUtilNpConfig.getServerUrl(
                    new CompanionUtilNpConfig().getNpName(CompanionUtilSigninActivity.this), "auth") + TOKEN_PATH);
            // The form is URL-encoded as UTF-8 and sent as the request body.
            request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
            CloseableHttpClient client = HttpClients.createDefault();
            try {
                // TokenResponseHandler is an inner class of the OAuth client singleton, so it is
                // created through that instance; execute returns whatever the handler builds from
                // the response.
                return client.execute(request, CompanionUtilOAuthClient.INSTANCE.new TokenResponseHandler());
            } finally {
                // The client is closed in finally even if execute throws; the exception still
                // reaches the calling task's catch blocks.
                client.close();
            }
        }
    }
}
