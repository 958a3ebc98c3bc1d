/*
 * Stand-in for Google Play services' com.google.android.gms.games.Player: a Games player as its
 * caller (a test) makes it; an image is there when its Uri is given. Only the members the project uses.
 */
package com.google.android.gms.games;

import android.net.Uri;

public class Player {

    private final String mPlayerId;
    private final String mDisplayName;
    private final Uri mIconImageUri;
    private final Uri mHiResImageUri;

    public Player(String playerId, String displayName, Uri iconImageUri, Uri hiResImageUri) {
        mPlayerId = playerId;
        mDisplayName = displayName;
        mIconImageUri = iconImageUri;
        mHiResImageUri = hiResImageUri;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasIconImage() {
        return mIconImageUri != null;
    }

    public Uri getIconImageUri() {
        return mIconImageUri;
    }

    public boolean hasHiResImage() {
        return mHiResImageUri != null;
    }

    public Uri getHiResImageUri() {
        return mHiResImageUri;
    }
}
