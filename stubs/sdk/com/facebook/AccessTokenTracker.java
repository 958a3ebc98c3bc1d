/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:AccessTokenTracker): while started, it
 * is told of every change of the current access token.
 */
package com.facebook;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {
    private static final CopyOnWriteArrayList<AccessTokenTracker> sTracking = new CopyOnWriteArrayList<>();

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        sTracking.addIfAbsent(this);
    }

    public void stopTracking() {
        sTracking.remove(this);
    }

    static void currentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : sTracking) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }

    static void clear() {
        sTracking.clear();
    }
}
