package com.dorralio.mynba2k16;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The notification of a push message. The message's extras hold its text ("message") and its
 * notification id ("id", a string like every value a push carries); they are handed on as a local
 * notification's alarm, so CDAlarmReceiver builds and posts it.
 */
public class CDNotification
{
	public void fromIntent(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		String id = extras.getString("id");

		Intent alarm = new Intent(context, CDAlarmReceiver.class);
		alarm.putExtra("message", extras.getString("message"));
		alarm.putExtra("id", (id == null) ? 0 : Integer.parseInt(id));
		new CDAlarmReceiver().onReceive(context, alarm);
	}
}
