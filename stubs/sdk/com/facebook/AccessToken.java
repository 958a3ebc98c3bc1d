/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:AccessToken). Holds the current token
 * (none at start); a successful login or the stand-in's caller sets it, a logout clears it, and
 * every change is told to the started AccessTokenTrackers.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final Set<String> mPermissions;
    private final Date mExpires;

    public AccessToken(String token, Collection<String> permissions, Date expires) {
        mToken = token;
        mPermissions = Collections.unmodifiableSet(new HashSet<>(permissions));
        mExpires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        synchronized (AccessToken.class) {
            return sCurrentAccessToken;
        }
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken;
        synchronized (AccessToken.class) {
            oldAccessToken = sCurrentAccessToken;
            sCurrentAccessToken = accessToken;
        }
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.currentAccessTokenChanged(oldAccessToken, accessToken);
        }
    }

    static synchronized void clear() {
        sCurrentAccessToken = null;
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }

    public boolean isExpired() {
        return new Date().after(mExpires);
    }
}
