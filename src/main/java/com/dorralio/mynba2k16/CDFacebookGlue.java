/*
 * Bridges the Facebook SDK to native code for login, permissions, Graph requests, game requests
 * and app event logging, reporting each result through CDAndroidNativeCalls under numeric ids.
 * onCreate must run first: it stores the activity, initializes the SDK, creates the shared
 * CallbackManager and registers the login and game-request callbacks with it. onActivityResult
 * then routes SDK results back through that manager. mRequestedNewPermissions marks a pending
 * requestPermissions call, so that only its outcome is reported under id 28.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CDFacebookGlue {
    private static final String TAG = CDFacebookGlue.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Passed to sdkInitialize as the base of the SDK's own request codes. PERMISSION_REQUEST works
     * out to 12917 and reaches the switch in onActivityResult only when isFacebookRequestCode
     * rejects it.
     */
    private static final int REQUEST_CODE_OFFSET = 12816;
    private static final int PERMISSION_REQUEST = REQUEST_CODE_OFFSET + 101;
    private static final int PICK_FRIENDS_ACTIVITY = REQUEST_CODE_OFFSET + 102;

    private CallbackManager mCallbackManager = null;
    private AccessTokenTracker mAccessTokenTracker = null;
    private Activity mActivity = null;
    private GameRequestDialog mGameRequestDialog = null;

    /**
     * Set by requestPermissions and cleared by whichever login callback reports the outcome, so
     * plain logins from authorize send nothing under id 28.
     */
    private boolean mRequestedNewPermissions = false;
    private AppEventsLogger mAppEventsLogger = null;

    public void onCreate(Activity activity, Bundle savedInstanceState, String facebookAppID) {
        mActivity = activity;

        FacebookSdk.sdkInitialize(mActivity.getApplicationContext(), REQUEST_CODE_OFFSET);
        mCallbackManager = CallbackManager.Factory.create();

        CDFacebookPickFriendsActivity.setFacebookGlue(this);

        FacebookSdk.setIsDebugEnabled(DEBUG);
        FacebookSdk.clearLoggingBehaviors();

        // Fires on any token change, including logout. On logout an empty string is sent in place
        // of the token, and id 3 is sent true either way.
        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(
                    AccessToken oldAccessToken,
                    AccessToken currentAccessToken) {
                if (currentAccessToken != null) {
                    CDAndroidNativeCalls.deliverString(1, currentAccessToken.getToken());
                } else {
                    CDAndroidNativeCalls.deliverString(1, "");
                }
                CDAndroidNativeCalls.deliverBoolean(3, true);
            }
        };
        mAccessTokenTracker.startTracking();

        LoginManager manager = LoginManager.getInstance();
        manager.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    CDAndroidNativeCalls.deliverString(1, accessToken.getToken());
                    CDAndroidNativeCalls.deliverBoolean(3, true);
                }

                // Reports the grant only for logins started by requestPermissions, then clears the
                // flag so later logins stay silent on id 28.
                if (mRequestedNewPermissions) {
                    CDAndroidNativeCalls.deliverBoolean(28, true);
                    mRequestedNewPermissions = false;
                }
            }

            @Override
            public void onCancel() {
                if (mRequestedNewPermissions) {
                    CDAndroidNativeCalls.deliverBoolean(28, false);
                    mRequestedNewPermissions = false;
                }
            }

            @Override
            public void onError(FacebookException exception) {
                // Login errors always report their message under id 6, whether or not permissions
                // were pending.
                CDAndroidNativeCalls.deliverString(6, exception.getMessage());

                if (mRequestedNewPermissions) {
                    CDAndroidNativeCalls.deliverBoolean(28, false);
                    mRequestedNewPermissions = false;
                }
            }
        });

        // Game request dialog
        mGameRequestDialog = new GameRequestDialog(mActivity);
        mGameRequestDialog.registerCallback(mCallbackManager,
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        String appRequestID = result.getRequestId();
                        // A success without a request id is reported the same way as a cancel,
                        // under id 8.
                        if (appRequestID != null) {
                            CDAndroidNativeCalls.deliverBoolean(7, true);
                        } else {
                            Log.i("DorraLio", "GameRequestDialog() Cancelled");
                            CDAndroidNativeCalls.deliverBoolean(8, true);
                        }
                    }

                    public void onCancel() {
                        Log.i("DorraLio", "GameRequestDialog() Cancelled");
                        CDAndroidNativeCalls.deliverBoolean(8, true);
                    }

                    public void onError(FacebookException error) {
                        Log.e("DorraLio", "GameRequestDialog() error! " + error.getMessage());
                        CDAndroidNativeCalls.deliverString(6, error.getMessage());
                    }
                });
    }

    public void onStart() {
    }


    public void onResume() {
        AppEventsLogger.activateApp(mActivity);
    }

    public void onPause() {
        AppEventsLogger.deactivateApp(mActivity);
    }

    public void onStop() {
        AppEventsLogger.onContextStop();
    }

    public void onDestroy() {
        mAccessTokenTracker.stopTracking();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // SDK codes go to the CallbackManager, which dispatches to the login and game-request
        // callbacks registered in onCreate.
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST:
                    CDAndroidNativeCalls.deliverBoolean(28, resultCode == Activity.RESULT_OK);
                    break;
            }
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void authorize(boolean silent) {
        LoginManager manager = LoginManager.getInstance();
        if (manager != null) {
            // A silent login uses SSO_ONLY, so no web login dialog is offered as a fallback.
            if (silent)
                manager.setLoginBehavior(LoginBehavior.SSO_ONLY);
            else
                manager.setLoginBehavior(LoginBehavior.SSO_WITH_FALLBACK);

            manager.logInWithReadPermissions(mActivity,
                    Arrays.asList("public_profile", "user_friends"));
        } else {
            CDAndroidNativeCalls.deliverString(6, "LoginManager is null");
        }
    }

    public boolean isSessionValid() {
        boolean ret = false;
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null) {
            if (!token.isExpired()) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * executeAndWait blocks the calling thread until the response arrives. A JPEG that decodes is
     * attached as the picture parameter. The result is the raw JSON on success, the error body or
     * error message on failure, and an empty string when there is no unexpired token.
     */
    public String request(String graphPath, Bundle params, String httpMethod, byte[] jpegBytes) {
        if (jpegBytes != null && jpegBytes.length > 0) {
            Bitmap image = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
            if (image != null) {
                params.putParcelable("picture", image);
            }
        }

        String jsonString = "";
        HttpMethod method = null;

        // Matched case-insensitively, so "post" selects POST.
        if (httpMethod.compareToIgnoreCase("GET") == 0) {
            method = HttpMethod.GET;
        } else if (httpMethod.compareToIgnoreCase("POST") == 0) {
            method = HttpMethod.POST;
        } else if (httpMethod.compareToIgnoreCase("DELETE") == 0) {
            method = HttpMethod.DELETE;
        }

        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            if (!token.isExpired()) {
                GraphRequest request = new GraphRequest(token, graphPath, params, method);
                GraphResponse response = GraphRequest.executeAndWait(request);

                FacebookRequestError err = response.getError();
                if (err == null) {
                    jsonString = response.getRawResponse();
                } else if (err.getRequestResultBody() != null) {
                    jsonString = err.getRequestResultBody().toString();
                } else {
                    jsonString = err.getErrorMessage();
                }
            }
        }

        return jsonString;
    }

    // Simple request on a graph path with no parameters.
    public String request(String graphPath) {
        String jsonString = "";

        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token != null) {
            if (!token.isExpired()) {
                // Sends no parameters and uses the same result rules as the overload above.
                GraphRequest request = GraphRequest
                        .newGraphPathRequest(
                                token,
                                graphPath,
                                null);
                GraphResponse response = GraphRequest.executeAndWait(request);
                FacebookRequestError err = response.getError();


                if (err == null) {
                    jsonString = response.getRawResponse();
                } else if (err.getRequestResultBody() != null) {
                    jsonString = err.getRequestResultBody().toString();
                } else {
                    jsonString = err.getErrorMessage();
                }
            }
        }

        return jsonString;
    }

    /**
     * Returns the strings "true" or "false" rather than a boolean, true whenever a LoginManager
     * was available to log out.
     */
    public String logout() {
        String ret = "true";
        LoginManager manager = LoginManager.getInstance();
        if (manager != null) {
            manager.logOut();
        } else {
            ret = "false";
        }
        return ret;
    }

    /**
     * The dialog is built and shown on the UI thread. Its outcome arrives through the callback
     * registered in onCreate under id 7, 8 or 6.
     */
    public void joinRequestDialog(final String message, final String toID, final String deepLinkData) {
        Bundle params = new Bundle();
        mActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        GameRequestContent content = new GameRequestContent.Builder()
                                .setMessage(message)
                                .setTo(toID)
                                .setActionType(GameRequestContent.ActionType.SEND)
                                .setData(deepLinkData)
                                .build();

                        mGameRequestDialog.show(content);
                    }
                }
        );
    }

    /**
     * Returns true when any permission on an unexpired token matches case-insensitively, and false
     * for a missing or expired token.
     */
    public boolean hasPermission(String permission) {
        boolean ret = false;
        AccessToken token = AccessToken.getCurrentAccessToken();

        if (token == null) {
            return false;
        }

        if (!token.isExpired()) {
            Set<String> permissions = token.getPermissions();

            Iterator<String> iterator = permissions.iterator();

            while (iterator.hasNext()) {
                String curPermission = iterator.next();

                if (curPermission.compareToIgnoreCase(permission) == 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Runs a fresh login on the UI thread with the requested permissions, as publish or read
     * permissions by the flag. The outcome comes back through the login callback or
     * PERMISSION_REQUEST under id 28.
     */
    public void requestPermissions(String[] argPermissions, boolean forPublish) {
        mRequestedNewPermissions = true;
        final List<String> fNewPermissions = new ArrayList<>(Arrays.asList(argPermissions));

        mActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (forPublish)
                            LoginManager.getInstance().logInWithPublishPermissions(mActivity, fNewPermissions);
                        else
                            LoginManager.getInstance().logInWithReadPermissions(mActivity, fNewPermissions);
                    }
                });
    }

    public void openFriendPicker(String title, boolean multiSelect) {
        // The friend picker is not implemented; report it as canceled.
        CDAndroidNativeCalls.deliverBoolean(29, false);
    }

    /**
     * Must be called before logEvent or logPurchase, which drop their events while no logger
     * exists.
     */
    public void newLogger() {
        mAppEventsLogger = AppEventsLogger.newLogger(mActivity);
    }

    public void logEvent(String eventName, Bundle eventBundle) {
        if (mAppEventsLogger != null) {
            if (eventBundle != null)
                mAppEventsLogger.logEvent(eventName, eventBundle);
            else
                mAppEventsLogger.logEvent(eventName);
        }
    }

    public void logPurchase(double amount, Bundle purchaseBundle) {
        if (mAppEventsLogger != null) {
            BigDecimal amt = new BigDecimal(amount);
            // Purchases are always logged in US dollars, whatever currency the amount was earned
            // in.
            Currency cur = Currency.getInstance("USD");

            if (purchaseBundle != null)
                mAppEventsLogger.logPurchase(amt, cur, purchaseBundle);
            else
                mAppEventsLogger.logPurchase(amt, cur);
        }
    }
}
