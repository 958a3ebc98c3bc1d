/*
 * Stand-in for Google Play services' com.google.android.gms.games.GamesActivityResultCodes: the
 * result codes the Games screens and sign-in resolution return. Only the members the project uses.
 */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {

    public static final int RESULT_RECONNECT_REQUIRED = 10001;
    public static final int RESULT_SIGN_IN_FAILED = 10002;
    public static final int RESULT_APP_MISCONFIGURED = 10004;

    private GamesActivityResultCodes() {
    }
}
