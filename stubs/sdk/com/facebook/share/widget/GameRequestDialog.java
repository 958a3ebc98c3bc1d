/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook.share.widget:GameRequestDialog). show()
 * starts the request screen for a result (request code: the SDK's offset + 1), its intent carrying
 * the content; when the activity hands that result to the CallbackManager, the dialog ends in the
 * registered callback with the request id the stand-in's caller set, or in a cancel when none was
 * set or the screen was cancelled. Each answer serves one request.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
    public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";
    private static final int REQUEST_CODE = 1;

    private static String sAnswerRequestId;

    public static final class Result {
        private final String mRequestId;

        Result(String requestId) {
            mRequestId = requestId;
        }

        public String getRequestId() {
            return mRequestId;
        }
    }

    private final Activity mActivity;

    public GameRequestDialog(Activity activity) {
        mActivity = activity;
    }

    /** The next request is sent with this id. */
    public static synchronized void answerNextRequest(String requestId) {
        sAnswerRequestId = requestId;
    }

    private static synchronized String takeAnswer() {
        String requestId = sAnswerRequestId;
        sAnswerRequestId = null;
        return requestId;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        callbackManager.registerCallback(FacebookSdk.getCallbackRequestCodeOffset() + REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                String requestId = takeAnswer();
                if (resultCode == Activity.RESULT_OK && requestId != null) {
                    callback.onSuccess(new Result(requestId));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(ACTION_GAME_REQUEST)
                .putExtra("app_id", FacebookSdk.getApplicationId())
                .putExtra("message", content.getMessage())
                .putExtra("to", content.getTo())
                .putExtra("action_type", String.valueOf(content.getActionType()))
                .putExtra("data", content.getData());
        mActivity.startActivityForResult(intent, FacebookSdk.getCallbackRequestCodeOffset() + REQUEST_CODE);
    }
}
