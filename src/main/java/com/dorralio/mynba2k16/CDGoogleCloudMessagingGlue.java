/*
 * Registers the app for GCM when created and reports the registration id to native code. onCreate
 * must run first, since it stores the activity that getMetaString and onDestroy rely on and
 * records whether the device supports GCM. Manifest problems are only logged. When no id is stored
 * yet, it starts registration with the sender id read from app meta-data, and the result arrives
 * later through the intent service. An id that is already stored is delivered at once under id 45.
 */
package com.dorralio.mynba2k16;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

// This class contains code to support the registration of this application for
// Google Cloud Messaging for Android, aka GCM.

public class CDGoogleCloudMessagingGlue
{
    private Activity mActivity = null;

    private final String TAG = "DorraLio";
    private boolean mSupportsGCM = false;
    private String mGCMRegID = null;

    public CDGoogleCloudMessagingGlue()
    {
        super();
    }

    /**
     * Returns null when the package info, the meta-data block or the key is missing.
     */
    private String getMetaString(String name)
    {
        String ret = null;
        
        try {
            ApplicationInfo ai = mActivity.getPackageManager().
                getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);  
            if (ai.metaData == null) {
                Log.e(TAG, "getMetaString() Unable to get meta data for \"" + name + "\"");
            } else if ( ai.metaData.containsKey(name) ) {
               ret = ai.metaData.getString(name);
            } 
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getMetaString() Error: " + e.toString());
            e.printStackTrace();
        }
        
        return ret;
    }
    
    public void onCreate(Activity activity, Bundle savedState)
    {
        Log.d(TAG, "CDGoogleCloudMessagingGlue.onCreate()");
        mActivity = activity;

        /**************************************************************************
         * GCM Start
         **************************************************************************/
        
        // Checking if device support Google Cloud Messaging Service
        try {
            // checkDevice throws UnsupportedOperationException on devices without GCM, and the
            // flag keeps that answer for supportsGCM.
            GCMRegistrar.checkDevice(mActivity);
            mSupportsGCM = true;
        } catch (UnsupportedOperationException e) {
            mSupportsGCM = false;
        }
        
        // Checking Manifest configuration
        try {
            GCMRegistrar.checkManifest(mActivity);
        } catch (IllegalStateException e) {
            // Fails if there is an issue with the manifest; the error is only logged.
            Log.e(TAG, "GCM: checkManifest() Error: " + e.toString());
            e.printStackTrace();
        }

        // Get GCM registration id
        mGCMRegID = GCMRegistrar.getRegistrationId(mActivity);
        
        // GCMRegistrar returns an empty string while the app has no stored registration.
        if ( mGCMRegID.equals("") ) {
            // Register with GCM
            Log.d(TAG, "GCM: initGlue() Registering for GCM");
            GCMRegistrar.register(mActivity, getMetaString("com.google.android.gms.games.APP_ID") );
        } else {
            Log.d(TAG, "GCM: initGlue() regId = " + mGCMRegID);
            CDAndroidNativeCalls.deliverString(45, mGCMRegID);
        }
    }
    
    protected void onDestroy()
    {
        GCMRegistrar.onDestroy(mActivity);
    }

    public boolean supportsGCM()
    {
        return mSupportsGCM;
    }
    
    public String getGCMRegistrationID()
    {
        // Holds the id read in onCreate, which is empty when registration had to start there.
        return mGCMRegID;
    }
}
