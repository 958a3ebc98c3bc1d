/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback: gets the
 * result of a PendingResult. Only the members the project uses.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {

    void onResult(R result);
}
