/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: answers
 * with the availability set in PlayServicesState, and gives a plain dialog for the codes a user can
 * resolve (missing, update required, disabled, invalid), null for the others. Only the members the
 * project uses.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return PlayServicesState.availability;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode != 1 && errorCode != 2 && errorCode != 3 && errorCode != ConnectionResult.SERVICE_INVALID) {
            return null;
        }
        Dialog dialog = new Dialog(activity);
        dialog.setTitle("Google Play services: " + errorCode);
        return dialog;
    }
}
