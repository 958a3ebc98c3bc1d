package com.dorralio.mynba2k16;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class CDGCMIntentService extends GCMBaseIntentService
{
    private static final String TAG = "DorraLio";
    
    @Override
    protected String[] getSenderIds(Context context)
    {
        // Returns a single-element array. Its entry stays null when the meta data or the key is
        // missing.
        String[] ret = new String[1];
        // The sender id is read from the application's meta data.
        final String name = "com.google.android.gms.games.APP_ID";
        try {
            ApplicationInfo ai = context.getPackageManager().
                getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);  
            if(ai.metaData == null) {
                Log.e(TAG, "getSenderIds() Unable to get meta data for \"" + name + "\"");
            } else if ( ai.metaData.containsKey(name) ) {
                ret[0] = ai.metaData.getString(name);
            } 
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getSenderIds() Error: " + e.toString());
            e.printStackTrace();
        }
        
        return ret;
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "GCM: Device registered: regId = " + registrationId);
        try {
            // Native calls may arrive before the native library is loaded. Each callback here
            // catches UnsatisfiedLinkError, so the event is dropped instead of crashing the
            // service.
            CDAndroidNativeCalls.deliverString(45, registrationId);
        } catch(UnsatisfiedLinkError e) {
          // This happens if the native code hasnt been loaded yet.
        }
        // This flag is set even when delivery to native code failed.
        GCMRegistrar.setRegisteredOnServer(context, true);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "GCM: Device unregistered: " + registrationId);
        try {
            CDAndroidNativeCalls.deliverString(46, registrationId);
        } catch(UnsatisfiedLinkError e) {
          // This happens if the native code hasnt been loaded yet.
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
       if (intent != null)
            Log.i(TAG, "GCM: onMessage(" + intent.toString() + ")");
       else
           Log.i(TAG, "GCM: onMessage(null)");
     
       // Instantiate the CDNotification class and dispatch the event; CDNotification is 
       // used to instantiate the notification and dispatch any associated events.
       new CDNotification().fromIntent(context, intent);
    }
   
    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "GCM: Received deleted messages notification total = " + total);
        try {
            CDAndroidNativeCalls.deliverLong(49, total);
        } catch(UnsatisfiedLinkError e) {
          // This happens if the native code hasnt been loaded yet.
        }
    }
    
    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "GCM: Received error: " + errorId);
        try {
            CDAndroidNativeCalls.deliverString(47, errorId);
        } catch(UnsatisfiedLinkError e) {
          // This happens if the native code hasnt been loaded yet.
        }
    }
    
    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        Log.i(TAG, "GCM: Received recoverable error: " + errorId);
        try {
            CDAndroidNativeCalls.deliverString(48, errorId);
        } catch(UnsatisfiedLinkError e) {
          // This happens if the native code hasnt been loaded yet.
        }
        // Keeps the library's default retry decision.
        return super.onRecoverableError(context, errorId);
    }
}
