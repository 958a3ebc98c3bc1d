/*
 * Connects an Android activity to a CompanionUtilManager and hands each outcome to native code.
 * onCreate builds the manager and binds its service, and the host activity forwards its
 * onActivityResult calls here, where each known request code becomes a Bundle passed to
 * CDAndroidNativeCalls.deliverBundle. Sign-in, connect-and-start and disconnect are started
 * through thin wrappers; connect uses the title ID list built by clearTitleIdList and
 * addToTitleIdList. A friend-list fetch runs on a GetFriendsTask whose status and JSON result
 * callers poll; those values and the current task are shared under mLock between the calling
 * thread and the task callbacks. Call onCreate first, since most other methods dereference the
 * manager or the list it creates.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilNotSigninException;
import com.ralverio.companionutil.CompanionUtilServerData;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.CompanionUtilWebApiException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CDSonyCompGlue {

    private static final boolean DEBUG = false;
    private static final String TAG = CDSonyCompGlue.class.getSimpleName();

    /**
     * Keeps the client ID, secret and server choice for the REQUEST_BIND_SERVICE branch of
     * onActivityResult, which passes them to setInitialInfo. The manager is given
     * REQUEST_CODE_OFFSET, the same offset the REQUEST_* constants matched in onActivityResult are
     * built from.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState, boolean useDebugServer, String clientID, String clientSecret ) {
        mActivity = activity;
        mUseDebugServer = useDebugServer;
        mClientID = clientID;
        mClientSecret = clientSecret;
        mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);
        mHandler = new MyHandler(mActivity);

        // The initial info is only set in the bind-service branch of onActivityResult, so signin
        // fails with CompanionUtilInitialInfoException until that branch has run.
        mCompanionManager.bindService(mActivity, mHandler);

        mTitleIdList = new ArrayList<String>();
    }

    /**
     * Disconnect and unbind sit in separate try blocks, so a CompanionUtilException from
     * disconnect still lets the service be unbound; failures are only printed.
     */
    public void onDestroy() {
        try {
            mCompanionManager.disconnect();
        } catch (CompanionUtilException e) {
            e.printStackTrace();
        }

        try {
            mCompanionManager.unbindService();
        } catch (CompanionUtilException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each handled branch starts its Bundle with requestCode and sends it through
     * deliverBundle(52, ...), so the receiver tells the results apart by that key. A request code
     * that matches no case delivers nothing.
     */
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent responseData) {

        Object result;
        Bundle resultBundle = new Bundle();

        switch (requestCode) {

            // Sign-in.
            case REQUEST_SIGNIN: {

                // getResult returns Object; this cast expects CompanionUtilSigninData for the
                // sign-in code.
                CompanionUtilSigninData signinData = (CompanionUtilSigninData) mCompanionManager.getResult(
                        requestCode, responseCode, responseData);

                resultBundle.putInt("requestCode", requestCode);

                // When not signed in, empty strings are sent rather than leaving the keys out, so
                // onlineID and accessToken are present in every sign-in bundle; the error pair is
                // sent in both cases.
                if (mCompanionManager.isSignin()) {
                    resultBundle.putString("onlineID", mCompanionManager.getOnlineId());
                    resultBundle.putString("accessToken", mCompanionManager.getAccessToken());

                } else {
                    resultBundle.putString("onlineID", "");
                    resultBundle.putString("accessToken", "");
                }

                resultBundle.putInt("errorCode", signinData.getError());
                resultBundle.putInt("detailErrorCode", signinData.getDetailError());

                CDAndroidNativeCalls.deliverBundle(52, resultBundle);
                break;
            }

            // Sign-in as another user.
            case REQUEST_SIGNIN_AS_ANOTHER_USER: {
                // Same bundle layout as plain sign-in; the receiver can only tell the two apart by
                // requestCode.
                CompanionUtilSigninData signinData = (CompanionUtilSigninData) mCompanionManager.getResult(
                        requestCode, responseCode, responseData);

                resultBundle.putInt("requestCode", requestCode);

                if (mCompanionManager.isSignin()) {
                    resultBundle.putString("onlineID", mCompanionManager.getOnlineId());
                    resultBundle.putString("accessToken", mCompanionManager.getAccessToken());

                } else {
                    resultBundle.putString("onlineID", "");
                    resultBundle.putString("accessToken", "");
                }

                resultBundle.putInt("errorCode", signinData.getError());
                resultBundle.putInt("detailErrorCode", signinData.getDetailError());

                CDAndroidNativeCalls.deliverBundle(52, resultBundle);

                break;
            }

            // Bind service.
            case REQUEST_BIND_SERVICE: {
                // The manager result is unboxed to int; only a result of -1 goes on to set the
                // initial info and adds the initialInfoSet key.
                result = mCompanionManager.getResult(requestCode, responseCode, responseData);
                resultBundle.putInt("requestCode", requestCode);
                resultBundle.putInt("managerResult", (int)result);

                if ((int)result == -1) {
                    boolean initialInfoSet = false;
                    try {

                        CompanionUtilInitialInfo info = new CompanionUtilInitialInfo();
                        info.setClientId(mClientID);
                        info.setClientSecret(mClientSecret);
                        // Example: mUseDebugServer true gives setServer(1), false gives
                        // setServer(0).
                        if (mUseDebugServer) {
                            info.setServer(1);
                        } else {
                            info.setServer(0);
                        }

                        mCompanionManager.setInitialInfo(info);
                        initialInfoSet = true;

                    } catch (CompanionUtilInitialInfoException e) {
                        Log.e(TAG, "setInitailInfo() already called");
                    } catch (CompanionUtilException e) {
                        e.printStackTrace();
                    }
                    // True only if setInitialInfo returned without throwing; either caught
                    // exception, including the one logged as an earlier call, leaves it false.
                    resultBundle.putBoolean("initialInfoSet", initialInfoSet);
                }

                CDAndroidNativeCalls.deliverBundle(52, resultBundle);
                break;
            }

            // Unbind service.
            case REQUEST_UNBIND_SERVICE: {
                result = mCompanionManager.getResult(requestCode, responseCode, responseData);
                resultBundle.putInt("requestCode", requestCode);
                resultBundle.putInt("managerResult", (int)result);

                CDAndroidNativeCalls.deliverBundle(52, resultBundle);
                break;
            }

            // Connect Server and Start game.
            case REQUEST_CONNECT_AND_START_GAME: {
                // Server details are added only when errorCode is -1; otherwise just errorCode and
                // detailErrorCode are sent, so the receiver must check errorCode before reading ip
                // or name.
                CompanionUtilServerData serverData = (CompanionUtilServerData)mCompanionManager.getResult(
                        requestCode, responseCode, responseData);
                resultBundle.putInt("requestCode", requestCode);

                int errorCode = serverData.getError();
                resultBundle.putInt("errorCode", errorCode);
                resultBundle.putInt("detailErrorCode", serverData.getDetailError());
                if (errorCode == -1) {
                    resultBundle.putString("ip", serverData.getIpAddress());
                    resultBundle.putString("name", serverData.getName());
                    resultBundle.putString("runningAppName", serverData.getRunningAppName());
                    resultBundle.putString("connectableGameNpTitleId", serverData.getConnectableGameNpTitleId());
                    resultBundle.putBoolean("isConnectableGame", serverData.isConnectableGame());
                }

                CDAndroidNativeCalls.deliverBundle(52, resultBundle);
                break;
            }

            // Disconnect.
            case REQUEST_DISCONNECT: {
                result = mCompanionManager.getResult(requestCode, responseCode, responseData);
                resultBundle.putInt("requestCode", requestCode);
                resultBundle.putInt("managerResult", (int)result);

                CDAndroidNativeCalls.deliverBundle(52, resultBundle);
                break;
            }

        }
    }

    public boolean isSignedIn() {

        return mCompanionManager.isSignin();
    }

    /**
     * Returns true only when the call did not throw; the sign-in data itself is read in the
     * REQUEST_SIGNIN branch of onActivityResult. A CompanionUtilInitialInfoException is logged as
     * the initial info not having been set.
     */
    public boolean signin() {

        boolean ret = false;
        try {
            mCompanionManager.signin();
            ret = true;

        } catch (CompanionUtilInitialInfoException e) {
            Log.e(TAG, "setInitailInfo() not called");
        } catch (CompanionUtilException e) {
            e.printStackTrace();

        }

        return ret;
    }

    /**
     * Same pattern as signin, with the result read in the REQUEST_SIGNIN_AS_ANOTHER_USER branch.
     */
    public boolean signinAsAnotherUser() {

        boolean ret = false;

        try {
            mCompanionManager.signinAsAnotherUser();
            ret = true;

        } catch (CompanionUtilInitialInfoException e) {
            Log.e(TAG, "setInitailInfo() not called");
        } catch (CompanionUtilException e) {
            e.printStackTrace();

        }

        return ret;
    }

    public void clearTitleIdList() {
        mTitleIdList.clear();
    }

    /**
     * Entries build up until clearTitleIdList; duplicates and nulls are kept as given.
     */
    public void addToTitleIdList( String titleId ) {
        mTitleIdList.add(titleId);
    }

    public void connectAndStartGame() {

        // Uses whatever titles were added since the last clear; the returned server data is read
        // in the REQUEST_CONNECT_AND_START_GAME branch of onActivityResult.
        mCompanionManager.connectAndStartGame(mTitleIdList);
    }

    public void disconnect() {

        mCompanionManager.disconnect();
    }

    /**
     * A running fetch is cancelled on the manager and on the task before a new one replaces it,
     * all under mLock, so the old task's callbacks see a different mFriendsTask and leave it
     * alone. The new task runs with no argument, so doInBackground does not wait.
     */
    public void getFriends() {
        synchronized( mLock ) {
            if (mFriendsTask != null) {
                mCompanionManager.psnWebApiCancelRequest();
                mFriendsTask.cancel(true);
            }

            mFriendAsyncStatus = ASYNC_STATUS_PENDING;
            mFriendsTask = new GetFriendsTask();
            mFriendsTask.execute();
        }
    }

    /**
     * Returns one of the ASYNC_STATUS_* values: NONE before the first fetch or after
     * resetFriendsAsyncStatus, PENDING while a fetch or retry is outstanding.
     */
    public int getFriendsAsyncStatus() {
        synchronized(mLock) {
            return mFriendAsyncStatus;
        }
    }

    /**
     * Holds the last successful body; nothing here sets it back to null on failure or on a new
     * fetch, so read it only when the status is SUCCESS.
     */
    public String getFriendsRespondJSON() {
        synchronized(mLock) {
            return mFriendsResponseJSON;
        }

    }

    /**
     * Returns the status to NONE so a later poll does not see an older SUCCESS or FAILED.
     */
    public void resetFriendsAsyncStatus() {
        synchronized( mLock ) {
            mFriendAsyncStatus = ASYNC_STATUS_NONE;
        }

    }

    /**
     * Passed to bindService; it holds the activity through a WeakReference so it does not keep a
     * finished activity reachable, and returns early once the activity is gone.
     */
    private static class MyHandler extends Handler {

        protected final WeakReference<Activity> mActivity;

        public MyHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                default:
                    break;
            }
        }
    }

    private Activity mActivity;
    private boolean mUseDebugServer;
    private CompanionUtilManager mCompanionManager;
    private MyHandler mHandler;
    private String mClientID;
    private String mClientSecret;

    // Request codes.
    private static final int REQUEST_CODE_OFFSET = 255;
    /**
     * Each code is the manager's code plus 255, matching the offset given to the manager; for
     * instance, a manager code of 1 would become 256 here.
     */
    private static final int REQUEST_CONNECT_AND_START_GAME = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_CONNECT_AND_START_GAME;
    private static final int REQUEST_DISCONNECT = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_DISCONNECT;
    private static final int REQUEST_BIND_SERVICE = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_BIND_SERVICE;
    private static final int REQUEST_UNBIND_SERVICE = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_UNBIND_SERVICE;
    private static final int REQUEST_SIGNIN = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_SIGNIN;
    private static final int REQUEST_SIGNIN_AS_ANOTHER_USER = REQUEST_CODE_OFFSET + CompanionUtilManager.REQUEST_SIGNIN_AS_ANOTHER_USER;

    /**
     * Created in onCreate; its contents are what connectAndStartGame sends.
     */
    private ArrayList<String> mTitleIdList = null;

    /**
     * The current fetch or retry, or null. getFriends and tryAgain replace it, and a task clears
     * it in its callbacks only while it still points to that task.
     */
    private GetFriendsTask mFriendsTask = null;

    /**
     * Values returned by getFriendsAsyncStatus; callers compare against these numbers, so changing
     * them changes what callers read.
     */
    private static final int ASYNC_STATUS_FAILED = 0;
    private static final int ASYNC_STATUS_CANCELED = 1;
    private static final int ASYNC_STATUS_NOT_AVAILABLE = 2;
    private static final int ASYNC_STATUS_NONE = 3;
    private static final int ASYNC_STATUS_SUCCESS = 4;
    private static final int ASYNC_STATUS_PENDING = 5;

    private int mFriendAsyncStatus = ASYNC_STATUS_NONE;

    /**
     * Lock shared by the polling methods, getFriends, tryAgain and the task callbacks for the
     * current task, status and response body.
     */
    private Object mLock = new Object();

    private String mFriendsResponseJSON = null;


    /**
     * The optional Long argument is an absolute time in epoch milliseconds to wait until before
     * sending. doInBackground returns the response body or null, and onPostExecute turns that and
     * any saved exception into a status or a retry.
     */
    private class GetFriendsTask extends AsyncTask<Long, Void, String> {

        private MyWebApiException mWebApiException;
        private CompanionUtilWebApiException mCompanionUtilWebApiException;

        @Override
        protected String doInBackground(Long... sleepUntil) {

            // Example: an argument of now + 3000 sleeps about 3000 ms; a time already passed, or
            // 0, sends at once. An interrupt, as from cancel(true) in getFriends, ends the wait
            // early and the request is still sent.
            if ( sleepUntil.length != 0
                && sleepUntil[0] != 0) {
                long timeNow = System.currentTimeMillis();
                if ( timeNow < sleepUntil[0] ) {
                    try {
                        Thread.sleep(sleepUntil[0] - timeNow);
                    } catch (InterruptedException e) {
                        Log.d(TAG, "GetFriendsTask : Thread interrupted for some reason.");
                        e.printStackTrace();
                    }
                }
            }

            // Cleared before sending so onPostExecute reads only what this run caught.
            mWebApiException = null;
            mCompanionUtilWebApiException = null;

            // Closed in the finally block on every path, including the return of the body.
            AndroidHttpClient client = AndroidHttpClient.newInstance("USER_AGENT");

            try {
                // Relative path built from the signed-in online ID; the manager call is given the
                // client, request and handler, and its result is returned as the body.
                String url = "v1/users/" + mCompanionManager.getOnlineId() + "/friendList?friendStatus=friend";
                HttpGet request = new HttpGet(url);
                return mCompanionManager.psnWebApiSendRequest("userProfile", client, request, new FriendsRequestResponseHandler());

            } catch (MyWebApiException e) {
                mWebApiException = e;
            } catch (CompanionUtilWebApiException e) {
                mCompanionUtilWebApiException = e;
            } catch (CompanionUtilNotSigninException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            } finally {
                client.close();
            }

            return null;
        }

        /**
         * Replaces the current task under the lock, so getFriends() cancels the retry rather than
         * this finished task. The end of the wait is handed over as the task argument.
         */
        void tryAgain( long timeToWait ) {
            Log.d(TAG, "GetFriendsTask : status code 429, going to retry in (" + timeToWait + ") ms");
            synchronized( mLock ) {
                mFriendsTask = new GetFriendsTask();
                mFriendsTask.execute(System.currentTimeMillis() + timeToWait);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the main thread. Checks in order: a body means SUCCESS, then the handler's
            // own exception, then the manager's exception, then an unknown failure.
            if (result != null) {
                synchronized( mLock ) {
                    mFriendsResponseJSON = result;
                    mFriendAsyncStatus = ASYNC_STATUS_SUCCESS;
                }
            } else if (mWebApiException != null) {
                // Only a 429 that carried the rate-limit header is retried. The value is read as
                // seconds, so "5" waits 5000 ms; a value that is not a number makes Long.parseLong
                // throw NumberFormatException.
                if (mWebApiException.mStatusCode == 429 && mWebApiException.mOption != null) {
                    // retry after the time given in the rate limit header
                    long timeToWait = Long.parseLong( mWebApiException.mOption ) * 1000;
                    // Status stays PENDING across the retry. The cleanup at the end then leaves
                    // mFriendsTask alone, because tryAgain has already pointed it at the new task.
                    tryAgain( timeToWait );
                } else {
                    Log.d(TAG, "GetFriendsTask : Failed with status code (" + mWebApiException.mStatusCode + ")");
                    mFriendAsyncStatus = ASYNC_STATUS_FAILED;
                }
            } else if (mCompanionUtilWebApiException != null) {

                // Rate-limit errors with an option retry and return at once, skipping the cleanup
                // at the end, which would find mFriendsTask already replaced anyway. Every other
                // error, including the expired token case, reaches FAILED below.
                switch (mCompanionUtilWebApiException.getError()) {

                    case ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR:
                    case ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS:
                        // We got Error code for exceeding rate limite.
                        if (mCompanionUtilWebApiException.getOption() != null) {
                            long timeToWait = Long.parseLong( mCompanionUtilWebApiException.getOption() ) * 1000;
                            tryAgain(timeToWait);
                            return;
                        } else {
                            Log.d(TAG, "GetFriendsTask : Exceeded rate limit, but no option giving so not trying again");
                            mFriendAsyncStatus = ASYNC_STATUS_FAILED;
                        }
                        break;

                    case ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR:
                        // We got error code for expired access token.
                        // There may be a more robust way to handle things. For now just fail
                    default:
                        break;
                }


                Log.d(TAG, "GetFriendsTask : Failed with error code (" + mCompanionUtilWebApiException.getError() + ")");
                mFriendAsyncStatus = ASYNC_STATUS_FAILED;
            } else {
                Log.d(TAG, "GetFriendsTask : Failed with unknown error");
                mFriendAsyncStatus = ASYNC_STATUS_FAILED;
            }

            // Clears the slot only if no newer task replaced this one, so a getFriends call or
            // retry started meanwhile stays current.
            synchronized( mLock ) {
                if (mFriendsTask == this) {
                    mFriendsTask = null;
                }
            }
        }

        @Override
        protected void onCancelled(String result) {

            // onCancelled(Result) exists from API 11; below that only the no-argument form runs,
            // and both clear the slot the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onCancelled(result);
            }

            synchronized( mLock ) {
                if (mFriendsTask == this) {
                    mFriendsTask = null;
                }
            }
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();

            synchronized( mLock ) {
                if (mFriendsTask == this) {
                    mFriendsTask = null;
                }
            }
        }

        private class FriendsRequestResponseHandler implements ResponseHandler<String> {

            /**
             * Every status other than 200 ends in a MyWebApiException carrying the status line and
             * code; only the 429 path adds the X-RateLimit-Next-Available header value as the
             * option.
             */
            @Override
            public String handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {

                if (response == null) {

                    throw new NullPointerException("response is null");
                }

                // Get status code from HTTP response
                final int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // The status code is 200 : successful
                    return EntityUtils.toString(response.getEntity(), "UTF-8");
                } else if (statusCode == 401) {
                    // The status code is 4xx : something wrong
                    // check the error code, it might be expired access token
                    try {
                        // A 401 body is parsed only to log its error code; a JSON failure is
                        // logged, and the 401 is thrown either way.
                        String respondJSON = EntityUtils.toString(response.getEntity(), "UTF-8");
                        JSONObject respondStruct = new JSONObject(respondJSON);
                        JSONObject errorInfo = respondStruct.getJSONObject("error");
                        String errorCode = errorInfo.getString("code");

                        // Is it an expired access token?
                        if (errorCode.equals("2105858")) {
                            Log.d(TAG, "FriendsRequestResponseHandler() : Access token expired!");
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "FriendsRequestResponseHandler() : " + e.toString());
                    }

                    throw new MyWebApiException(response.getStatusLine().toString(), statusCode);
                } else if (statusCode < 100 && statusCode > 500) {

                    throw new MyWebApiException(response.getStatusLine().toString(), statusCode);
                } else {
                    // consume the response body
                    EntityUtils.toString(response.getEntity(), "UTF-8");

                    if (statusCode == 429) {
                        // Rate limit exceeded
                        // pull out the Next Availble info

                        Header rateLimitHeader = response.getFirstHeader("X-RateLimit-Next-Available");

                        // Stays null when the header is absent, and onPostExecute then reports
                        // FAILED instead of retrying.
                        String rateLimit = null;

                        if (rateLimitHeader != null) {
                            rateLimit = rateLimitHeader.getValue();
                        }

                        throw new MyWebApiException(response.getStatusLine().toString(), statusCode, rateLimit);
                    }

                    throw new MyWebApiException(response.getStatusLine().toString(), statusCode);
                }
            }
        }

        /**
         * An IOException, so handleResponse can throw it within its declared signature; the catch
         * in doInBackground expects it to come out of the manager call. mOption is set only by the
         * three-argument constructor.
         */
        private class MyWebApiException extends IOException {

            public String mStatusLine = null;
            public int mStatusCode = 0;
            public String mOption = null;

            MyWebApiException(String status, int statusCode) {

                this.mStatusLine = status;
                this.mStatusCode = statusCode;
            }

            MyWebApiException(String status, int statusCode, String option) {

                this.mStatusLine = status;
                this.mStatusCode = statusCode;
                this.mOption = option;
            }
        }
    }

    private static final int ERROR_INVALID_HTTP_STATUS_CODE = 0x82FFFFFF;

    private static final int ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR = 0x82200202;
    private static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_SERVER_ERROR = 0x8220020B;
    // Error code corresponding to server error code
    private static final int ERROR_CODE_BY_SERVER_ERROR_CODE_BASE = 0x82000000;
    // Error code corresponding to HTTP status code
    private static final int ERROR_CODE_BY_HTTP_STATUS_CODE_BASE = 0x82F00000;
    /**
     * The HTTP-status form is the base plus the status, so 429 gives 0x82F00000 + 0x1AD =
     * 0x82F001AD, which onPostExecute compares with CompanionUtilWebApiException.getError().
     */
    private static final int ERROR_RATE_LIMIT_EXCEEDED_CODE_BY_HTTP_STATUS = ERROR_CODE_BY_HTTP_STATUS_CODE_BASE + 429;
}
