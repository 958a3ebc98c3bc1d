/*
 * Receives GCM broadcasts through the library's base receiver and sends them to CDGCMIntentService
 * by returning that class's name, which GCMBroadcastReceiver uses to start the intent service. The
 * constructor and the name lookup both log under one tag.
 */
package com.dorralio.mynba2k16;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class CDGCMBroadcastReceiver extends GCMBroadcastReceiver
{
    private final String TAG = "DorraLio";
    
    public CDGCMBroadcastReceiver()
    {
        super();
        Log.i(TAG, "GCM: Creating CDGCMBroadcastReceiver");
    }
                    
    @Override
    protected String getGCMIntentServiceClassName(Context context)
    {
        String className = CDGCMIntentService.class.getName();
        Log.i(TAG, "GCM: getGCMIntentServiceClassName = \"" + className + "\"");
        return className;
    }
}
