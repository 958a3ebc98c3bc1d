/*
 * Turns a broadcast carrying "message" and "id" extras into a status bar notification that opens
 * NoFModBoot when tapped. A partial wake lock is held from receipt until the notification is
 * posted. The id becomes the notification id, so a later broadcast with the same id replaces the
 * earlier notification. A broadcast without a message is only logged.
 */
package com.dorralio.mynba2k16;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class CDAlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "CDAlarmReceiver";
	private final static boolean DEBUG = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// keep the device awake while the notification is posted
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        
        Bundle b = intent.getExtras();
        
        String message = b.getString("message");
        // getInt returns 0 when the extra is missing, so all such broadcasts share notification id
        // 0.
        int id = b.getInt("id");
        
        if (null != message) {
        	
    		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
    		// From Lollipop on, the silhouette icon with an accent colour is used; earlier
    		// releases get the launcher icon.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    			mBuilder.setSmallIcon(R.drawable.ic_silhouette);
    			mBuilder.setColor(context.getResources().getColor(R.color.cd_notification_color));
    		} else {
    			mBuilder.setSmallIcon(R.drawable.ic_launcher);
    		}
    	
    		mBuilder.setContentTitle(context.getString(R.string.app_name));
    		mBuilder.setContentText(message);
    		mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
    		mBuilder.setDefaults(Notification.DEFAULT_ALL);
    		mBuilder.setLights(0xff0000, 300, 2000);
    	
    		Intent resultIntent = new Intent(context, NoFModBoot.class);
    		// CLEAR_TOP together with SINGLE_TOP reuses a running NoFModBoot at the top of its
    		// task instead of starting a second copy.
    		resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    		resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		// Request code 0 with the same intent makes every notification share one
    		// PendingIntent, and FLAG_UPDATE_CURRENT keeps it updated rather than creating new
    		// ones.
    		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent,  PendingIntent.FLAG_UPDATE_CURRENT);
    		mBuilder.setContentIntent(resultPendingIntent);
    		NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		mNotifyMgr.notify(id, mBuilder.build());
        
        } else {
        	Log.e(TAG, "CDAlarmReceiver.onReceive() message is null!");
        }
        
        // allow it to go to sleep again
        wl.release();
	}
}
