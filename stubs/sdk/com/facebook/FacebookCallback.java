/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:FacebookCallback): how a login or a
 * dialog ends.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
