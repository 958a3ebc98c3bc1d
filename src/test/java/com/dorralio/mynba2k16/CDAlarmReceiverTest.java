/*
 * Sends two alarm broadcasts, one with a message and id 7 and one with only id 8, and checks the
 * notifications that result.
 */
package com.dorralio.mynba2k16;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import engine.ShadowCDAndroidNativeCalls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Robolectric runner, so broadcasts, the notification manager and pending intents are shadowed in
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CDAlarmReceiverTest {

    @Before
    public void newEngine() {
        // Empties the native call log so the final isEmpty() check sees only this test's calls.
        ShadowCDAndroidNativeCalls.reset();
    }

    @Test
    public void alarmPostsTheMessageAndOneWithoutMessagePostsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Carries both a message and an id, so this one should post notification 7.
        app.sendBroadcast(new Intent(app, CDAlarmReceiver.class).putExtra("message", "Your game is ready").putExtra("id", 7));
        // Has an id but no message, so it should post nothing.
        app.sendBroadcast(new Intent(app, CDAlarmReceiver.class).putExtra("id", 8));
        // Broadcasts are delivered on the main looper, so it must run before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exactly one notification proves the broadcast without a message posted none.
        assertEquals(1, manager.size());
        Notification notification = manager.getNotification(7);
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your game is ready", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The message fills both the normal text and the expanded big text.
        assertEquals("Your game is ready", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_silhouette, notification.getSmallIcon().getResId());
        assertEquals(app.getColor(R.color.cd_notification_color), notification.color);

        // The tap intent must open the game activity with CLEAR_TOP, so an existing instance is
        // reused.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NoFModBoot.class.getName(), tapped.getComponent().getClassName());
        assertTrue((tapped.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Posting the notification must not call into the native engine.
        assertTrue(ShadowCDAndroidNativeCalls.calls().isEmpty());
    }
}
