/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: a call's status code,
 * 0 for success. Only the members the project uses.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    public boolean isSuccess() {
        return mStatusCode <= 0;
    }
}
