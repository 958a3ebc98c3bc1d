/*
 * Stand-in for the GCM client library's broadcast receiver (com.google.android.gcm, gcm.jar),
 * which can't be had here. It hands each GCM broadcast it gets (REGISTRATION, RECEIVE), with its
 * action and extras, to the intent service that getGCMIntentServiceClassName names.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
