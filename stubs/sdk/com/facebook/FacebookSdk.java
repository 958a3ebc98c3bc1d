/*
 * Stand-in for the Facebook Android SDK 4.0 (com.facebook:FacebookSdk), which can't be had here.
 * Initialised once per application: it reads the app id from the manifest meta-data
 * com.facebook.sdk.ApplicationId, keeps the request-code offset, and starts the SDK's state
 * afresh (no current token, no Graph answers), as a new process would.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {
    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";

    /** The SDK's request codes run from the offset up to (not including) offset + this. */
    private static final int REQUEST_CODE_RANGE = 100;

    private static Context sApplicationContext;
    private static String sApplicationId;
    private static int sCallbackRequestCodeOffset;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context, int callbackRequestCodeOffset) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == sApplicationContext) {
            return;
        }
        Bundle metaData;
        try {
            metaData = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            metaData = null;
        }
        String applicationId = metaData == null ? null : metaData.getString(APPLICATION_ID_PROPERTY);
        if (applicationId == null) {
            throw new FacebookException("No " + APPLICATION_ID_PROPERTY + " meta-data in the manifest");
        }
        sApplicationContext = applicationContext;
        sApplicationId = applicationId;
        sCallbackRequestCodeOffset = callbackRequestCodeOffset;
        AccessToken.clear();
        AccessTokenTracker.clear();
        GraphRequest.clear();
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static int getCallbackRequestCodeOffset() {
        return sCallbackRequestCodeOffset;
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= sCallbackRequestCodeOffset
                && requestCode < sCallbackRequestCodeOffset + REQUEST_CODE_RANGE;
    }

    /** The stand-in logs nothing, so there is no debug logging to turn on or off. */
    public static void setIsDebugEnabled(boolean enabled) {
    }

    /** The stand-in logs nothing, so there is no logging behaviour to clear. */
    public static void clearLoggingBehaviors() {
    }
}
