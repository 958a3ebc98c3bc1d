package com.draratro.snei.np.android.sso.client.internal.delegate.ssoservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.oauth.exception.NpamReasonCodeException;
import com.draratro.snei.np.android.sso.share.service.SsoServiceConstants;

/**
 * Builds SSO Service requests and sends them through a {@link SsoServiceSession}.
 *
 */
public class SsoRequestClient {
    private final SsoServiceSession session;
    private final String packageName;


    /**
     * Constructor.
     *
     */
    public SsoRequestClient(Context context, Intent serviceIntent) {
        this.session = new SsoServiceSession(context, serviceIntent);
        this.packageName = context.getPackageName();
    }

    /**
     * Gets the session used to send the requests.
     *
     * @return A {@link SsoServiceSession}.
     */
    public SsoServiceSession getSession() {
        return session;
    }

    private Bundle buildRequest(int rpcId, Bundle args) {
        // Copies the caller's arguments so the RPC id and package name are never written into the
        // caller's bundle.
        Bundle request = new Bundle(args);

        // These two keys are put after the copy, so any same-named entries in args are
        // overwritten.
        request.putInt("kxl", rpcId);
        request.putString("androidPackageName", this.packageName);

        return request;
    }

    /**
     * Sends a request with RPC id 1 to SSO Service.
     *
     * @param activity A {@link Activity}.
     * @param args Argument {@link Bundle} that passed to SSO Service.
     * @return The response {@link Bundle}.
     * @throws NpamReasonCodeException if the request fails.
     */
    public Bundle retrieveTokenByRefreshToken(Activity activity, Bundle args) throws NpamReasonCodeException {
        return session.invoke(activity, buildRequest(SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_REFRESH_TOKEN, args));
    }

    /**
     * Sends a request with RPC id 2 to SSO Service.
     *
     * @param activity A {@link Activity}.
     * @param args Argument {@link Bundle} that passed to SSO Service.
     * @return The response {@link Bundle}.
     * @throws NpamReasonCodeException if the request fails.
     */
    public Bundle retrieveTokenBySsoToken(Activity activity, Bundle args) throws NpamReasonCodeException {
        return session.invoke(activity, buildRequest(SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_SSO_TOKEN, args));
    }

    /**
     * Sends a request with RPC id 6 to SSO Service.
     *
     * @param activity A {@link Activity}.
     * @param args Argument {@link Bundle} that passed to SSO Service.
     * @return The response {@link Bundle}.
     * @throws NpamReasonCodeException if the request fails.
     */
    public Bundle retrieveTokenBySsoCookie(Activity activity, Bundle args) throws NpamReasonCodeException {
        return session.invoke(activity, buildRequest(SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_SSO_COOKIE, args));
    }

    /**
     * Sends a request with RPC id 3 to SSO Service.
     *
     * @param activity A {@link Activity}.
     * @param args Argument {@link Bundle} that passed to SSO Service.
     * @return The response {@link Bundle}.
     * @throws NpamReasonCodeException if the request fails.
     */
    public Bundle retrieveTokenByCode(Activity activity, Bundle args) throws NpamReasonCodeException {
        return session.invoke(activity, buildRequest(SsoServiceConstants.API_ID_RETRIEVE_ACCESS_TOKEN_BY_CODE, args));
    }

    /**
     * Sends a request with RPC id 4 and no arguments to SSO Service, without an {@link Activity}.
     *
     * @return The response {@link Bundle}.
     * @throws NpamReasonCodeException if the request fails.
     */
    public Bundle getAccountDigest() throws NpamReasonCodeException {
        // No Activity is passed, so a response asking to start an activity is returned as is
        // instead of being launched.
        return session.invoke(null, buildRequest(SsoServiceConstants.API_ID_GET_ACCOUNT_DIGEST, new Bundle()));
    }

    /**
     * Sends a request with RPC id 5 to SSO Service.
     *
     * @param activity A {@link Activity}.
     * @param args Argument {@link Bundle} that passed to SSO Service.
     * @return The response {@link Bundle}.
     * @throws NpamReasonCodeException if the request fails.
     */
    public Bundle signOut(Activity activity, Bundle args) throws NpamReasonCodeException {
        return session.invoke(activity, buildRequest(SsoServiceConstants.API_ID_SIGNOUT, args));
    }
}
