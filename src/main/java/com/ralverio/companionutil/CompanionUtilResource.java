/*
 * Looks up a resource id by type and name in the app's own package via Resources.getIdentifier;
 * when nothing matches, it logs an error and returns 0.
 */
package com.ralverio.companionutil;

import android.content.Context;

public class CompanionUtilResource {
    private static final String TAG = CompanionUtilResource.class.getSimpleName();

    public static int getResourceId(Context context, String type, String targetName) {
        final int targetId = context.getResources().getIdentifier(targetName, type, context.getPackageName());
        if (targetId == 0) {
            CompanionUtilLogUtil.e(TAG, "Error getId() " + targetName + " is not found!!");
        }
        return targetId;
    }
}
