/*
 * Integer ids, 1 through 6, that name the six operations of the SSO service.
 */
package com.draratro.snei.np.android.sso.share.service;

/**
 * API ids used by the SSO service.
 */
public final class SsoServiceConstants {

    /**
     * The values must stay distinct, since each one on its own picks one operation.
     */
    public static final int API_ID_RETRIEVE_ACCESS_TOKEN_BY_REFRESH_TOKEN = 1;
    public static final int API_ID_RETRIEVE_ACCESS_TOKEN_BY_SSO_TOKEN = 2;
    public static final int API_ID_RETRIEVE_ACCESS_TOKEN_BY_CODE = 3;
    public static final int API_ID_GET_ACCOUNT_DIGEST = 4;
    public static final int API_ID_SIGNOUT = 5;
    public static final int API_ID_RETRIEVE_ACCESS_TOKEN_BY_SSO_COOKIE = 6;

}
