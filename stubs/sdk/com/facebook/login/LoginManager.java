/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook.login:LoginManager). A login starts the
 * login screen for a result (request code: the SDK's offset); when the activity hands that result
 * to the CallbackManager, the login ends in the registered callback with the answer the stand-in's
 * caller set for it: a token (made current, then success), or an error. With no answer set, or
 * a screen that was cancelled, it ends in a cancel. Each answer serves one login.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOG_IN = "com.facebook.login.LOG_IN";

    private static LoginManager sInstance;

    private LoginBehavior mLoginBehavior = LoginBehavior.SSO_WITH_FALLBACK;
    private AccessToken mAnswerToken;
    private FacebookException mAnswerError;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /** The next login ends in success with this token. */
    public synchronized void answerNextLogIn(AccessToken token) {
        mAnswerToken = token;
        mAnswerError = null;
    }

    /** The next login ends in this error. */
    public synchronized void answerNextLogIn(FacebookException error) {
        mAnswerToken = null;
        mAnswerError = error;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        mLoginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(FacebookSdk.getCallbackRequestCodeOffset(), new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                AccessToken token;
                FacebookException error;
                synchronized (LoginManager.this) {
                    token = mAnswerToken;
                    error = mAnswerError;
                    mAnswerToken = null;
                    mAnswerError = null;
                }
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (token != null) {
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult());
                } else if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, false);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions, true);
    }

    private void logIn(Activity activity, Collection<String> permissions, boolean publish) {
        Intent intent = new Intent(ACTION_LOG_IN)
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putExtra("login_behavior", mLoginBehavior.name())
                .putExtra("publish", publish)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, FacebookSdk.getCallbackRequestCodeOffset());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
