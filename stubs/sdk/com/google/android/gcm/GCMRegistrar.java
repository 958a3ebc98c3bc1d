/*
 * Stand-in for the GCM client library (com.google.android.gcm, gcm.jar), which can't be had here,
 * together with the push server it talks to (Google Services Framework and Google's GCM servers).
 * register() answers the way the server's reply arrives: a REGISTRATION broadcast to the app,
 * carrying a registration id that it issues (or an error when no sender id is given); a device
 * without the Google Services Framework gets no reply.
 * The app's registration id is kept in its own SharedPreferences. Only the members the app calls.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** The package that carries GCM on a device. */
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String KEY_REG_ID = "regId";
    private static final String KEY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException when the device has no Google Services Framework. */
    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Throws IllegalStateException when the manifest lacks the C2D_MESSAGE permission or a receiver. */
    public static void checkManifest(Context context) {
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] {ACTION_REGISTRATION, ACTION_RECEIVE}) {
            Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
            if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver for action " + action);
            }
        }
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REG_ID, "");
    }

    /**
     * Asks the server for a registration id; its reply arrives as a REGISTRATION broadcast.
     * No reply reaches a device without the Google Services Framework.
     */
    public static void register(Context context, String... senderIds) {
        try {
            checkDevice(context);
        } catch (UnsupportedOperationException e) {
            return;
        }
        Intent reply = new Intent(ACTION_REGISTRATION);
        if (hasSender(senderIds)) {
            reply.putExtra("registration_id", UUID.randomUUID().toString());
        } else {
            reply.putExtra("error", "INVALID_SENDER");
        }
        String packageName = context.getPackageName();
        context.sendBroadcast(reply.setPackage(packageName).addCategory(packageName));
    }

    /** Nothing of the stand-in's is held by the context. */
    public static void onDestroy(Context context) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        preferences(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        preferences(context).edit().putString(KEY_REG_ID, regId).commit();
    }

    private static boolean hasSender(String[] senderIds) {
        if (senderIds != null) {
            for (String id : senderIds) {
                if (id != null && id.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
