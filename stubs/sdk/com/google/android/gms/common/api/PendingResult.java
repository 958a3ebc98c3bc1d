/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult: the result of
 * a Games call, which the stand-in has at once; setResultCallback hands it to the callback. Only the
 * members the project uses.
 */
package com.google.android.gms.common.api;

public class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
