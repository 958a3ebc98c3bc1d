/*
 * Stand-in for the GCM client library's intent service (com.google.android.gcm, gcm.jar), which
 * can't be had here. It routes what the receiver hands it to the app's callbacks:
 * REGISTRATION with registration_id (stored, then onRegistered), unregistered (the stored id is
 * cleared, then onUnregistered), error (SERVICE_NOT_AVAILABLE is recoverable: onRecoverableError,
 * and a retry with getSenderIds when it answers true; any other: onError); RECEIVE with
 * message_type deleted_messages (onDeletedMessages with total_deleted), else onMessage.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(this, regId);
                onRegistered(this, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                String oldId = GCMRegistrar.getRegistrationId(this);
                GCMRegistrar.setRegistrationId(this, "");
                onUnregistered(this, oldId);
            } else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
                if (onRecoverableError(this, error)) {
                    GCMRegistrar.register(this, getSenderIds(this));
                }
            } else if (error != null) {
                onError(this, error);
            }
        } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(this, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(this, intent);
            }
        }
    }

    protected abstract String[] getSenderIds(Context context);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onDeletedMessages(Context context, int total);

    protected abstract void onError(Context context, String errorId);

    /** True: retry the registration. */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }
}
